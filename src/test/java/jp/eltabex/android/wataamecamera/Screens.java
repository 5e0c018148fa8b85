package jp.eltabex.android.wataamecamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.crop.CropView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user's way to an image in the editor, for tests: start the app, pick a photo, "Done" in the
 * trimming view. Other apps (the picker) are answered through Robolectric's shadows.
 */
public final class Screens {
    /**
     * Static helpers only; never instantiated.
     */
    private Screens() {}

    /** A width x height picture: grey with a red block in its top-left quarter. */
    public static Bitmap testBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // The red block spans 0..width/2 by 0..height/2. For 300 x 200 that is 150 x 100, so (10,
        // 10) is red and (290, 190) grey.
        canvas.drawRect(0, 0, width / 2f, height / 2f, paint);
        return bitmap;
    }

    /** Writes the bitmap as a JPEG (quality 95) into the app's cache folder. */
    public static File writeJpeg(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps JPEG error small enough for near()'s per-channel tolerance of 8.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Starts the app with the storage permission granted. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so start-up finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return AppStart.launch().get();
    }

    /** Starts the app from another intent (e.g. a share) as AppStart.launch does: setup, first focus. */
    public static MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Focus comes after setup, as on a device, and the looper is idled so work posted on focus
        // has run before returning.
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /** The start panel's choice: 0 photo, 1 album, 2 session. */
    public static void tapStartChoice(MainActivity activity, int choice) {
        ToolPanel panel = find(activity.findViewById(R.id.mainView), ToolPanel.class);
        panel.buttons.get(choice).performClick();
        idle();
    }

    /** Answers the picker the app started last with a picked URI (or a cancel when uri is null). */
    public static ShadowActivity.IntentForResult answerPicker(MainActivity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the oldest pending request. It is null if the app started none, and the next line
        // then throws.
        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        if (uri == null) {
            shadow.receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadow.receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        idle();
        return sent;
    }

    /** The trimming view once it shows its image and the progress has gone (waits up to 20 s). */
    public static CropView waitForTrimming(MainActivity activity) {
        waitFor(() -> {
            CropView crop = find(activity.findViewById(R.id.mainBackView), CropView.class);
            // All three must hold: the view is attached, its image is extracted, and the load's
            // progress has closed.
            return crop != null && trimmingImage(crop) != null && field(activity, "progressDialog") == null;
        });
        // Looked up again after the wait, because the view may not exist when the wait begins.
        return find(activity.findViewById(R.id.mainBackView), CropView.class);
    }

    /** The image the trimming view shows. */
    public static Bitmap trimmingImage(CropView crop) {
        return BitmapUtils.extractBitmap(find(crop, jp.eltabex.android.layout.DrawGuardView.class));
    }

    /** Taps the trimming view's header button with that text ("Done" or "Back"). */
    public static void tapTrimming(MainActivity activity, int stringId) {
        CropView crop = find(activity.findViewById(R.id.mainBackView), CropView.class);
        findText(crop, activity.getString(stringId)).performClick();
        idle();
    }

    /**
     * "Done" in the trimming view; waits until the load has ended (up to 20 s): the progress is
     * gone and, when it worked, the editor has opened its first mode (filter, activeMode 4).
     */
    public static void doneTrimming(MainActivity activity) {
        tapTrimming(activity, R.string.done);
        // onPageClick sets busyFlags 3 at once; the first render (or a failure) clears them.
        waitFor(() -> field(activity, "progressDialog") == null && (Integer) field(activity, "busyFlags") == 0);
    }

    /**
     * Start, grant storage, photo choice, answer the picker with a file URI of a JPEG written from
     * the bitmap, "Done": returns once the editor holds the image (fails otherwise).
     */
    public static MainActivity startWithImage(Bitmap bitmap) throws IOException {
        MainActivity activity = start();
        File file = writeJpeg(activity, bitmap, "picked.jpg");
        tapStartChoice(activity, 0);
        answerPicker(activity, Uri.fromFile(file));
        waitForTrimming(activity);
        doneTrimming(activity);
        // Fails here rather than in a later test step, with a clearer message.
        if (editorImage(activity).pixels == null) throw new AssertionError("the editor holds no image");
        return activity;
    }

    /** The editor's canvas (the GL view, MainActivity.camera). */
    public static PieceView canvas(MainActivity activity) {
        return (PieceView) field(activity, "camera");
    }

    /**
     * The full-size image the editor works from (the cache file loadBitmap writes, RGBA bytes):
     * its long side is the resolution setting's maxSize, or the photo's own when smaller.
     */
    public static PixelBuffer editorImage(MainActivity activity) {
        // Reads the cache file on every call, so it reflects what is on disk now, not a kept copy.
        return BitmapUtils.loadCacheData(activity, EffectTables.getSaveDirName(0));
    }

    /** The editor's working (preview-size) image: the canvas's page 0, RGBA bytes. */
    public static PixelBuffer editorPreview(MainActivity activity) {
        return canvas(activity).getPage(0).frame;
    }

    /** The pixel at (x, y) of an RGBA buffer, as an ARGB colour int. */
    public static int pixel(PixelBuffer buffer, int x, int y) {
        // Four bytes per pixel, row by row. For width 300, (10, 10) gives (10 * 300 + 10) * 4 =
        // 12040.
        int i = (y * buffer.width + x) * 4;
        byte[] p = buffer.pixels;
        // Java bytes are signed, so & 0xFF turns, for example, -56 back into 200. The byte order
        // is R, G, B, A.
        return Color.argb(p[i + 3] & 0xFF, p[i] & 0xFF, p[i + 1] & 0xFF, p[i + 2] & 0xFF);
    }

    /** Whether two colours match within a tolerance per channel (JPEG round trips shift a few levels). */
    public static boolean near(int expected, int actual, int tolerance) {
        // Alpha is not compared; only the three colour channels are.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }

    /** Runs the main looper and background tasks until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of 20000 ms, so a condition that never holds fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before every check, so work already posted is seen, and it returns as soon as
            // the condition holds.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The sleep lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Advances the paused main looper's clock by 100 ms, so delayed posts become due and
            // run on the next idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A field of the object (or its superclasses), read by reflection. */
    public static Object field(Object object, String name) {
        // Starts at the runtime class, so a field in a subclass wins over one of the same name
        // higher up.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                // Needed because the fields read are private.
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only after the walk has passed Object without a match.
        throw new AssertionError("no field " + name);
    }

    /**
     * Runs only tasks already due; it does not move the looper's clock forward.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T find(View view, Class<T> type) {
        return MainActivityStartTest.find(view, type);
    }

    public static TextView findText(View view, String text) {
        // contentEquals compares with any CharSequence getText returns. The search is depth-first
        // in child order, so the first match wins, and it returns null if nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
