/*
 * Launches MainActivity and checks three start-up effects: the start ToolPanel holds three
 * buttons, the settings stored under EffectTables.getFileDirName(0) carry version code 12, and an
 * AdView sits inside adLinearLayout. The static find helper is the view-tree search the other
 * tests reuse.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.ToolPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startShowsTheStartPanelSavesTheVersionAndSetsUpTheBanner() {
        MainActivity activity = AppStart.launch().get();

        ToolPanel panel = find(activity.findViewById(R.id.mainView), ToolPanel.class);
        assertEquals(3, panel.buttons.size());
        assertEquals(View.VISIBLE, panel.buttons.get(0).getVisibility());
        assertEquals(View.VISIBLE, panel.buttons.get(1).getVisibility());
        // No session has been saved yet, so its choice keeps its place but is hidden.
        assertEquals(View.INVISIBLE, panel.buttons.get(2).getVisibility());

        AppSettings settings = new AppSettings();
        // load returns whether the settings could be read, so true shows start-up wrote them.
        assertTrue(settings.load(activity, EffectTables.getFileDirName(0)));
        assertEquals(12, settings.versionCode);

        assertTrue(find(activity.findViewById(R.id.adLinearLayout), AdView.class) != null);
    }

    /**
     * Depth-first in pre-order: the view itself wins if it matches, then children in index order,
     * so a match deep in an earlier child beats a later sibling; null when nothing matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
