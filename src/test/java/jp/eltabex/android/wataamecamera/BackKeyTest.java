/*
 * Drives the back key through MainActivity's open layers and checks that each press closes only
 * the innermost one, and that with nothing left open it raises a close-app AlertDialog rather than
 * finishing at once. The first test works from the start panel, its session panel and the tool
 * menu; the second loads an image and walks the editor's bars, option list, preview and after-save
 * overlay. The private back overload pairs each press with settle, which polls activity fields
 * until an expected mode is active, mode reads 0 and no progress dialog exists, so each assertion
 * sees a steady state.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import jp.eltabex.android.filter.ToolMenuView;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.SwatchPalette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    @Test
    public void backClosesTheSessionPanelThenTheMenuThenAsksAndClosesTheApp() {
        // Start choice 2 opens an ActionPanel; the one-second idle lets posted UI work run before
        // the view tree is searched.
        MainActivity activity = AppStart.launch().get();
        View main = activity.findViewById(R.id.mainBackView);
        activity.onToolSelected(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(MainActivityStartTest.find(main, ActionPanel.class));

        // The first back removes only the ActionPanel; the ToolPanel beneath must still be
        // attached.
        back(activity);
        assertNull(MainActivityStartTest.find(main, ActionPanel.class));
        assertNotNull(MainActivityStartTest.find(main, ToolPanel.class));
        // onRepeat with these arguments is how this test brings up the ToolMenuView over the
        // ToolPanel.
        activity.onRepeat(1, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(MainActivityStartTest.find(main, ToolMenuView.class));
        back(activity);
        assertNull(MainActivityStartTest.find(main, ToolMenuView.class));
        assertNotNull(MainActivityStartTest.find(main, ToolPanel.class));
        // The two backs so far only closed layers, so no dialog may exist yet.
        assertNull(ShadowDialog.getLatestDialog());

        // With only the start panel left, back shows the confirm dialog, and the activity keeps
        // running until its positive button is clicked and the looper idles.
        back(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inTheEditorBackClosesTheBarsTheOptionListTheAfterSaveOverlayAndThePreviewThenAsks() throws Exception {
        // startWithImage leaves the editor in mode 0 with the filter bar attached, which is why
        // the first back settles on mode 0.
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(300, 200));
        View filterBar = (View) Screens.field(activity, "filterBar");
        assertNotNull(filterBar.getParent()); // a load opens the filter bar
        back(activity, 0);
        assertNull(filterBar.getParent());
        assertNotNull(activity.bottomBar4.getParent());

        // Item 0 of bottomBar4 enters mode 3, where bannerPanel is attached; settle waits for that
        // mode before the panel is checked.
        activity.onItemClick(activity.bottomBar4, 0);
        settle(activity, 3);
        View tintBar = (View) Screens.field(activity, "bannerPanel");
        assertNotNull(tintBar.getParent());
        back(activity, 0);
        assertNull(tintBar.getParent());

        // Item 2 enters mode 6 and attaches bottomBar5; back must return to mode 0 with bottomBar4
        // reattached.
        activity.onItemClick(activity.bottomBar4, 2);
        settle(activity, 6);
        View options = (View) Screens.field(activity, "bottomBar5");
        assertNotNull(options.getParent());
        back(activity, 0);
        assertNull(options.getParent());
        assertNotNull(activity.bottomBar4.getParent());

        // The helpers from PreviewSaveTest open the preview and save; the after-save overlay runs
        // in mode 7, so this back settles on 7 while the preview stays attached.
        ActionCellView preview = PreviewSaveTest.preview(activity);
        SwatchPalette overlay = PreviewSaveTest.save(activity);
        back(activity, 7);
        assertNull(overlay.getParent());
        assertNotNull(preview.getParent());
        back(activity, 0);
        assertNull(preview.getParent());
        assertNotNull(activity.bottomBar4.getParent());
        // instanceof is false for null too, so this holds whether no dialog or some other kind was
        // shown last.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        back(activity, 0); // nothing open now: it asks to close the app
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    /** Back, then waits until that mode is open, no render runs and no progress shows. */
    private static void back(MainActivity activity, int activeMode) {
        back(activity);
        settle(activity, activeMode);
    }

    private static void settle(MainActivity activity, int activeMode) {
        // The field names are passed as strings, so renaming mode or progressDialog in
        // MainActivity must be matched here or waitFor never sees its condition.
        Screens.waitFor(() -> activity.activeMode == activeMode && (Integer) Screens.field(activity, "mode") == 0
                && Screens.field(activity, "progressDialog") == null);
    }

    static void back(MainActivity activity) {
        // Both down and up are sent, as a real key press does, then one second of looper time lets
        // the posted close or dialog work run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
