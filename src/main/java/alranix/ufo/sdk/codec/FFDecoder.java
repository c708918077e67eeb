/*
 * Wraps a native decoder whose state lives behind mContext. getDecoder creates and initialises it,
 * decode feeds it compressed frames, getDecodedDataPtr gives the picture's address, and
 * deinitDecoder frees it.
 */
package alranix.ufo.sdk.codec;

/**
 * Java side of the native decoder: codec 1 is H.264, codec 0 JPEG; the output is mode 0 RGB or mode
 * 1 YUV 4:2:0 at the size it was made with, kept in native memory at getDecodedDataPtr().
 */
public class FFDecoder {

    private long mContext;

    private FFDecoder() {
    }

    /** Returns null when the native decoder can't be made. */
    public static FFDecoder getDecoder(int codecId, int mode, int width, int height) {
        FFDecoder decoder = new FFDecoder();
        // If initDecoder returns zero or less, the new instance is discarded.
        return decoder.initDecoder(codecId, mode, width, height) > 0 ? decoder : null;
    }

    private native int initDecoder(int codecId, int mode, int width, int height);
    public native long getDecodedDataPtr();
    public native int decode(byte[] data, int length);
    public native int snapshot(String fileName);
    public native void deinitDecoder();
}
