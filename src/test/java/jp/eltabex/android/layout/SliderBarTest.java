/*
 * Robolectric test of a SliderBar slider with a max of 200. A tap away from the thumb changes
 * nothing. A drag that swings past both ends reports only values from 0 to 200, and it ends at 200
 * when released past the right end.
 */
package jp.eltabex.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SliderBarTest {
    @Test
    public void dragStaysWithinTheCellMaximum() {
        SliderBar bar = new SliderBar(RuntimeEnvironment.getApplication());
        final List<Integer> values = new ArrayList<>();
        bar.listener = new SliderBar.Listener() {
            @Override public void onItemPicked() {}
            // Both change callbacks record their values, so every report is checked against the
            // range.
            @Override public void onItemChanged(int item, int value) { values.add(value); }
            @Override public void onItemValueChanged(int item, int value) { values.add(value); }
            @Override public void onResetClicked(int item) {}
        };
        CellData[] cells = new CellData[5];
        String[] texts = new String[5];
        for (int i = 0; i < 5; i++) {
            cells[i] = new CellData();
            // Every cell gets max 200, the range the drag must stay within.
            cells[i].max = 200;
        }
        // The item width is set before bindItems, so the sliders are built at 400.
        bar.setItemWidth(400);
        bar.bindItems(cells, texts, texts);

        SeekSlider slider = bar.items.get(0).slider;
        // a tap on the track away from the thumb moves nothing
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 20, 0));
        // A progress of 0 and no callback show that the tap at x 300 missed the thumb.
        assertEquals(0, slider.progress);
        assertTrue(values.isEmpty());

        // A down at x 20, near the thumb at progress 0, starts a drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The moves go far past the right end, then the left end, then the right end again, to
        // test clamping both ways.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 1000, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, -300, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 1000, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 1000, 20, 0));

        // The move to -300 must have brought the value back to 0.
        assertTrue(values.contains(0));
        for (int v : values) {
            assertTrue("value " + v, v >= 0 && v <= 200);
        }
        // The last report is the maximum, since the drag ends past the right end.
        assertEquals(200, (int) values.get(values.size() - 1));
    }
}
