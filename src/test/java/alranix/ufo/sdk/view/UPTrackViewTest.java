/*
 * Checks UPTrackView's drag-to-box and click-point handling by dispatching synthetic touch
 * sequences, then reading the private trackRect by reflection along with the view's public fields.
 */
package alranix.ufo.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UPTrackViewTest {
    private static void touch(UPTrackView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(UPTrackView view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    private static RectF box(UPTrackView view) throws ReflectiveOperationException {
        Field field = UPTrackView.class.getDeclaredField("trackRect");
        field.setAccessible(true);
        return (RectF) field.get(view);
    }

    @Test
    public void aDragKeepsABoxOverFiftyPixelsAndClickModeRecordsThePoint() throws Exception {
        UPTrackView view = new UPTrackView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 800, 600);

        // Dragging up and left still gives left 100, top 250, right 300, bottom 400. The box is
        // 200 by 150, both sides over 50.
        drag(view, 300, 400, 100, 250);
        assertEquals(new RectF(100, 250, 300, 400), box(view));
        assertTrue(view.trackReady);

        view.trackReady = false;
        // This box would be 200 by 40. The 40-pixel side is under 50, so the rect is zeroed and
        // trackReady stays false.
        drag(view, 100, 100, 300, 140);
        assertEquals(new RectF(0, 0, 0, 0), box(view));
        assertFalse(view.trackReady);

        view.setClickTrack(true);
        // A drag that does not move records the point as fractions of the 800×600 view: 400/800 =
        // 0.5 and 150/600 = 0.25.
        drag(view, 400, 150, 400, 150);
        assertTrue(view.hasClickPoint);
        assertEquals(0.5f, view.startX, 0.001f);
        assertEquals(0.25f, view.startY, 0.001f);
    }
}
