/*
 * Robolectric tests that drive MainActivity's edit modes through its click handlers and synthetic
 * touches, then read pixels from the pages of the GL canvas. Each test starts from editor(), which
 * loads a 640x480 test image and waits for the filter board (mode 4). Every action is followed by
 * settle, so that renders finish before pixels are read. Private fields are reached by name
 * through Screens.field. The modes the tests wait for are 3 for tint, 4 for the filter board, 5
 * for filter detail, 6 for shape, and 0 after a mode closes.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.gesture.Sprite;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.SeekSlider;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The editing modes on an image in the editor (grey with a red top-left quarter). The canvas is
 * GL, so the tests read the pages it draws: page 0 the image, page 1 the edit layer over it,
 * page 3 the shape layer, page 4 the original while comparing.
 */
@RunWith(RobolectricTestRunner.class)
public class EditModesTest {
    private static MainActivity editor() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(640, 480));
        settle(activity, 4); // a load opens the filter board
        return activity;
    }

    /** Waits until that mode is open, no render runs and no progress shows. */
    private static void settle(MainActivity activity, int activeMode) {
        // Reading pixels before all three conditions hold could catch a render still in progress.
        Screens.waitFor(() -> activity.activeMode == activeMode && (Integer) Screens.field(activity, "mode") == 0
                && Screens.field(activity, "progressDialog") == null);
    }

    private static Sprite page(MainActivity activity, int index) {
        return ((PieceView) Screens.field(activity, "camera")).getPage(index);
    }

    /** RGBA of a page at (fx, fy) of its size. */
    private static int[] pixel(MainActivity activity, int index, float fx, float fy) {
        Sprite page = page(activity, index);
        // The byte offset is (row height*fy times width, plus column width*fx) times 4 bytes per
        // RGBA pixel. For example, on a 1024 by 768 page, fx 0.75 and fy 0.75 give (576*1024 +
        // 768)*4 = 2362368.
        int o = ((int) (page.frame.height * fy) * page.frame.width + (int) (page.frame.width * fx)) * 4;
        byte[] p = page.frame.pixels;
        // The & 255 turns Java's signed bytes into values from 0 to 255.
        return new int[]{p[o] & 255, p[o + 1] & 255, p[o + 2] & 255, p[o + 3] & 255};
    }

    /** Green across the red/grey edge (x 0.46..0.54 of the width, in the red rows). */
    private static int[] edge(MainActivity activity) {
        int[] row = new int[9];
        for (int i = 0; i < 9; i++) {
            // Reads the green channel of page 1 at nine x positions from 0.46 to 0.54, in steps of
            // 0.01, at height 0.25.
            row[i] = pixel(activity, 1, 0.46f + i * 0.01f, 0.25f)[1];
        }
        return row;
    }

    /**
     * Returns the largest step between neighbours, which measures how sharp the edge is; blurring
     * lowers it.
     */
    private static int steepest(int[] row) {
        int max = 0;
        for (int i = 1; i < row.length; i++) {
            max = Math.max(max, Math.abs(row[i] - row[i - 1]));
        }
        return max;
    }

    /** Drags the slider's thumb to the value, as a finger does (down, move, up). */
    private static void drag(SeekSlider slider, int value) {
        ViewGroup.MarginLayoutParams thumb =
                (ViewGroup.MarginLayoutParams) ((View) Screens.field(slider, "thumb")).getLayoutParams();
        int max = (Integer) Screens.field(slider, "maxProgress");
        // The distance the thumb can travel is the track width minus the thumb width.
        int span = (Integer) Screens.field(slider, "trackWidth") - (Integer) Screens.field(slider, "thumbWidth");
        // Starting at the thumb's centre makes the down land on the thumb and begin a drag.
        float from = thumb.leftMargin + thumb.width / 2f;
        // The target x is value/max of the span, plus touchOffset. For example, value 180, max 200
        // and span 300 give 270 plus the offset.
        float to = Math.round((float) value / max * span) + (Integer) Screens.field(slider, "touchOffset");
        long t = SystemClock.uptimeMillis();
        // onTouch is called directly on the slider, without view dispatch.
        slider.onTouch(slider, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        slider.onTouch(slider, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 10, 0));
        slider.onTouch(slider, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 10, 0));
        Screens.idle();
    }

    /** Taps that shape on the board's shape bar, as a finger does (down, up). */
    private static void tapShape(MainActivity activity, int shape) {
        View cell = ((BoardPanel) Screens.field(activity, "activeView")).swatchBar.getChildAt(shape);
        long t = SystemClock.uptimeMillis();
        // Touches the middle of the cell, 5px from its top.
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.getWidth() / 2f, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cell.getWidth() / 2f, 5, 0));
        // Waits for shape mode 6 to settle after the tap.
        settle(activity, 6);
    }

    private static SliderBar openTint(MainActivity activity) {
        // bottomBar4 item 0 opens tint, and clicking it again closes tint.
        activity.onItemClick(activity.bottomBar4, 0);
        settle(activity, 3);
        // The tint sliders are held in the bannerPanel field.
        return (SliderBar) Screens.field(activity, "bannerPanel");
    }

    @Test
    public void tintBrightensLiveAndOnCommit_closingUntouchedKeepsTheImage() throws Exception {
        MainActivity activity = editor();
        // The green of the grey lower-right area before any edit.
        int grey = pixel(activity, 1, 0.75f, 0.75f)[1];

        openTint(activity);
        activity.onItemClick(activity.bottomBar4, 0);
        settle(activity, 0);
        // Closing tint without touching a slider leaves page 1 unchanged.
        assertEquals(grey, pixel(activity, 1, 0.75f, 0.75f)[1]);

        SliderBar bar = openTint(activity);
        // 180 on the brightness slider, which is item 1.
        drag(bar.items.get(1).slider, 180); // brightness
        settle(activity, 3);
        assertTrue(pixel(activity, 1, 0.75f, 0.75f)[1] > grey + 50);
        activity.onItemClick(activity.bottomBar4, 0);
        settle(activity, 0);
        // After closing, page 1 is 1024 pixels wide.
        assertEquals(1024, page(activity, 1).frame.width);
        // The brightening is kept after tint closes.
        assertTrue(pixel(activity, 1, 0.75f, 0.75f)[1] > grey + 50);
    }

    @Test
    public void filterRendersTheChoiceAndKeepsItOnClose_untouchedCloseKeepsTheImage() throws Exception {
        MainActivity activity = editor();
        int[] before = pixel(activity, 1, 0.75f, 0.75f);
        // Item 1 while the filter board is open closes it, and an untouched close leaves the pixel
        // as it was.
        activity.onItemClick(activity.bottomBar4, 1);
        settle(activity, 0);
        assertArrayEquals(before, pixel(activity, 1, 0.75f, 0.75f));

        activity.onItemClick(activity.bottomBar4, 1);
        settle(activity, 4);
        PieceBoardView board = (PieceBoardView) Screens.field(activity, "filterBar");
        board.pieces.get(10).performClick(); // black and white 1
        settle(activity, 4);
        int[] live = pixel(activity, 1, 0.75f, 0.75f);
        // The chosen filter raises the green in the grey area by more than 50.
        assertTrue(live[1] > before[1] + 50);
        activity.onItemClick(activity.bottomBar4, 1);
        settle(activity, 0);
        assertEquals(1024, page(activity, 1).frame.width);
        assertTrue(pixel(activity, 1, 0.75f, 0.75f)[1] > before[1] + 50);
    }

    @Test
    public void blurDetailStrengthSoftensOnCommit_cancelRestores() throws Exception {
        MainActivity activity = editor();
        PieceBoardView board = (PieceBoardView) Screens.field(activity, "filterBar");
        board.pieces.get(1).performClick(); // soft a 1
        settle(activity, 4);
        // The edge sharpness with the soft filter at its first strength, the baseline for the blur
        // checks.
        int sharpness = steepest(edge(activity));
        board.pieces.get(1).performClick(); // the chosen filter again: its detail
        settle(activity, 5);
        HandView hand = (HandView) Screens.field(activity, "frameBar");
        PieceListView options = (PieceListView) Screens.field(activity, "bottomBar5");
        assertTrue(hand.scrollView.getParent() == hand); // the tray shows under the sliders
        // The third tray item sets colorState.flags to 2.
        hand.scrollView.itemList.items.get(2).performClick();
        settle(activity, 5);
        assertEquals(2, ((PanelState) Screens.field(activity, "colorState")).flags);

        drag(hand.tiles.get(1).slider, 100); // blur strength
        settle(activity, 5);
        // A strength of 100 must at least halve the steepest step.
        assertTrue(steepest(edge(activity)) < sharpness / 2);
        activity.onItemClick(options, 0); // commit
        settle(activity, 4);
        int[] committed = edge(activity);
        // The committed edge stays soft after the board returns.
        assertTrue(steepest(committed) < sharpness / 2);

        board.pieces.get(1).performClick();
        settle(activity, 5);
        drag(hand.tiles.get(1).slider, 0);
        settle(activity, 5);
        // A strength of 0 leaves the edge sharper than the baseline.
        assertTrue(steepest(edge(activity)) > sharpness);
        activity.onItemClick(options, 3); // cancel
        settle(activity, 4);
        // Cancel returns the edge exactly to the committed pixels.
        assertArrayEquals(committed, edge(activity));
    }

    @Test
    public void shapeShowsItsLayerWithTheColourAtItsCentre_cancelKeepsItHidden() throws Exception {
        MainActivity activity = editor();
        activity.onItemClick(activity.bottomBar4, 2);
        settle(activity, 6);
        PieceListView options = (PieceListView) Screens.field(activity, "bottomBar5");
        activity.onItemClick(options, 2); // colour, with no shape yet
        Screens.idle();
        assertEquals(activity.getString(R.string.msg_shape_detail_shape_none_cannot_use_color),
                ShadowToast.getTextOfLatestToast());
        // Page 3, the shape layer, stays hidden without a shape.
        assertTrue(page(activity, 3).hidden);

        tapShape(activity, 4);
        assertFalse(page(activity, 3).hidden);
        // The alpha at the centre of the shape layer must exceed the alpha near its corner.
        int centre = pixel(activity, 3, 0.5f, 0.5f)[3];
        assertTrue(centre > pixel(activity, 3, 0.95f, 0.95f)[3]);
        activity.onItemClick(options, 3); // cancel
        settle(activity, 0);
        // Cancel hides the shape layer again.
        assertTrue(page(activity, 3).hidden);

        activity.onItemClick(activity.bottomBar4, 2);
        settle(activity, 6);
        tapShape(activity, 4);
        activity.onItemClick(options, 0); // commit
        settle(activity, 0);
        assertFalse(page(activity, 3).hidden);
        // Committing the same shape gives the same alpha at the centre.
        assertEquals(centre, pixel(activity, 3, 0.5f, 0.5f)[3]);
    }

    @Test
    public void holdingCompareShowsTheOriginal() throws Exception {
        MainActivity activity = editor();
        SliderBar bar = openTint(activity);
        drag(bar.items.get(1).slider, 180); // brightness
        activity.onItemClick(activity.bottomBar4, 0);
        settle(activity, 0);
        View compare = (View) Screens.field(activity.bottomBar2, "downButton");
        long t = SystemClock.uptimeMillis();

        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Screens.idle();
        assertFalse(page(activity, 4).hidden);
        // Holding compare shows page 4, the original, and hides page 0.
        assertTrue(page(activity, 0).hidden);
        // The original's green is 136, within 4, so it is not brightened.
        assertEquals(136, pixel(activity, 4, 0.75f, 0.75f)[1], 4);

        compare.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        Screens.idle();
        // Releasing compare reverses which of the two pages is shown.
        assertTrue(page(activity, 4).hidden);
        assertFalse(page(activity, 0).hidden);
    }

    @Test
    public void resetPutsTheTintSliderBack() throws Exception {
        MainActivity activity = editor();
        int grey = pixel(activity, 1, 0.75f, 0.75f)[1];
        SliderBar bar = openTint(activity);
        drag(bar.items.get(1).slider, 180); // brightness
        settle(activity, 3);

        // A click on the item's indicator resets it.
        bar.items.get(1).indicator.performClick();
        settle(activity, 3);
        assertEquals(100, bar.items.get(1).slider.progress);
        // Progress returns to 100, and the green returns to within 2 of the untouched grey.
        assertEquals(grey, pixel(activity, 1, 0.75f, 0.75f)[1], 2);
    }
}
