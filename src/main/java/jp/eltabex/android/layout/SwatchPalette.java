/*
 * Manages swatch items with matching labels, painting the touched one in a press color while a
 * finger is down and reporting taps as the tapped view's Integer tag. Only one view is tracked at
 * a time: once a touch-down claims pressedView, touches on other views are swallowed until that
 * touch ends. items and labels are indexed in parallel by each touched view's tag. setSwatchColor
 * repaints everything and needs titleView and both lists filled first.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class SwatchPalette extends FrameLayout
        implements View.OnClickListener, View.OnTouchListener
{

    public interface SwatchListener{
        void onColorSelected(final int colorIndex);
    }

    public SwatchListener listener = null;
    /**
     * The color shown when nothing is pressed; setSwatchColor resets it to black.
     */
    public int selectedColor = 0xffffffff;
    /**
     * The color shown on the pressed item and label.
     */
    private int defaultColor = 0xff000000;
    /**
     * Set on touch-down and cleared on release or cancel; null means no touch is in progress.
     */
    private View pressedView = null;
    public TextView titleView = null;
    public final ArrayList<CaptionedLayout> items = new ArrayList<CaptionedLayout>();
    public final ArrayList<TextView> labels = new ArrayList<TextView>();


    public SwatchPalette(Context context)
    {
        super(context);

        LayoutHelper.setClickListenerSilent(this, this);

        return;
    }

    // MARK: Accessors


    public final void setSwatchColor(int color)
    {
        // Stores the given color as the pressed color and resets the released color to black, then
        // repaints the title and every item and label. labels needs at least as many entries as
        // items, and titleView must be set.
        this.defaultColor = color;
        this.selectedColor = Color.BLACK;

        this.titleView.setTextColor(this.selectedColor);

        for (int i = 0; i < this.items.size(); i++)
        {
            this.items.get(i).setLabelColor(this.selectedColor);
            this.labels.get(i).setTextColor(this.selectedColor);
            this.labels.get(i).setBackground(LayoutHelper.createStrokeDrawable(this.selectedColor));
        }
    }


    // MARK: Callbacks


    @Override
    public final void onClick(View view)
    {
        // Disabled views are ignored, and taps on the palette background produce nothing.
        if (!view.isEnabled())
            return;

        if (view == this)
        {
            return;
        }
        else
        {
            if (this.listener != null)
                this.listener.onColorSelected((Integer) view.getTag());
        }

        return;
    }

    @Override
    public final boolean onTouch(View touchView, MotionEvent event)
    {
        TextView		label;
        CaptionedLayout	item;
        int				index;

        // 別のビューが押されている間は無視する
        if (pressedView != null && pressedView != touchView)
        {
            return true;
        }


        // Returning true consumes the event, so forwarding it first lets the touched view still
        // run its click handling.
        touchView.onTouchEvent(event);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                this.pressedView = touchView;

                // pressedView is set before the range check, so even a tag outside labels blocks
                // other views until release.
                index = (int) touchView.getTag();
                if (index >= this.labels.size())
                    return true;

                label = this.labels.get(index);
                label.setTextColor(this.defaultColor);
                label.setBackground(LayoutHelper.createStrokeDrawable(this.defaultColor));

                // items must have an entry at every index labels has.
                item = this.items.get(index);
                item.setLabelColor(this.defaultColor);
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            default:
                // pressedView is cleared before the range check, so any release or cancel frees
                // the lock.
                this.pressedView = null;

                index = (int) touchView.getTag();
                if (index >= this.labels.size())
                    return true;

                label = this.labels.get(index);
                label.setTextColor(this.selectedColor);
                label.setBackground(LayoutHelper.createStrokeDrawable(this.selectedColor));

                item = this.items.get(index);
                item.setLabelColor(this.selectedColor);

                break;
        }

        return true;
    }

}
