/*
 * Feeds synthetic MotionEvents into a PieceView to check its touch handling: a one-finger drag
 * must send event codes 4 and 5 to the listener, and a two-finger spread must change the zoom. The
 * view gets a 100 x 100 page, zoom 1 and touch enabled before any event is sent.
 */
package jp.eltabex.android.gesture;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;


import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.drawing.PixelBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieceViewTest {
    /**
     * Gives the pointers ids 0 to n - 1 and passes the action unchanged, so the two-finger moves
     * reach the view without any pointer-down event first.
     */
    private static MotionEvent event(int action, float[] xs, float[] ys) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = ys[i];
        }
        // Both times 0, no meta or button state, precision 1, and zero device id, edge flags,
        // source and flags.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void dragAndPinchReachTheListener() {
        PieceView view = new PieceView(RuntimeEnvironment.getApplication());
        final List<Integer> events = new ArrayList<>();
        // Records every code the view reports, in order.
        view.listener = e -> events.add(e);
        PixelBuffer page = new PixelBuffer();
        page.allocate(100, 100, 4);
        view.setPageBitmap(0, page, 1f);
        view.setZoom(1f);
        view.setTouchEnabled(true);

        // one-finger drag
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[]{100}, new float[]{100}));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[]{200}, new float[]{100}));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[]{250}, new float[]{120}));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, new float[]{250}, new float[]{120}));
        // The drag must report both codes 4 and 5; the list is printed when it fails.
        assertTrue(events.toString(), events.contains(4) && events.contains(5));

        // two-finger spread
        float zoom = view.getZoom();
        // The fingers start 100 apart and spread to 140 and then 180, all on one row.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[]{100, 200}, new float[]{100, 100}));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[]{80, 220}, new float[]{100, 100}));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[]{60, 240}, new float[]{100, 100}));
        // The zoom must move by more than 0.0001 from its value before the spread.
        assertNotEquals(zoom, view.getZoom(), 0.0001f);
    }
}
