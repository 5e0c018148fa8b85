/*
 * Wraps a ChoiceRow of tab labels in a DelayedScrollView and keeps one label highlighted as the
 * selected tab. A tap on a label arrives through onItemClick, which highlights the label, scrolls
 * it into view and then tells listener3. Unselected labels get primary text on a clear background,
 * and the selected one gets highlight text on accent, all from colorScheme.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class TabScrollView extends DelayedScrollView
        implements ChoiceRow.ItemClickListener
{
    public interface TabSelectionListener{
        void onTabSelected(int index);
    }

    public interface TabListener{
    }

    private TabListener tabListener = null;


    public TabSelectionListener listener3 = null;
    /**
     * Starts at 0, but no label is highlighted until selectTab or applyColorScheme runs; -1 means
     * no tab is selected.
     */
    public int selectedIndex = 0;
    public ChoiceRow tabRow = null;
    private ColorScheme colorScheme = new ColorScheme();

    public TabScrollView(Context context)
    {
        super(context, (byte)0);

        // tabRow
        this.tabRow = new ChoiceRow(context);
        // The row reports label taps here, and onItemClick turns them into selection.
        this.tabRow.clickListener = this;
        this.tabRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutHelper.addViewSafely(this, this.tabRow);

        return;
    }


    // MARK: Callbacks


    @Override
    public final void onItemClick(int itemIndex)
    {
        // Selection and scrolling finish before the listener runs, so it already sees the new
        // selectedIndex.
        this.selectTab(itemIndex, true);

        if (this.listener3 != null)
            this.listener3.onTabSelected(itemIndex);

        return;
    }


    // MARK: Accessors


    public final void selectTab(int tabIndex, boolean scroll)
    {
        ArrayList		labels;
        TextView		label;

        labels = this.tabRow.labels;

        // Clears the old highlight first. If tabIndex is out of range, selectedIndex ends at -1
        // when a valid tab was selected before, and otherwise keeps its old value.
        if (this.selectedIndex >= 0 && this.selectedIndex < labels.size())
        {
            label = (TextView)labels.get(this.selectedIndex);
            label.setTextColor(this.colorScheme.primary);
            label.setBackgroundColor(0);

            this.selectedIndex = -1;
        }

        if (tabIndex >= 0 && tabIndex < labels.size())
        {
            label = (TextView)labels.get(tabIndex);
            label.setTextColor(this.colorScheme.highlight);
            label.setBackgroundColor(this.colorScheme.accent);

            this.selectedIndex = tabIndex;

            // scroll is passed through to LayoutHelper.scrollToView unchanged.
            LayoutHelper.scrollToView(this, this.tabRow, label, scroll);
        }
    }

    public final void applyColorScheme(ColorScheme colorScheme)
    {
        TextView		label;
        ArrayList		labels;

        // Repaints every label in the primary colors, then restores the highlight on
        // selectedIndex. Labels rebuilt by ChoiceRow.setLabels carry no scheme colors until this
        // method or selectTab runs.
        this.colorScheme = colorScheme;

        // ChoiceRow
        labels = this.tabRow.labels;
        int count = labels.size();
        for (int i = 0; i < count; i++)
        {
            label = (TextView)labels.get(i);
            label.setTextColor(this.colorScheme.primary);
            label.setBackgroundColor(0);
        }

        labels = this.tabRow.labels;
        label = null;
        if (this.selectedIndex >= 0 && this.selectedIndex < labels.size())
            label = (TextView)labels.get(this.selectedIndex);

        if (label != null)
        {
            label.setTextColor(this.colorScheme.highlight);
            label.setBackgroundColor(this.colorScheme.accent);
        }

        return;
    }
}
