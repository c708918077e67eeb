/*
 * Holds the frame size, the codec id and a callback for decoder threads. latestOnly, and started
 * with it, are true only when codecId is 0. The base pushFrame hands each frame straight to the
 * callback with a zero pointer, and setSnapshotPath does nothing.
 */
package alranix.ufo.sdk.media;

import alranix.ufo.sdk.UFOSDK;

import java.util.concurrent.LinkedBlockingQueue;

public class DecoderBase extends Thread {
    protected volatile boolean started;
    protected volatile boolean running;
    protected boolean latestOnly;
    protected int width, height, codecId;
    protected LinkedBlockingQueue<byte[]> frameQueue = null;
    protected UFOSDK.UFOSDKCallback callback;

    public DecoderBase(int codecId, int width, int height) {
        super();

        this.width = width;
        this.height = height;
        this.codecId = codecId;

        latestOnly = (codecId == 0);
        started = latestOnly;
        running = true;
    }

    public void stopDecoding() {
        running = false;
    }

    public void setCallback(UFOSDK.UFOSDKCallback cb) {
        this.callback = cb;
    }

    public void pushFrame(byte[] frame) {
        if (callback != null) {
            callback.onVideoData(0L, frame, width, height);
        }
    }

    public void setSnapshotPath(String path) {

    }
}
