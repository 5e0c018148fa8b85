/*
 * Holds a row of equally wide, centered text labels rebuilt from a string array and reports which
 * label was tapped by its position. Each label's tag is its index, so onClick passes that index to
 * clickListener. Callers in the same package set clickListener directly.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.eltabex.android.Dimens;

public final class ChoiceRow extends LinearLayout
        implements View.OnClickListener
{

    public interface ItemClickListener{
        void onItemClick(final int itemIndex);
    }


    /**
     * Package-private so the owning view in this package can set it without a setter; null drops
     * taps.
     */
    ItemClickListener clickListener = null;
    /**
     * Kept in the same order as the child views, so entry i is the label whose tag is i.
     */
    final ArrayList<TextView> labels = new ArrayList<>();


    public ChoiceRow(Context context)
    {
        super(context);

        return;
    }

    // MARK: Accessors

    public final void setLabels(String[] labels, int labelWidth, int labelHeight)
    {
        TextView		newLabel;
        int[]		dimensions;
        int			i;
        Context context;

        // update dimensions
        dimensions = new int[labels.length];

        // Every label gets the same width, labelWidth.
        for (i = 0; i < labels.length; i++)
            dimensions[i] = labelWidth;

        // update labels
        context = this.getContext();

        // create labels
        this.removeAllViews();
        this.labels.clear();

        for (i = 0; i < labels.length; i++)
        {
            newLabel = new TextView(context);
            newLabel.setTag(i);
            newLabel.setText(labels[i]);
            Dimens.getLabelTextSize();
            // The result of Dimens.getLabelTextSize() is ignored; the size is always 14 sp.
            newLabel.setTextSize(14.0f);
            newLabel.setGravity(Gravity.CENTER);

            LayoutHelper.setClickListenerSilent(newLabel, this);

            newLabel.setLayoutParams(
                    LayoutHelper.linearParams(0, 0, dimensions[i], labelHeight));

            LayoutHelper.addViewSafely(this, newLabel);

            this.labels.add(newLabel);
        }


        return;
    }


    // MARK: Callbacks


    @Override
    public final void onClick(View view)
    {
        // A disabled row ignores taps on all its labels.
        if (!this.isEnabled())
            return;

        if (this.clickListener != null)
            this.clickListener.onItemClick((int) view.getTag());

        return;
    }


}
