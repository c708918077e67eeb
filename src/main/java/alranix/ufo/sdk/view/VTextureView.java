/*
 * Paints whole bitmaps onto a transparent TextureView, stretching each to fill the view's current
 * size.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

public class VTextureView extends TextureView {

    public VTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
    }

    public VTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOpaque(false);
    }

    Rect bounds;

    public void setImageBitmap(Bitmap bitmap) {
        Canvas canvas = lockCanvas();
        // lockCanvas returns null while the surface is unavailable, so the bitmap is dropped
        // rather than drawn.
        if (canvas != null) {
            if (bounds == null || bounds.width() != getWidth() || bounds.height() != getHeight()) {
                // Taken from the view's size, and again whenever that size changes.
                bounds = new Rect(0, 0, getWidth(), getHeight());
            }
            // A null source rectangle scales the entire bitmap into bounds, so a 640 by 480 frame
            // fills a 1280 by 720 view.
            canvas.drawBitmap(bitmap, null, bounds, null);
            unlockCanvasAndPost(canvas);
        }
    }

}
