/*
 * Checks the session flow end to end. Each test first runs editAndLeave, which opens an 800 x 600
 * picture, picks filter 3 on the board, backs out of the editor and confirms closing, so the first
 * activity finishes. A second Screens.start must then show the start panel's session choice.
 * sessionMenu taps that choice and returns the ActionPanel it opens: its button 0 loads the
 * session, and its button 1 removes it after a confirming dialog.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;

import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.ui.board.PieceBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void aSessionSavedOnLeavingTheEditorLoadsBackWithItsImageAndFilter() throws Exception {
        byte[] image = editAndLeave();

        MainActivity activity = Screens.start();
        sessionMenu(activity).buttons.get(0).performClick();
        // The load has ended once no progress dialog is set and the ActionPanel has left
        // mainBackView.
        Screens.waitFor(() -> Screens.field(activity, "progressDialog") == null
                && Screens.find(activity.findViewById(R.id.mainBackView), ActionPanel.class) == null);
        // Loaded back, the editor is in its filter mode (activeMode 4) with filter 3 chosen, as
        // editAndLeave left it.
        assertEquals(4, Screens.field(activity, "activeMode"));
        assertEquals(3, ((PanelState) Screens.field(activity, "cursor")).mode);
        // The full-size image must match, byte for byte, the bytes editAndLeave read before
        // leaving.
        assertArrayEquals(image, Screens.editorImage(activity).pixels);
        assertTrue(Screens.find(activity.findViewById(R.id.mainView), PieceBoardView.class) != null);
    }

    @Test
    public void removingTheSessionAsksThenDeletesIt() throws Exception {
        editAndLeave();

        MainActivity activity = Screens.start();
        sessionMenu(activity).buttons.get(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SlideMenuTest.idle();
        // Confirming deletes the entry under getFileDirName(3), and a further start shows the
        // session choice as invisible.
        assertFalse(new File(activity.getFilesDir(), EffectTables.getFileDirName(3)).exists());
        assertEquals(View.INVISIBLE, startPanel(Screens.start()).buttons.get(2).getVisibility());
    }

    /** Opens an image, chooses filter 3, leaves the editor (back, back, close); returns the image. */
    static byte[] editAndLeave() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(800, 600));
        View board = Screens.find(activity.findViewById(R.id.mainView), PieceBoardView.class);
        SlideMenuTest.tagged(board, 3).performClick();
        // Waits until filter 3 is the chosen one and every bit of mode other than 2 is clear.
        Screens.waitFor(() -> ((PanelState) Screens.field(activity, "cursor")).mode == 3
                && ((Integer) Screens.field(activity, "mode") & ~2) == 0);
        byte[] image = Screens.editorImage(activity).pixels;
        // The second back is sent only once no progress dialog is left from the first; it brings
        // up a dialog whose positive button closes the app.
        BackKeyTest.back(activity);
        Screens.waitFor(() -> Screens.field(activity, "progressDialog") == null);
        BackKeyTest.back(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SlideMenuTest.idle();
        assertTrue(activity.isFinishing());
        return image;
    }

    /** The start panel's session choice (shown because a session is saved) opens the session menu. */
    static ActionPanel sessionMenu(MainActivity activity) {
        assertEquals(View.VISIBLE, startPanel(activity).buttons.get(2).getVisibility());
        Screens.tapStartChoice(activity, 2);
        SlideMenuTest.idle();
        return Screens.find(activity.findViewById(R.id.mainBackView), ActionPanel.class);
    }

    static ToolPanel startPanel(MainActivity activity) {
        return Screens.find(activity.findViewById(R.id.mainView), ToolPanel.class);
    }
}
