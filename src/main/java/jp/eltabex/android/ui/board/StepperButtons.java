/*
 * Two square ShapeView buttons tagged 1 and 3 that report presses to a RepeatListener. The tag-1
 * button reports a click as state 10000. The tag-3 button reports touch-down as 0 and any action
 * other than down or move as 1. Reports are sent only when a listener is set and the button is
 * using its state colors. The enabled state is read from the tag-3 button alone. The constructor
 * only creates the buttons; layoutButtons hands them to LayoutHelper for placement.
 */
package jp.eltabex.android.ui.board;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.ShapeView;

@SuppressWarnings("ALL")
public final class StepperButtons extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    public interface RepeatListener {
        void onRepeat(int tag, int state);
    }

    /**
     * While null, every press is dropped.
     */
    public RepeatListener listener = null;

    private ShapeView upButton = null;
    private ShapeView downButton = null;
    /**
     * Set on touch-down of the down button and cleared when that touch ends, so a touch still in
     * progress when the view is disabled still reports state 1.
     */
    private boolean pressed = false;

    public StepperButtons(Context context) {
        super(context);
        final int size = (int) (0.95f * Dimens.getButtonSize());

        this.upButton = new ShapeView(this.getContext());
        this.upButton.setTag(1);
        // The up button reacts to clicks, while the down button below reacts to raw touches.
        LayoutHelper.setClickListenerSilent(this.upButton, this);
        this.upButton.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        this.upButton.setState(new StrokeSettings(1, 40, 0.8f, Color.WHITE, Color.WHITE, Dimens.getStrokeSmall(), 0, 0.5f, 0, 2));
        this.upButton.setBackground(LayoutHelper.createShapeDrawable(Color.WHITE));
        this.upButton.invalidate();

        this.downButton = new ShapeView(this.getContext());
        this.downButton.setTag(3);
        this.downButton.setOnTouchListener(this);
        this.downButton.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        this.downButton.setState(new StrokeSettings(1, 6, 0.8f, Color.WHITE, Color.WHITE, Dimens.getStrokeSmall(), 0, 0.5f, 0, 0));
        this.downButton.setBackground(LayoutHelper.createShapeDrawable(Color.WHITE));
        this.downButton.invalidate();
    }

    private void notifyListener(View view, int state) {
        if (this.listener != null && view instanceof ShapeView) {
            if (((ShapeView) view).isUsingStateColors()) {
                // The tag is read back as the Integer set in the constructor, 1 or 3.
                this.listener.onRepeat((int) view.getTag(), state);
            }
        }
    }

    public final void applyColors(int bgColor1, int bgColor2) {
        for (ShapeView button : new ShapeView[]{this.upButton, this.downButton}) {
            // The tag-1 button gets both colors, the other gets bgColor1 twice, and both
            // backgrounds use bgColor2.
            if ((int) button.getTag() == 1) {
                button.setColors(bgColor1, bgColor2);
            } else {
                button.setColors(bgColor1, bgColor1);
            }
            button.setBackground(LayoutHelper.createShapeDrawable(bgColor2));
        }
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public final void layoutButtons(int width, int totalWidth, int scaleSpan, int scaleY) {
        // The spacer takes what is left after both scaleY margins, totalWidth and scaleSpan; with
        // width 300, scaleY 40, totalWidth 100 and scaleSpan 20 it is 100.
        final int spacerWidth = width - scaleY * 2 - totalWidth - scaleSpan;
        View[] arr = {this.upButton, LayoutHelper.createSpacer(this, spacerWidth, scaleY), this.downButton};
        final int totalW = LayoutHelper.sumWidths(arr, totalWidth, scaleSpan);

        // On overflow the up button is left out. The spacer shrinks by a third of the overflow
        // measured against this view's current width, and it never goes below 0.
        if (totalW > width) {
            int adj = spacerWidth - Math.round((float) (totalW - LayoutHelper.getViewWidth(this)) / 3.0f);
            if (adj < 0) adj = 0;
            View[] sliced = new View[2];
            sliced[0] = LayoutHelper.createSpacer(this, adj, scaleY);
            sliced[1] = this.downButton;
            arr = sliced;
        }

        LayoutHelper.layoutViewsEvenly(this, arr, width, totalWidth, scaleSpan, scaleY);
    }

    public final void setActive(boolean active) {
        LayoutHelper.setEnabledState(this, active);
        for (ShapeView button : new ShapeView[]{this.upButton, this.downButton}) {
            LayoutHelper.setEnabledState(button, active);
            button.invalidate();
        }
    }

    @Override
    public final boolean isEnabled() {
        // Reflects only the down button, which setActive keeps in step with the up button.
        return this.downButton.isEnabled();
    }

    @Override
    public final void onClick(View v) {
        if (!this.isEnabled()) {
            return;
        }
        this.notifyListener(v, 10000);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // When disabled, a touch still marked as pressed gets a release report before the event is
        // declined.
        if (!this.isEnabled()) {
            if (this.pressed) {
                this.notifyListener(v, 1);
            }
            return false;
        }
        if (v == this.downButton) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.pressed = true;
                    this.notifyListener(v, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // Covers up, cancel and any other non-down, non-move action as a release.
                default:
                    this.notifyListener(v, 1);
                    this.pressed = false;
                    break;
            }
        }
        // Enabled touches are consumed, so the down button keeps receiving the gesture through to
        // its release.
        return true;
    }
}
