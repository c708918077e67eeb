/*
 * Base for GL views that subclasses draw from. displayVideo stores the frame's native address and
 * size in protected fields, then asks for one render, which calls onDrawFrame on the GL thread.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL views' base: its own renderer, drawing only when a new frame was given (render mode when
 * dirty). A frame is either a byte array or the address of a decoded picture in native memory.
 */
public abstract class GLBaseView extends GLSurfaceView implements GLSurfaceView.Renderer {
    protected byte[] mVideoData;
    protected long mDataPtr;
    protected int mVideoWidth, mVideoHeight;
    protected int mViewWidth, mViewHeight;
    protected boolean mViewDual;

    public GLBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client version has to be set before setRenderer, and GLSurfaceView accepts a
        // renderer only once.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void displayVideo(long dataPtr, int width, int height) {
        mDataPtr = dataPtr;
        mVideoWidth = width;
        mVideoHeight = height;
        requestRender();
    }

    public abstract void setViewDual(boolean dual);

    /**
     * Left empty; subclasses that need GL setup override it.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }
}
