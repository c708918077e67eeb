/*
 * Overlays a touch selection on a view: a finger drag draws a green box in pixels, or, in click
 * mode, lifting the finger records the tap as a fraction of the view size. Touch down clears the
 * box, move reshapes it, and up decides whether it is kept, after which onDraw paints a fixed
 * centre guide, the box and the click box.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class UPTrackView extends View implements View.OnTouchListener {

    static {
        // Runs once when the class is first loaded, so the library must be present before
        // nativeStopTrack can be called.
        System.loadLibrary("upuavtrack");
    }

    public interface StateCallback {

    }

    StateCallback stateCallback;

    private int viewWidth, viewHeight;

    private Paint trackPaint;
    private RectF trackRect;

    private Paint clickPaint;
    private RectF clickRect;

    private Paint borderPaint;
    private RectF borderRect;


    /**
     * Hold the touch-down point in pixels while dragging; in click mode endTrack overwrites them
     * with the lift point as fractions from 0 to 1.
     */
    float startX, startY;

    boolean tracking;
    boolean touchUp;
    boolean clickTrack;
    boolean trackReady;
    boolean hasClickPoint;

    public UPTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(5f);
        trackPaint.setColor(Color.GREEN);

        trackRect = new RectF(0, 0, 0, 0);

        clickRect = new RectF(trackRect);
        clickPaint = new Paint(trackPaint);
        clickPaint.setColor(Color.RED);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(1f);

        setOnTouchListener(this);
    }

    /**
     * Called on touch down; clearing the box first means a new gesture never draws over the
     * previous one.
     */
    private void startTrack(float x, float y) {
        touchUp = false;

        if (tracking) {
            nativeStopTrack();
        }

        setTrackRect(0, 0, 0, 0);

        startX = x;
        startY = y;
    }

    private void setTrackRect(float left, float top, float right, float bottom) {
        // Arguments are fractions of the view, so 0.5 on a 1000-pixel-wide view lands at pixel
        // 500, and the all-zero call clears the box.
        trackRect.set(left * viewWidth, top * viewHeight, right * viewWidth, bottom * viewHeight);
        invalidate();
    }

    private void updateTrack(float x, float y) {
        if (clickTrack) {
            return;
        }

        // Sorting each axis keeps left at or below right and top at or below bottom: down at
        // (300,400) then move to (200,500) gives left 200, top 400, right 300, bottom 500.
        if (x > startX) {
            trackRect.left = startX;
            trackRect.right = x;
        } else {
            trackRect.left = x;
            trackRect.right = startX;
        }

        if (y > startY) {
            trackRect.top = startY;
            trackRect.bottom = y;
        } else {
            trackRect.top = y;
            trackRect.bottom = startY;
        }
        invalidate();
    }

    private void endTrack(float x, float y) {
        if (clickTrack) {
            // Lifting at (500,200) on a 1000 by 800 view stores 0.5 and 0.25.
            startX = x / viewWidth;
            startY = y / viewHeight;
            hasClickPoint = true;
        } else {
            // Both sides must exceed 50 pixels strictly, so the 100 by 100 box above is kept while
            // a box with a 50-pixel side is cleared.
            if (trackRect.right - trackRect.left > 50 &&
                    trackRect.bottom - trackRect.top > 50) {
                trackReady = true;
            } else {
                //reset track rect if too small
                setTrackRect(0, 0, 0, 0);
            }
        }
        touchUp = true;
    }

    public native void nativeStopTrack();

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(borderRect, borderPaint);

        canvas.drawRect(trackRect, trackPaint);
        canvas.drawRect(clickRect, clickPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        // Integer division gives a centred guide half the view's size: 1000 by 800 yields
        // (250,200,750,600).
        borderRect = new RectF(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startTrack(event.getX(), event.getY());
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateTrack(event.getX(), event.getY());
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            endTrack(event.getX(), event.getY());
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

    public void setClickTrack(boolean clickTrack) {
        this.clickTrack = clickTrack;
    }

    public void setColor(int color) {
        trackPaint.setColor(color);
    }

    public void setSize(int size) {
        trackPaint.setStrokeWidth(size);
    }

    public void setStateCallback(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

}
