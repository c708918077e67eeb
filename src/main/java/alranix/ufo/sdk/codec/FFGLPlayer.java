/*
 * Wraps a native player whose frame pointer, size, duration and context fields are never assigned
 * in Java. The constructor calls init() at once. Native code calls postProgressFromJNI back, which
 * draws the current frame into the bound GL view and forwards progress to an optional Handler.
 */
package alranix.ufo.sdk.codec;

import android.os.Handler;
import android.os.Message;

import alranix.ufo.sdk.view.GLBaseView;

public class FFGLPlayer {

    private int mWidth;
    private int mHeight;
    private long mDuration;
    private long mPointer;
    private long mContext;
    private Handler mHandler;
    private GLBaseView mGLView;

    public FFGLPlayer(GLBaseView view) {
        mGLView = view;
        init();
    }

    public native void init();
    public native int start(String fileName);
    public native void stop();
    public native void play();
    public native void pause();
    public native boolean isPlaying();
    public native void seekTo(long offset);
    public native int snapshot(String fileName);
    public native void destroy();

    public void postProgressFromJNI(long offset, long duration){
        // The frame is drawn even when no Handler is set.
        mGLView.displayVideo(mPointer, mWidth, mHeight);
        if(mHandler != null) {
            // Progress is given in thousandths. For example, offset 2500 of duration 10000 gives
            // 250. Because this is long division, a duration of 0 throws ArithmeticException.
            int pro = (int)(offset * 1000 / duration);
            Message m = mHandler.obtainMessage();
            m.what = 0;
            m.arg1 = pro;
            mHandler.sendMessage(m);
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public long getDuration() {
        return mDuration;
    }
}
