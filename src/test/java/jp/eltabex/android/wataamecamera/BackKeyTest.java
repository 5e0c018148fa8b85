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
import jp.eltabex.android.layout.ActionPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    @Test
    public void backClosesTheSessionPanelThenTheMenuThenAsksAndClosesTheApp() {
        MainActivity activity = AppStart.launch().get();
        View main = activity.findViewById(R.id.mainBackView);
        activity.onToolSelected(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(MainActivityStartTest.find(main, ActionPanel.class));

        back(activity);
        assertNull(MainActivityStartTest.find(main, ActionPanel.class));
        assertNotNull(MainActivityStartTest.find(main, ToolPanel.class));
        activity.onRepeat(1, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(MainActivityStartTest.find(main, ToolMenuView.class));
        back(activity);
        assertNull(MainActivityStartTest.find(main, ToolMenuView.class));
        assertNotNull(MainActivityStartTest.find(main, ToolPanel.class));
        assertNull(ShadowDialog.getLatestDialog());

        back(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
