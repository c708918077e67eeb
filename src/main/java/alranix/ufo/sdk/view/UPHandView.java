/*
 * A custom View that loads a native library when the class is first used and calls native init
 * while it is being built. It draws two rectangle outlines. The tip rectangle is reset to a
 * centred box on each size change. The track rectangle is empty until something replaces it and is
 * emptied again whenever the view becomes visible. The setters change stroke width and colour or
 * store the threshold and callbacks, without redrawing.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class UPHandView extends View{
    static {
        // This runs once, when the class loads. If the library is absent, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("up_handSDK");
    }
    private static String TAG="UPHandView：";

    private RectF baseRect;

    private RectF guideRect;

    private RectF trackRect;

    private Paint trackPaint;

    private Paint tipPaint;

    private int viewWidth;

    private int viewHeight;

    private float threshold=0.1f;

    private RectF tipRect;

    TrackCallback trackCallback;

    SignalCallback signalCallback;
    public UPHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints(){
        trackPaint=new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(5);
        trackPaint.setColor(Color.GREEN);
        trackRect=new RectF(0,0,0,0);

        tipPaint=new Paint();
        tipPaint.setAntiAlias(true);
        tipPaint.setStyle(Paint.Style.STROKE);
        tipPaint.setColor(Color.WHITE);
        tipPaint.setStrokeWidth(1.5f);
        // Native init runs inside the constructor, after the library was loaded by the static
        // block.
        nativeHandInit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This relies on onSizeChanged having already set tipRect.
        canvas.drawRect(tipRect,tipPaint);
        canvas.drawRect(trackRect,trackPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth=w;
        viewHeight=h;
        // The bounds use integer arithmetic before becoming floats.
        guideRect=new RectF(w/2-h/6,h/6,h*5/6,h*5/6);
        // For example, w 1200 and h 600 give (200, 100, 1000, 500), the inner two-thirds of the
        // view.
        baseRect=new RectF(w/6,h/6,w*5/6,h*5/6);
        // tipRect and baseRect point to the same object, not a copy.
        tipRect=baseRect;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility==VISIBLE){
            // Only a change to VISIBLE clears the track and redraws. Other states keep the old
            // track.
            trackRect=new RectF(0,0,0,0);
            invalidate();
        }
    }

    public void setSize(int size){
        // No invalidate is called here, so the new width shows only at the next redraw.
        trackPaint.setStrokeWidth(size);
    }

    public void setColor(int color){
        trackPaint.setColor(color);
    }

    public void setTipSize(int size){
        tipPaint.setStrokeWidth(size);
    }

    public void setTipColor(int color){
        tipPaint.setColor(color);
    }

    public void setThreshold(float threshold){
        this.threshold=threshold;
    }

    public void setTrackCallback(TrackCallback trackCallback) {
        this.trackCallback = trackCallback;
    }

    public void setSignalCallback(SignalCallback signalCallback) {
        this.signalCallback = signalCallback;
    }

    public interface TrackCallback{}

    public interface SignalCallback{}

    public native  void nativeHandInit();
}
