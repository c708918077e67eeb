/*
 * Wraps a native recorder whose state lives behind mContext: initRecorder opens the file,
 * recordVideo and recordAudio append data, and deinitRecorder closes it.
 */
package alranix.ufo.sdk.codec;

/**
 * Java side of the native recorder: video frames copied as they come into .mp4 (H.264) or .avi
 * (JPEG), with 16-bit 8000 Hz mono PCM sound.
 */
public class FFRecorder {

    private long mContext;

    public native void setVideoFrame(int frameRate);
    public native int initRecorder(String fileName, int codecId, int width, int height, boolean audio);
    public native int recordVideo(byte[] data, int length);
    public native int recordAudio(byte[] data, int length);
    public native void deinitRecorder();
}
