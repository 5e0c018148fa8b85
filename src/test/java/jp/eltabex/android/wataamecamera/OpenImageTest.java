/*
 * Covers the ways an image enters the editor: the document picker, a gallery's ACTION_PICK with a
 * content URI, the camera, and an ACTION_SEND share, each passing through the trimming view before
 * the editor holds pixels. Tests use Screens helpers to start the activity, tap start choices,
 * answer the outstanding request and wait for the trimming view, then read the editor's
 * PixelBuffer. Further cases cover back from trimming, a cancelled camera or pick, the storage
 * permission request and its denial, and a file that is not an image. The nested MediaProvider is
 * registered under the media authority so a content URI resolves to a real file.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.util.SaveDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {
    @Test
    public void pickAPhotoTrimItAndOpenItInTheEditor() throws Exception {
        MainActivity activity = Screens.start();
        File file = Screens.writeJpeg(activity, Screens.testBitmap(640, 480), "photo.jpg");
        Screens.tapStartChoice(activity, 0);
        // answerPicker returns the intent the activity sent, so its action, category, type and
        // request code are checked after the answer.
        ShadowActivity.IntentForResult sent = Screens.answerPicker(activity, Uri.fromFile(file));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, sent.intent.getAction());
        assertTrue(sent.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", sent.intent.getType());
        assertEquals(1001, sent.requestCode);

        // The trimming view shows the picked image at its stored 640x480 size.
        Bitmap shown = Screens.trimmingImage(Screens.waitForTrimming(activity));
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());

        // After done, both the CropView and the start ToolPanel are gone and the editor holds the
        // full image.
        Screens.doneTrimming(activity);
        assertNull(Screens.find(activity.findViewById(R.id.mainBackView), CropView.class));
        assertNull(Screens.find(activity.findViewById(R.id.mainView), ToolPanel.class));
        PixelBuffer image = Screens.editorImage(activity);
        assertEquals(640, image.width);
        assertEquals(480, image.height);
        // As these checks read testBitmap, red sits near the top-left and gray near the
        // bottom-right; the tolerance of 8 absorbs JPEG loss.
        assertTrue(Screens.near(Color.RED, Screens.pixel(image, 10, 10), 8));
        assertTrue(Screens.near(Color.GRAY, Screens.pixel(image, 630, 470), 8));
        assertTrue(Screens.editorPreview(activity).pixels != null);
    }

    /** Stands in for the media provider: a picked content URI names the file in its DATA column. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can set it before registering the provider; every query answers with
         * this one path.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and order are ignored: one row with one DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes do nothing; only query and getType answer.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void albumPicksAContentUriOfARotatedPhotoAndTheEditorHoldsItUprightAtTheResolutionSize() throws Exception {
        MainActivity activity = Screens.start();
        // A gallery is installed, so the album choice asks it (ACTION_PICK) rather than the
        // document picker.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Registering a resolver for this exact intent makes the gallery visible to the activity's
        // query for ACTION_PICK handlers.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // 2000x1500 stored, EXIF orientation 6 (turn 90° clockwise to show): upright 1500x2000,
        // the red block lands top-right.
        MediaProvider.file = Screens.writeJpeg(activity, Screens.testBitmap(2000, 1500), "rotated.jpg");
        // saveAttributes rewrites the JPEG in place, so the file the provider names carries the
        // orientation tag.
        ExifInterface exif = new ExifInterface(MediaProvider.file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        Screens.tapStartChoice(activity, 1);
        ShadowActivity.IntentForResult sent = Screens.answerPicker(activity,
                Uri.parse("content://media/external/images/media/7"));
        assertEquals(Intent.ACTION_PICK, sent.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sent.intent.getData());
        assertEquals(1001, sent.requestCode);

        Bitmap shown = Screens.trimmingImage(Screens.waitForTrimming(activity));
        // Taller than wide shows the EXIF rotation was applied before trimming.
        assertTrue(shown.getHeight() > shown.getWidth());
        Screens.doneTrimming(activity);

        // The default resolution setting (1) with the 2048 texture limit caps the long side at
        // 1280 (LayoutCalculator.configureForDevice).
        assertEquals(1, ((jp.eltabex.android.filter.AppSettings) Screens.field(activity, "effectConfig")).imageResolution);
        // Upright 1500x2000 capped to a 1280 long side gives the factor 1280/2000 = 0.64, so the
        // width is 1500 x 0.64 = 960; after the turn the red block is top-right, so (950, 10) is
        // red and (10, 10) gray.
        PixelBuffer image = Screens.editorImage(activity);
        assertEquals(960, image.width);
        assertEquals(1280, image.height);
        assertTrue(Screens.near(Color.RED, Screens.pixel(image, 950, 10), 8));
        assertTrue(Screens.near(Color.GRAY, Screens.pixel(image, 10, 10), 8));
    }

    @Test
    public void backInTheTrimmingViewReturnsToTheStartPanel() throws Exception {
        MainActivity activity = Screens.start();
        File file = Screens.writeJpeg(activity, Screens.testBitmap(640, 480), "photo.jpg");
        Screens.tapStartChoice(activity, 0);
        Screens.answerPicker(activity, Uri.fromFile(file));
        Screens.waitForTrimming(activity);

        // Back discards the load: no CropView, the start panel is back, the editor buffer has no
        // pixels, and the next choice sends a fresh request.
        Screens.tapTrimming(activity, R.string.back);
        assertNull(Screens.find(activity.findViewById(R.id.mainBackView), CropView.class));
        ToolPanel panel = Screens.find(activity.findViewById(R.id.mainView), ToolPanel.class);
        assertNotNull(panel);
        assertNull(Screens.editorImage(activity).pixels);
        Screens.tapStartChoice(activity, 0);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void takeAPhotoIntoTheSaveFolderAndTrimIt() throws Exception {
        MainActivity activity = Screens.start();
        // Choice 3 is the camera; its capture intent carries an EXTRA_OUTPUT file URI inside the
        // save folder.
        activity.onToolSelected(3);
        Screens.idle();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
        assertEquals(1001, sent.requestCode);
        Uri output = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a file URI, so getPath gives the file the camera has to write.
        File shot = new File(output.getPath());
        assertEquals(SaveDirs.getSaveDir(activity), shot.getParentFile());
        assertTrue(shot.getName().endsWith(".jpg"));

        // The camera writes its shot to the output file and answers without data.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Screens.testBitmap(640, 480).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // receiveResult routes the answer to onActivityResult for the matching request; with null
        // data the app has to read the output file it chose.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        Screens.idle();
        Bitmap shown = Screens.trimmingImage(Screens.waitForTrimming(activity));
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
    }

    @Test
    public void aCancelledCameraLeavesTheStartPanel() throws Exception {
        MainActivity activity = Screens.start();
        activity.onToolSelected(3);
        Screens.idle();
        // A null answer is the cancel: no trimming view, no error dialog, and the camera can be
        // asked again.
        Screens.answerPicker(activity, null);
        assertNull(Screens.find(activity.findViewById(R.id.mainBackView), CropView.class));
        assertNotNull(Screens.find(activity.findViewById(R.id.mainView), ToolPanel.class));
        assertNull(ShadowDialog.getLatestDialog());
        activity.onToolSelected(3);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aSharedImageOpensInTheTrimmingViewAfterTheFirstLayout() throws Exception {
        // Granted before launch so the shared image loads without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = Screens.writeJpeg(RuntimeEnvironment.getApplication(), Screens.testBitmap(640, 480), "shared.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .setClassName("jp.eltabex.android.wataamecamera", MainActivity.class.getName());
        // The image is not there at once; waitForTrimming polls until the trimming view is up.
        MainActivity activity = Screens.launch(send);

        Bitmap shown = Screens.trimmingImage(Screens.waitForTrimming(activity));
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        Screens.doneTrimming(activity);
        assertEquals(640, Screens.editorImage(activity).width);
    }

    @Test
    public void storagePermissionGrantedGoesOnDeniedOffersTheAppSettings() throws Exception {
        // AppStart.launch grants nothing, so the first pick asks for storage permission with its
        // own request code.
        MainActivity activity = AppStart.launch().get();
        Screens.tapStartChoice(activity, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Only the permission request went out, no picker yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Draining that entry leaves the queue empty, which proves no picker went out yet.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A grant with the same request code resumes the pending pick; its picker is then answered
        // with null to clear it.
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Screens.answerPicker(activity, null).intent.getAction());

        // The album choice asks under a different request code, 1003, so the denial below is
        // matched to it.
        Screens.tapStartChoice(activity, 1);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        // Drops the permission-request entry so the null check after the denial sees only what the
        // denial started.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(1003, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Screens.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The denial shows a dialog whose positive button opens this app's details page in system
        // settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }

    @Test
    public void aFileThatIsNoImageShowsTheLoadErrorAndACancelledPickChangesNothing() throws Exception {
        MainActivity activity = Screens.start();
        Screens.tapStartChoice(activity, 0);
        // A cancelled pick leaves everything as it was: no dialog, no trimming view, the start
        // panel still shown.
        Screens.answerPicker(activity, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(Screens.find(activity.findViewById(R.id.mainBackView), CropView.class));
        assertNotNull(Screens.find(activity.findViewById(R.id.mainView), ToolPanel.class));

        // A text file gives the loader bytes it cannot decode.
        File text = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        Screens.tapStartChoice(activity, 0);
        Screens.answerPicker(activity, Uri.fromFile(text));
        // The error dialog arrives after the load attempt, so waitFor polls for it.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.msg_load_bitmap_unknown_error), message.getText().toString());
        assertNull(Screens.find(activity.findViewById(R.id.mainBackView), CropView.class));

        // Still usable: the next pick opens its image.
        alert.dismiss();
        File file = Screens.writeJpeg(activity, Screens.testBitmap(640, 480), "photo.jpg");
        Screens.tapStartChoice(activity, 0);
        Screens.answerPicker(activity, Uri.fromFile(file));
        assertEquals(640, Screens.trimmingImage(Screens.waitForTrimming(activity)).getWidth());
    }
}
