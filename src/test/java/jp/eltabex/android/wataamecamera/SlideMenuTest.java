/*
 * Drives the slide-out menu and its settings view under Robolectric. tagged finds views by tag
 * with a depth-first search, and idle moves the main looper two seconds ahead so that delayed
 * posts run. openSettings opens the menu by calling onRepeat directly, then taps the settings
 * item. The tests then check three things: that choices reach the settings file and survive a new
 * start, that the troubleshooting page and the photo reset work, and that a resolution chosen in
 * the editor sizes the next picked photo.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.OverlayView;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.SettingsView;
import jp.eltabex.android.filter.ToolMenuView;

import com.google.android.gms.ads.InterstitialAd;

import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.ui.board.StepperButtons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {
    @Test
    public void theSettingsChosenInTheMenuAreSavedOnCloseAndReadBackOnANewStart() {
        MainActivity activity = AppStart.launch().get();
        View main = activity.findViewById(R.id.mainBackView);
        SettingsView settings = openSettings(activity);
        // Low resolution (row 8) and the tool colour at hue index 8 (240 degrees, blue).
        tagged(settings, 8).performClick();
        // The colour list is driven through its callback directly, with no view passed.
        settings.onSelectionChanged(null, 8, true);
        // "Done" shows the second interstitial, which the stand-in closes at once and the app
        // loads again.
        tagged(settings, 1).performClick();
        assertTrue(((InterstitialAd) Screens.field(activity, "interstitialAd2")).isLoading());
        idle();
        assertNull(MainActivityStartTest.find(main, SettingsView.class));
        int primary = Dimens.getPrimaryTheme().primary;
        // Hue 240 comes out as a strong blue: blue is above 250 while red and green stay below
        // 140.
        assertTrue(Color.blue(primary) > 250 && Color.red(primary) < 140 && Color.green(primary) < 140);

        // Back closes the menu. After that, the settings file under getFileDirName(0) holds row 8
        // as imageResolution 0 and the hue as toolColorItem 8.
        BackKeyTest.back(activity);
        assertNull(MainActivityStartTest.find(main, ToolMenuView.class));
        AppSettings saved = new AppSettings();
        assertTrue(saved.load(activity, EffectTables.getFileDirName(0)));
        assertEquals(0, saved.imageResolution);
        assertEquals(8, saved.toolColorItem);

        // A new start reads them back (and saves them again with its version).
        AppStart.launch();
        AppSettings again = new AppSettings();
        assertTrue(again.load(activity, EffectTables.getFileDirName(0)));
        assertEquals(0, again.imageResolution);
        assertEquals(8, again.toolColorItem);
    }

    @Test
    public void troubleshootingShowsItsPageAndResetPhotoDeletesTheWorkingFilesAfterConfirming() throws Exception {
        MainActivity activity = AppStart.launch().get();
        SettingsView settings = openSettings(activity);
        // Tag 6 opens the troubleshooting page over the settings, and its right label closes it
        // again.
        tagged(settings, 6).performClick();
        idle();
        OverlayView page = MainActivityStartTest.find(settings, OverlayView.class);
        assertEquals(activity.getString(R.string.app_setting_msg_troubleshooting), page.messageView.getText().toString());
        page.rightLabel.performClick();
        idle();
        assertNull(MainActivityStartTest.find(settings, OverlayView.class));

        // An empty file under getFileDirName(1) makes the reset's deletion visible; the file must
        // survive until the dialog is confirmed.
        File working = new File(activity.getFilesDir(), EffectTables.getFileDirName(1));
        assertTrue(working.createNewFile());
        tagged(settings, 5).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(working.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(working.exists());
        assertEquals(activity.getString(R.string.msg_reset_photo_3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inTheEditorsMenuTheResolutionSizesTheNextImageAndBackToTopReturnsToTheStartPanel() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(2000, 1500));
        // The default resolution scales the 2000 x 1500 photo to a long side of 1280, a factor of
        // 0.64, so the image is 960 high.
        assertEquals(1280, Screens.editorImage(activity).width);
        View main = activity.findViewById(R.id.mainBackView);
        // The stepper's tag 1 button opens the menu, the same path openSettings takes through
        // onRepeat.
        tagged(Screens.find(activity.findViewById(R.id.mainView), StepperButtons.class), 1).performClick();
        idle();
        ToolMenuView menu = Screens.find(main, ToolMenuView.class);
        tagged(menu, 4).performClick();
        idle();
        // Row 8 picks the low resolution and tag 1 is Done. The SettingsView is looked up again
        // for each tap.
        tagged(Screens.find(main, SettingsView.class), 8).performClick();
        tagged(Screens.find(main, SettingsView.class), 1).performClick();
        idle();

        // Back to top, confirmed: the menu and the editor slide away and the start panel shows.
        tagged(menu, 5).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Screens.find(main, ToolMenuView.class));
        assertEquals(0f, activity.findViewById(R.id.mainView).getTranslationX(), 0f);
        assertNotNull(Screens.find(activity.findViewById(R.id.mainView), ToolPanel.class));

        Screens.tapStartChoice(activity, 0);
        Screens.answerPicker(activity, Uri.fromFile(Screens.writeJpeg(activity, Screens.testBitmap(2000, 1500), "next.jpg")));
        Screens.waitForTrimming(activity);
        Screens.doneTrimming(activity);
        // The low setting gives a long side of 960: scaling 2000 x 1500 by 0.48 gives 960 x 720,
        // which keeps 4:3.
        assertEquals(960, Screens.editorImage(activity).width);
        assertEquals(720, Screens.editorImage(activity).height);
    }

    /** The menu button (the stepper's up button, tag 1) and the menu's settings item (4). */
    static SettingsView openSettings(MainActivity activity) {
        // Calls the stepper's repeat handler directly instead of tapping the up button.
        activity.onRepeat(1, 10000);
        idle();
        View main = activity.findViewById(R.id.mainBackView);
        tagged(MainActivityStartTest.find(main, ToolMenuView.class), 4).performClick();
        idle();
        return MainActivityStartTest.find(main, SettingsView.class);
    }

    /**
     * Pre-order depth-first search that returns the first view whose tag equals the boxed int, or
     * null if none does. A tag of another type, such as the String "1", never matches.
     */
    static View tagged(View view, int tag) {
        if (Integer.valueOf(tag).equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Unlike Screens.idle, which runs only what is due now, this moves the main looper's clock two
     * seconds ahead and runs whatever falls due on the way.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
