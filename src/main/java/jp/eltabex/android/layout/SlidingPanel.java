/*
 * Pairs a SeekSlider with a small tappable indicator shape at its right end and turns slider and
 * tap events into SlidingPanelListener calls. A drag start gives onDismiss, progress gives
 * onValueChanged, a drag end gives onRelease with the slider's progress, and an indicator tap
 * gives onConfirm. The indicator is disabled while a drag runs. layoutSlider must be called with
 * the panel's size to size the track, thumb, labels and indicator.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.StrokeSettings;

public final class SlidingPanel extends FrameLayout
        implements View.OnClickListener, SeekSlider.SeekSliderListener
{

    public interface SlidingPanelListener {
        void onConfirm(SlidingPanel panel);
        void onRelease(SlidingPanel panel, final int value);
        void onDismiss(SlidingPanel panel);
        void onValueChanged(SlidingPanel panel, final int value);
    }

    public SlidingPanelListener listener = null;
    public SeekSlider slider = null;
    public ShapeView indicator = null;
    /**
     * callbacksEnabled stops listener calls during a programmatic setValue, from the setValue call
     * until the slider reports onChanged.
     */
    private boolean callbacksEnabled = true;

    public SlidingPanel(Context context) {
        super(context);

        int		indicatorSide;
        SeekSlider   slider;
        StrokeSettings   strokeSettings;
        ShapeView  indicator;

        // The small touch-target size is used as the side of the square indicator.
        indicatorSide = Dimens.getTouchTargetSmall();

        // NOTE: any action for itself is not required

        // slider
        slider = new SeekSlider(context);
        // Defaults to a 0–100 range with progress 0, set without animation.
        slider.maxProgress = 100; //default value
        slider.setProgress(0, false);
        slider.listener = this;

        this.slider = slider;
        // These params are placeholders; layoutSlider sets the slider's real bounds.
        this.slider.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LayoutHelper.addViewSafely(this, this.slider);

        // indicator
        strokeSettings = new StrokeSettings(1, 18,
                0.75f, 0xffffffff, 0xffffffff,  Dimens.getStrokeSmall(),
                0, 0, 0, 2);

        indicator = new ShapeView(context);
        LayoutHelper.setClickListenerSilent(indicator, this);
        indicator.setState(strokeSettings);

        this.indicator = indicator;
        this.indicator.setLayoutParams(new FrameLayout.LayoutParams(indicatorSide, indicatorSide));
        LayoutHelper.addViewSafely(this, this.indicator);
        this.indicator.invalidate();

        return;
    }

    @Override
    public void onDragStart() {
        // The indicator is disabled for the length of the drag and enabled again in onDragEnd.
        LayoutHelper.setEnabledState(indicator, false);

        if (listener != null && callbacksEnabled)
            listener.onDismiss(this);
    }


    public final void setMaxValue(int maxValue)
    {
        this.slider.maxProgress = maxValue;

        return;
    }

    public final void setValue(int value, boolean animate)
    {
        // シークバーの設定
        this.callbacksEnabled = false;
        this.slider.setProgress(value, animate);
    }

    public final void layoutSlider(int width, int height)
    {
        int indicatorSide, sliderLength;

        // For example, width 300 with a touch target of 48 gives a 252-wide slider and a 48 square
        // indicator at x = 252.
        indicatorSide = Dimens.getTouchTargetSmall();

        // Only INVISIBLE frees the indicator's space; a GONE indicator still keeps its width
        // reserved.
        if (this.indicator.getVisibility() == View.INVISIBLE)
            indicatorSide = 0;

        // slider
        sliderLength = width - indicatorSide;

        LayoutHelper.setBounds(slider, 0, 0, sliderLength, height);
        this.slider.track.setLayoutParams(
                new FrameLayout.LayoutParams(sliderLength, height));
        this.slider.trackWidth = sliderLength;
        this.slider.thumb.setLayoutParams(
                new FrameLayout.LayoutParams(height, height));
        this.slider.thumbWidth = height;

        // The thumb is a square as tall as the panel, and touchOffset is half of it, for example
        // 20 for height 40.
        this.slider.touchOffset = Math.round((float) height * 0.5f);
        this.slider.startLabel.setLayoutParams(
                new FrameLayout.LayoutParams(sliderLength, height));
        // The end label is a quarter thumb narrower than the track, for example 252 - 10 = 242 for
        // height 40, so end-aligned subtitle text stops short of the track's right edge.
        this.slider.endLabel.setLayoutParams(
                new FrameLayout.LayoutParams(sliderLength - (int) ((float) this.slider.thumbWidth * 0.25f), height));

        this.slider.startLabel.setGravity(Gravity.CENTER);
        this.slider.endLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        LayoutHelper.addViewSafely(this, this.slider);

        // indicator
        LayoutHelper.setBounds(this.indicator, sliderLength, 0, indicatorSide, indicatorSide);
        LayoutHelper.addViewSafely(this, this.indicator);

        return;
    }

    public final void setTitle(String title)
    {
        this.slider.startLabel.setText(title);

        return;
    }

    public final void setSubtitle(String subtitle)
    {
        this.slider.endLabel.setText(subtitle);

        return;
    }

    public final void applyColorScheme(ColorScheme colorScheme)
    {
        // The scheme is kept on the slider, and both the slider accent and the indicator's two
        // colors take its primary color.
        this.slider.theme = colorScheme;
        this.slider.setAccentColor(this.slider.theme.primary);
        this.indicator.setColors(colorScheme.primary, colorScheme.primary);

        return;
    }

    public final void setGradientColors(int[] gradientColors)
    {
        // Invalidating the track and thumb makes them redraw with the new gradient.
        this.slider.gradientColors = gradientColors;
        this.slider.track.invalidate();
        this.slider.thumb.invalidate();

        return;
    }


    // MARK: Callbacks


    @Override
    public final void onDragEnd(SeekSlider slider)
    {
        LayoutHelper.setEnabledState(this.indicator, true);

        // Despite its name, onDragEnd reports the current value through onRelease.
        if (this.listener != null && this.callbacksEnabled)
            this.listener.onRelease(this, slider.progress);

        return;
    }

    @Override
    public final void onChanged()
    {
        // This is the only place callbacks are turned back on after setValue.
        this.callbacksEnabled = true;

        return;
    }

    @Override
    public final void onProgressChanged(int value)
    {
        if (this.listener != null && this.callbacksEnabled)
            this.listener.onValueChanged(this, value);

        return;
    }

    @Override
    public final void onClick(View view)
    {
        // Only the indicator registers this listener; the identity check still limits onConfirm to
        // it.
        if (this.indicator == view
                && this.listener != null && this.callbacksEnabled)
            this.listener.onConfirm(this);

        return;
    }

}
