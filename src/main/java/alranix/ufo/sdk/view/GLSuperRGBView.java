/*
 * A GL view that sends setup, drawing, the dual-viewport switch and teardown to native methods. It
 * draws the Java byte array when one is set, otherwise the native pointer, at the video size from
 * GLBaseView. Hue, saturation, value and contrast are stored here, and any change triggers a
 * re-render; they are not passed as arguments to the native calls.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class GLSuperRGBView extends GLBaseView {

    /**
     * This field is never assigned in Java.
     */
    protected long mSuperRGBContext;

    protected float mHue = 0f;
    /**
     * Saturation and value start at 1, while hue and contrast start at 0.
     */
    protected float mSaturation = 1f;
    protected float mValue = 1f;
    protected float mContrast = 0f;

    private native void glInit(int width, int height);
    private native void glDraw(byte[] data, int width, int height);
    private native void glDraw2(long offset, int width, int height);
    private native void glDualViewport(boolean dual);
    private native void glDeinit();


    public GLSuperRGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The array comes first. With no array and a pointer that is not positive, nothing is
        // drawn.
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
        // This runs on each size change, with the view size.
        glInit(mViewWidth, mViewHeight);
    }

    @Override
    public void setViewDual(boolean dual) {
        // The native call and redraw happen only when the flag flips.
        if(mViewDual != dual) {
            glDualViewport(dual);
            mViewDual = dual;
            requestRender();
        }
    }

    public void setHue(float hue) {
        // Because of the != test, repeating a value does not redraw, but NaN redraws on every
        // call.
        if(mHue != hue) {
            mHue = hue;
            requestRender();
        }
    }

    public void setSaturation(float saturation) {
        if(mSaturation != saturation) {
            mSaturation = saturation;
            requestRender();
        }
    }

    public void setValue(float value) {
        if(mValue != value) {
            mValue = value;
            requestRender();
        }
    }

    public void setContrast(float contrast) {
        if(mContrast != contrast) {
            mContrast = contrast;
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
