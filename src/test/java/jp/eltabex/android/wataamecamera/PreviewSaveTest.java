/*
 * Starts each test with a 300x200 image in the editor and moves through two helpers that
 * BackKeyTest also uses: preview taps the item tagged 3 on bottomBar4 and waits for the
 * ActionCellView, and save taps its action button and waits for the SwatchPalette overlay. Both
 * also wait until progressDialog is null, so the work behind it has ended before the caller looks.
 * Saved files are compared with the preview's bitmap, and the stored settings are reloaded to read
 * the review counters.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;

import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.DrawGuardView;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.util.SaveDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Preview, save, the after-save choices and the review prompt, from an image in the editor. */
@RunWith(RobolectricTestRunner.class)
public class PreviewSaveTest {
    @Test
    public void previewShowsTheFinalImageAndBackReturnsToTheEditor() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(300, 200));
        View toolBar = (View) Screens.field(activity, "bottomBar4");
        ActionCellView preview = preview(activity);
        assertEquals(activity.getString(R.string.title_preview), preview.titleView.getText().toString());
        Bitmap shown = BitmapUtils.extractBitmap(Screens.find(preview, DrawGuardView.class));
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // Preview and editor agree at two opposite corners within a tolerance of 8.
        assertTrue(Screens.near(Screens.pixel(Screens.editorImage(activity), 10, 10), shown.getPixel(10, 10), 8));
        assertTrue(Screens.near(Screens.pixel(Screens.editorImage(activity), 290, 190), shown.getPixel(290, 190), 8));
        // The tool bar is detached while the preview shows and must be back once it closes.
        assertNull(toolBar.getParent());

        // Clicking the preview's ShapeView closes it and returns to mode 0.
        Screens.find(preview, jp.eltabex.android.layout.ShapeView.class).performClick();
        Screens.waitFor(() -> preview.getParent() == null);
        assertEquals(0, Screens.field(activity, "activeMode"));
        assertNotNull(toolBar.getParent());
    }

    @Test
    public void saveWritesTheFinalImageToTheSaveFolderAndTheMediaStore() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(300, 200));
        Bitmap shown = BitmapUtils.extractBitmap(Screens.find(preview(activity), DrawGuardView.class));
        SwatchPalette overlay = save(activity);
        assertEquals(activity.getString(R.string.msg_save_bitmap_success), overlay.titleView.getText().toString());

        // Exactly one file, named IMG_ plus 8 digits, an underscore, 6 digits and .jpg.
        File[] saved = SaveDirs.getSaveDir(activity).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved JPEG keeps the preview bitmap's size and corner colours.
        assertEquals(shown.getWidth(), file.getWidth());
        assertEquals(shown.getHeight(), file.getHeight());
        assertTrue(Screens.near(shown.getPixel(10, 10), file.getPixel(10, 10), 8));
        assertTrue(Screens.near(shown.getPixel(290, 190), file.getPixel(290, 190), 8));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
    }

    @Test
    public void aSaveThatCannotWriteShowsTheError() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(300, 200));
        preview(activity);
        // A file in the save folder's place (the load made the folder): the folder cannot be made.
        File folder = SaveDirs.getSaveDir(activity);
        // delete succeeds only on an empty folder, so this must run before anything is saved into
        // it.
        assertTrue(folder.delete() && folder.createNewFile());
        ((ActionCellView) Screens.field(activity, "dialogHost")).actionButton.performClick();
        // The failure is reported by a toast, which appears later, so waitFor polls for it.
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_save_bitmap_error), ShadowToast.getTextOfLatestToast());
        assertNull(Screens.field(activity, "zoomHelper"));
    }

    @Test
    public void afterSavingBackToPreviewThenCloseTheApp() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(300, 200));
        ActionCellView preview = preview(activity);
        SwatchPalette overlay = save(activity);
        // Overlay item 0 closes the overlay and leaves the preview attached.
        overlay.items.get(0).performClick();
        Screens.waitFor(() -> overlay.getParent() == null);
        assertNotNull(preview.getParent());

        // A second save from the same preview gives a fresh overlay; its item 2 asks before
        // closing the app.
        save(activity).items.get(2).performClick();
        Screens.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.preview_msg_close_app),
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reviewPromptOnTheSecondSavedPhotoAfterBackToTop() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(300, 200));
        preview(activity);
        SwatchPalette overlay = save(activity);
        // After the first save no review prompt shows, yet the saved count is already 1.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AppSettings settings = new AppSettings();
        settings.load(activity, EffectTables.getFileDirName(0));
        assertEquals(1, settings.reviewDateSaveCount);

        // Back to top: the start panel, then a second photo.
        overlay.items.get(1).performClick();
        Screens.waitFor(() -> Screens.find(activity.findViewById(R.id.mainView), ToolPanel.class) != null);
        assertNull(Screens.find(activity.findViewById(R.id.mainView), SwatchPalette.class));
        Screens.tapStartChoice(activity, 0);
        Screens.answerPicker(activity, Uri.fromFile(Screens.writeJpeg(activity, Screens.testBitmap(200, 300), "second.jpg")));
        Screens.waitForTrimming(activity);
        Screens.doneTrimming(activity);
        preview(activity);
        save(activity);

        // The second saved photo triggers the review prompt.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.msg_review),
                ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Clears earlier started activities so the next one read is the store intent.
        shadowOf(activity).clearNextStartedActivities();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // Reloading the settings reads the value written when the prompt was accepted.
        settings.load(activity, EffectTables.getFileDirName(0));
        assertEquals(1, settings.reviewEnabled);
    }

    /** The main tool bar's preview item; returns the preview panel once it shows. */
    static ActionCellView preview(MainActivity activity) {
        ((PieceListView) Screens.field(activity, "bottomBar4")).findItemByTag(3).performClick();
        // Waiting for progressDialog to be null as well keeps callers from using the panel before
        // the work behind that dialog ends.
        Screens.waitFor(() -> Screens.find(activity.findViewById(R.id.mainView), ActionCellView.class) != null
                && Screens.field(activity, "progressDialog") == null);
        return Screens.find(activity.findViewById(R.id.mainView), ActionCellView.class);
    }

    /** The preview's save button; returns the after-save overlay once it shows. */
    static SwatchPalette save(MainActivity activity) {
        Screens.find(activity.findViewById(R.id.mainView), ActionCellView.class).actionButton.performClick();
        // Same double wait as preview: the overlay must be attached and no progress dialog may
        // remain.
        Screens.waitFor(() -> Screens.find(activity.findViewById(R.id.mainView), SwatchPalette.class) != null
                && Screens.field(activity, "progressDialog") == null);
        return Screens.find(activity.findViewById(R.id.mainView), SwatchPalette.class);
    }
}
