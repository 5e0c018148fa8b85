/*
 * Robolectric tests of CropView: its two header labels report their pages to the listener, and
 * choosing the custom page applies the custom aspect to the crop overlay.
 */
package jp.eltabex.android.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {
    /**
     * Searches depth-first from v for the first TextView whose text equals text, and returns null
     * when there is none.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void headerButtonsReportTheirPage() {
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        final List<Integer> pages = new ArrayList<>();
        // The listener receives page numbers, and this lambda records them in order.
        view.listener = pages::add;
        view.setLeftLabel("back");
        view.setRightLabel("done");

        findText(view, "done").performClick();
        findText(view, "back").performClick();
        // Runs the pending main-looper work, so clicks delivered as messages reach the listener
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // The right label reports page 1 and the left label page 2, in click order.
        assertEquals(List.of(1, 2), pages);
    }

    @Test
    public void customAspectWiderThanTallGivesAWideBox() {
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.layoutViews(600, 900);
        view.setImage(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.setCustomAspect(new Point(300, 200));
        view.setPageTexts(new String[]{"full", "fit", "custom"});

        ((View) findText(view, "custom").getParent()).performClick();

        // A custom aspect of 300 wide by 200 tall gives 300/200 = 1.5, within a tolerance of 0.01.
        assertEquals(1.5f, view.cropOverlay.ratioX, 0.01f);
    }
}
