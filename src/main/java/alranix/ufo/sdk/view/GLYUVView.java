/*
 * A GL view whose setup, drawing, dual-viewport switch and teardown are all native, with no
 * adjustable parameters. Each frame draws the Java byte array if set, otherwise the native
 * pointer.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class GLYUVView extends GLBaseView {
    /**
     * This field is never assigned in Java.
     */
    protected long mYUVContext;


    private native void glInit(int width, int height);
    private native void glDraw(byte[] data, int width, int height);
    private native void glDraw2(long offset, int width, int height);
    private native void glDualViewport(boolean dual);
    private native void glDeinit();

    public GLYUVView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // If the array is null and the pointer is not positive, the frame is skipped.
        if(mVideoData != null) {
            glDraw(mVideoData, mVideoWidth, mVideoHeight);
        } else if(mDataPtr > 0){
            glDraw2(mDataPtr, mVideoWidth, mVideoHeight);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        // This is called on every size change, with the view size rather than the video size.
        glInit(mViewWidth, mViewHeight);
    }

    @Override
    public void setViewDual(boolean dual) {
        // The native call and redraw happen only on a change.
        if(mViewDual != dual) {
            glDualViewport(dual);
            mViewDual = dual;
            requestRender();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Native teardown runs after the base class has handled the surface loss.
        glDeinit();
    }
}
