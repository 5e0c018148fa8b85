/*
 * Builds a settings screen entirely in code: a header with a title and a Done button over a
 * scrolling list of three resolution rows with swatches, a 24-colour selector, a reset row and a
 * troubleshooting row. Taps pass first through onTouch, which highlights one pressed view at a
 * time, then through onClick, which switches on each view's integer tag, writes into the shared
 * AppSettings object and finally notifies the OnOptionSelectedListener. The troubleshooting row
 * adds an OverlayView that slides in, and the overlay's tag-1 callback slides it out again.
 * applyWidth positions the Done button and the swatches from the width it is given.
 */
package jp.eltabex.android.filter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.a.b;
import jp.eltabex.android.crop.OverlayView;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.layout.ClickableFrame;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.ScrollSelector;
import jp.eltabex.android.layout.ShapeView;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.wataamecamera.R;

/**
 * Acts as its own click, touch, overlay and selector listener, so the rows, the Done button, the
 * troubleshooting overlay and the colour selector all report back into this one object.
 */
public final class SettingsView extends FrameLayout implements View.OnClickListener, View.OnTouchListener, OverlayView.SelectionListener, ScrollSelector.SelectionListener
{
    // Callback
    OnOptionSelectedListener listener = null;
    // Views
    private LinearLayout  contentLayout = null;
    /**
     * Title and Done share this FrameLayout, so both start at the left edge until applyWidth moves
     * Done to the right.
     */
    private FrameLayout   header = null;
    /**
     * Kept so that applyWidth can move it to the right edge by its left margin.
     */
    private TextView      doneButton = null;
    /**
     * Lets the settings list scroll below the fixed header and divider.
     */
    private ScrollView    scrollView = null;
    private LinearLayout  settingsList = null;
    // Swatch collections
    private final ArrayList<ShapeView> swatches = new ArrayList<ShapeView>();
    private final ShapeView swatchOne = null;
    private final ShapeView swatchTwo = null;
    // Sub-screen
    public OverlayView  troubleshootingView = null;
    // State
    private View           pressedView = null;
    /**
     * Read and written by onClick, onSelectionChanged and syncColorWheel, none of which checks it
     * for null, so it has to be assigned before any of them runs.
     */
    AppSettings       state = null;
    /**
     * Shows 24 generated colours plus black, and mirrors each selection into state.toolColorItem.
     */
    private ScrollSelector colorWheel  = null;

    public SettingsView(Context context) {
        super(context);
        buildLayout(context);
    }

    // ── Static helpers ───────────────────────────────────────────────────────

    private static TextView createLabel(Context context, String text, int height) {
        // Section heading with grey, bottom-aligned text in a full-width view. Callers pass 1.5
        // row heights for the first heading and the footer, so a 100 px row gives 150 px.
        final TextView view = new TextView(context);
        view.setTextColor(0xFF555555);
        view.setBackgroundColor(0);
        Dimens.getLabelTextSize();
        view.setTextSize(14f);
        view.setGravity(Gravity.START | Gravity.BOTTOM);
        view.setText(text);
        view.setLayoutParams(LayoutHelper.frameParams(0, 0, -1, height));
        return view;
    }

    /**
     * The tag is the code that onClick switches on. Touches reach onTouch first for the pressed
     * highlight, and the label fills the whole frame.
     */
    private ClickableFrame createRow(Context context, int tag, String label, int height) {
        final ClickableFrame frame = new ClickableFrame(context);
        frame.setTag(tag);
        LayoutHelper.setClickListenerSilent(frame, this);
        frame.setOnTouchListener(this);

        final TextView labelView = new TextView(context);
        labelView.setTextColor(0xFF1B1B1B);
        labelView.setBackgroundColor(0xFFFFFFFF);
        Dimens.getLabelTextSize();
        labelView.setTextSize(14f);
        labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        labelView.setText(label);
        labelView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.leftMargin = 0;
        frame.setLayoutParams(params);
        LayoutHelper.addViewSafely(frame, labelView);
        return frame;
    }

    // ── Layout construction ──────────────────────────────────────────────────

    private void buildLayout(Context context) {
        // labelHeight is one and a half row heights truncated to int, so a 101 px row gives 151
        // px.
        final int boxPadding  = Dimens.getButtonSize();
        final int listHeight  = Dimens.getRowHeight();
        final int labelHeight = (int)(listHeight*1.5f);
        final int lineHeight  = Dimens.scale(1f);
        final int itemPadding = Dimens.getLineWidth();

        // Thin dark rule, lineHeight tall, placed between the header and the list.
        final View divider = new View(context);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
        divider.setBackgroundColor(0xFF1B1B1B);

        contentLayout = new LinearLayout(context);
        contentLayout.setBackgroundColor(0xFFFFFFFF);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setOnTouchListener(this);

        header = new FrameLayout(context);
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));

        final TextView titleView = new TextView(context);
        titleView.setTextColor(0xFF1B1B1B);
        titleView.setBackgroundColor(0);
        Dimens.getTitleTextSize();
        titleView.setTextSize(18f);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(context.getString(R.string.app_setting_title_app_setting));
        titleView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
        LayoutHelper.addViewSafely(header, titleView);

        final TextView doneView = new TextView(context);
        // Tag 1 has no case in onClick, so a tap goes straight to the listener.
        doneView.setTag(1);
        doneView.setTextColor(0xFF007AFF);
        doneView.setBackgroundColor(0);
        Dimens.getTitleTextSize();
        doneView.setTextSize(18f);
        doneView.setGravity(Gravity.CENTER);
        LayoutHelper.setClickListenerSilent(doneView, this);
        doneView.setText(context.getString(R.string.done));
        doneView.setLayoutParams(new FrameLayout.LayoutParams(boxPadding*2, listHeight));
        LayoutHelper.addViewSafely(header, doneView);
        doneButton = doneView;

        header.setBackgroundColor(0xffeeeeee);

        // Creates 11 swatches so that getSwatch can return indices 8 to 10 for the resolution
        // rows; only those three are ever added to the layout.
        for(int index = 0;  index < 11;  index++) {
            final StrokeSettings params = new StrokeSettings();
            params.offsetX    = 1;
            // 32 is the unselected value that setSwatchSelected also writes, so every swatch
            // starts unselected.
            params.offsetY    = 32;
            params.opacity    = 0.65f;
            params.colorIndex = 0xFF007AFF;
            params.mode       = params.colorIndex;
            params.scale      = itemPadding;
            params.originX    = 0.0f;
            params.radius     = 0.5f;
            params.steps      = 2;
            final ShapeView swatch = new ShapeView(context);
            swatch.setState(params);
            // Each swatch is listHeight square, and applyWidth uses that width to right-align it.
            swatch.setLayoutParams(new FrameLayout.LayoutParams(listHeight, listHeight));
            swatches.add(swatch);
        }

        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        settingsList = new LinearLayout(context);
        settingsList.setOrientation(LinearLayout.VERTICAL);
        settingsList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // One leading tab indents headings and two tabs indent rows.
        final TextView resolutionLabel = createLabel(context, "\t"+context.getString(R.string.app_setting_title_resolution),
                labelHeight);
        LayoutHelper.addViewSafely(settingsList, resolutionLabel);

        final String[] resolutionNames = { context.getString(R.string.app_setting_image_log_resolution), context.getString(R.string.app_setting_image_mid_resolution), context.getString(R.string.app_setting_image_high_resolution) };
        // Tags 8 to 10 select their names through index-8 and their swatches at the same index;
        // onClick later turns the tag back into resolution 0 to 2.
        for(int index = 8;  index <= 10;  index++) {
            // Each row is a FrameLayout, so the swatch added after the clickable row is drawn on
            // top of it at the same spot.
            final FrameLayout row = new FrameLayout(context);
            row.setLayoutParams(LayoutHelper.frameParams(0, 0, -1, listHeight));
            final ClickableFrame rowContainer = createRow(context, index, "\t\t"+resolutionNames[index-8],
                    listHeight);
            LayoutHelper.addViewSafely(row, rowContainer);
            LayoutHelper.addViewSafely(row, getSwatch(index));
            LayoutHelper.addViewSafely(settingsList, row);
        }

        final int wheelHeight = Dimens.getRowHeight();

        final TextView colorLabel = createLabel(context, "\t"+context.getString(R.string.app_setting_title_tool_color),
                listHeight);
        LayoutHelper.addViewSafely(settingsList, colorLabel);

        colorWheel = new ScrollSelector(context);
        colorWheel.listener = this;
        colorWheel.setBackgroundColor(0xFFFFFFFF);

        // The selector draws the generated colours directly, with no colour groups or shaders.
        final int[] wheelColors = buildWheelColors();
        colorWheel.itemView.colors = wheelColors;
        colorWheel.itemView.colorGroups = null;
        colorWheel.itemView.shaders = null;

        // The strip is 24 item sizes wider than the selector so all 24 colours can scroll through
        // it. The offset (wheelWidth - itemSize)/2 is the gap that centres one item; for example,
        // a 300 px selector with 40 px items gives a 1260 px strip and a 130 px offset.
        final int wheelWidth = LayoutHelper.getViewWidth(colorWheel);
        colorWheel.itemView.setLayoutParams(new FrameLayout.LayoutParams(
                (int)(wheelWidth+colorWheel.itemView.itemSize*24f), (int)colorWheel.itemView.itemSize));
        colorWheel.itemView.offset = (wheelWidth - colorWheel.itemView.itemSize)*0.5f;
        colorWheel.itemView.invalidate();
        colorWheel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wheelHeight));
        LayoutHelper.addViewSafely(settingsList, colorWheel);

        final TextView resetLabel = createLabel(context, "\t"+context.getString(R.string.app_setting_title_reset), listHeight);
        LayoutHelper.addViewSafely(settingsList, resetLabel);
        // Tag 5 has no onClick case, so it only reaches the listener.
        final ClickableFrame resetRow = createRow(context, 5, "\t\t"+context.getString(R.string.app_setting_reset_app),
                listHeight);
        LayoutHelper.addViewSafely(settingsList, resetRow);

        final TextView troubleshootingLabel = createLabel(context, "\t"+context.getString(R.string.app_setting_title_troubleshooting),
                listHeight);
        LayoutHelper.addViewSafely(settingsList, troubleshootingLabel);
        // Tag 6 opens the troubleshooting overlay inside onClick and never reaches the listener.
        final ClickableFrame troubleshootingRow = createRow(context, 6, "\t\t"+context.getString(R.string.app_setting_troubleshooting),
                listHeight);
        LayoutHelper.addViewSafely(settingsList, troubleshootingRow);

        // Empty heading that serves as bottom padding after the last row.
        final TextView footer = createLabel(context, "", labelHeight);
        LayoutHelper.addViewSafely(settingsList, footer);

        settingsList.setBackgroundColor(0xFFF7F7F7);
        scrollView.setBackgroundColor(0xFFF7F7F7);
        LayoutHelper.addViewSafely(scrollView, settingsList);
        // Final hierarchy: this view holds contentLayout, which stacks the header, the divider and
        // scrollView vertically, and scrollView wraps settingsList.
        LayoutHelper.addViewSafely(this, contentLayout);
        LayoutHelper.addViewSafely(contentLayout, header);
        LayoutHelper.addViewSafely(contentLayout, divider);
        LayoutHelper.addViewSafely(contentLayout, scrollView);
    }

    // ── Swatch helpers ───────────────────────────────────────────────────────

    static void setSwatchSelected(ShapeView swatch, boolean selected) {
        // Accepts null because getSwatch returns null for out-of-range indices. 31 marks a swatch
        // selected and 32 unselected, matching the initial value set in buildLayout.
        if(swatch == null) return;
        swatch.getState().offsetY = selected ? 31 : 32;
        swatch.invalidate();
    }

    // ── Color wheel ──────────────────────────────────────────────────────────

    private static int[] buildWheelColors() {
        // Builds 25 opaque colours: 24 from three floats each, then black in the last slot. Hue
        // starts at 0 and steps down 15 with wraparound, giving 0, 345, 330 and so on to 15. The
        // second float is 0.5 for every entry, and the third is 0.8 for indices 13 to 22 and 1.0
        // otherwise.
        final int[] pixels = new int[25];
        float colorValue = 0.5f;
        float brightness = 1.0f - colorValue;
        final float[] hsv = new float[75];
        final byte[] bitmap = new byte[75];
        int bitmapOffset = 0;
        float hue = 0.0f;

        for(int index = 0;  index < 24;  index++) {
            hsv[bitmapOffset]   =  hue;
            hsv[bitmapOffset+1] =  brightness;
            hsv[bitmapOffset+2] = (13 <= index && index <= 22) ? 0.8f : 1.0f;
            bitmapOffset += 3;
            hue += -15.0f;
            if(hue < 0.0f) hue += 360.0f;
        }

        // b.a receives the byte buffer, the float triples and the count 24, and the loop below
        // reads the bytes back three per colour.
        b.a(bitmap, hsv, 24);
        int pixelIndex = 0;
        int rgbOffset  = 0;
        for(int i = 0;  i < 24;  i++) {
            // Each byte is masked with 0xFF because Java bytes are signed; unmasked, 0x80 would
            // sign-extend and overwrite the higher channels. The three rgbOffset++ reads run left
            // to right, so the bytes land in bits 16-23, 8-15 and 0-7, and 0xFF000000 makes the
            // colour opaque.
            pixels[pixelIndex++] = (bitmap[rgbOffset++]&0xFF)<<16|(bitmap[rgbOffset++]&0xFF)<<8|(bitmap[rgbOffset++]&0xFF)|0xFF000000;
        }

        // pixelIndex is 24 here, so black fills the one slot left.
        pixels[pixelIndex] = 0xFF000000;
        return pixels;
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public void syncColorWheel() {
        // Applies the stored index on the main looper after 100 ms. postDelayed returns false when
        // the message cannot be queued, and in that case the index is applied at once on the
        // calling thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        if(!handler.postDelayed(new Runnable() {
                    @Override
                    public void run() { colorWheel.setSelectedIndex(state.toolColorItem, false); }
                }, 100)) {
            colorWheel.setSelectedIndex(state.toolColorItem, false);
        }
    }

    /**
     * Tag 1 slides the overlay out and drops the reference, so the next tap on row 6 builds a new
     * one. Other tags are ignored, and so is tag 1 when no overlay is open.
     */
    @Override
    public void onTagSelected(int tag) {
        if(tag == 1 && troubleshootingView != null) {
            troubleshootingView.animateSlide(true);
            troubleshootingView = null;
        }
    }

    /**
     * Stores every selection, whether it came from the user or not.
     */
    @Override
    public void onSelectionChanged(ScrollSelector selector, int index, boolean fromUser) {
        state.toolColorItem = index;
    }

    void setOptionOne(boolean value) {
        if(swatchOne != null) { state.hintShown = value; setSwatchSelected(swatchOne, value); }
    }

    @Override
    public void onStateChanged(int state) {
    }

    void setOptionTwo(boolean value) {
        if(swatchTwo != null) { state.undoRecordBlur = value; setSwatchSelected(swatchTwo, value); }
    }

    /**
     * Returns null instead of throwing for indices outside 0 to 10, the range of the 11 swatches
     * built in buildLayout.
     */
    ShapeView getSwatch(int resolution) {
        if(resolution < 0 || resolution >= swatches.size()) return null;
        return swatches.get(resolution);
    }

    /**
     * Right-aligns the Done button and the swatches by setting each left margin to width minus the
     * view's own width; width 1080 and a 120 px swatch give a margin of 960. The swatch params are
     * the FrameLayout.LayoutParams set in buildLayout, which extend MarginLayoutParams, so the
     * cast holds and width is the fixed listHeight. An open overlay is resized to this view's
     * size.
     */
    public void applyWidth(int width) {
        LayoutHelper.setLeftMargin(doneButton, width - LayoutHelper.getViewWidth(doneButton));
        for(ShapeView swatch : swatches) {
            final ViewGroup.MarginLayoutParams swParams = (ViewGroup.MarginLayoutParams)swatch.getLayoutParams();
            swParams.leftMargin = width - swParams.width;
            swatch.setLayoutParams(swParams);
        }
        if(swatchOne != null) LayoutHelper.setLeftMargin(swatchOne, width - LayoutHelper.getViewWidth(swatchOne));
        if(swatchTwo != null) LayoutHelper.setLeftMargin(swatchTwo, width - LayoutHelper.getViewWidth(swatchTwo));
        colorWheel.onTabSelected(width);
        if(troubleshootingView != null)
            troubleshootingView.setPosition(LayoutHelper.getViewWidth(this), LayoutHelper.getViewHeight(this));
    }

    /**
     * With no listener set, the method returns before any state changes.
     */
    @Override
    public void onClick(View view) {
        if(listener == null) return;
        // Every view that gets this click listener also gets an Integer tag, so the unboxing cast
        // holds for them.
        final int code = (Integer)view.getTag();
        switch(code) {
            // The toggle cases and the troubleshooting case return early, so the listener hears
            // nothing from them.
            case 2:
                setOptionOne(!state.hintShown);
                return;
            case 4:
                setOptionTwo(!state.undoRecordBlur);
                return;
            case 6:
                // Only one overlay exists at a time; further taps while it is open do nothing
                // until onTagSelected clears the field.
                if(troubleshootingView == null) {
                    troubleshootingView = new OverlayView(getContext());
                    troubleshootingView.listener = this;
                    troubleshootingView.setBackgroundColor(0xFFFFFFFF);
                    troubleshootingView.leftLabel.setText(getContext().getString(R.string.app_setting_troubleshooting));
                    troubleshootingView.rightLabel.setText(getContext().getString(R.string.done));
                    troubleshootingView.messageView.setText(getContext().getString(R.string.app_setting_msg_troubleshooting));
                    // The overlay is sized to this view before it is added and slid in.
                    troubleshootingView.setPosition(LayoutHelper.getViewWidth(this),
                            LayoutHelper.getViewHeight(this));
                    LayoutHelper.addViewSafely((ViewGroup)this, troubleshootingView);
                    troubleshootingView.animateSlide(false);
                }
                return;
            default:
                // Tag 9, for example, marks swatch 9 selected, clears 8 and 10, and passes 1 to
                // clampOrDefault with the default resolution as the fallback.
                if(code >= 8 && code <= 10) {
                    for(int index = 8;  index <= 10;  index++) setSwatchSelected(getSwatch(index), code==index);
                    state.imageResolution = MathUtils.clampOrDefault(code-8, AppSettings.defaultResolution);
                }
                break;
        }
        // Reached for tags 1, 5 and 8 to 10, and any other unhandled tag, after the state has been
        // updated.
        listener.onOptionSelected((Integer)view.getTag());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches on the content background are consumed here and have no further effect.
        if(view == contentLayout) return true;
        // While one view is pressed, events for every other view are swallowed, so only one row
        // highlights at a time.
        if(pressedView != null && pressedView != view) return true;
        // Called by hand because returning true below stops the framework from calling the view's
        // own touch handling.
        view.onTouchEvent(event);
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedView = view;
                view.setBackgroundColor(0xffeeeeee);
                break;
            default:
                // Every action other than down or move, including cancel, ends the press and
                // restores white. Only an up on a view with no click listeners triggers
                // performClick here.
                if(event.getAction() == MotionEvent.ACTION_UP && !view.hasOnClickListeners())
                    view.performClick();
                pressedView = null;
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return true;
    }

    // ── Callback interface ───────────────────────────────────────────────────

    public interface OnOptionSelectedListener {
        /**
         * Receives the tag of the tapped view: 1 for Done, 5 for the reset row, or 8 to 10 for the
         * resolution rows.
         */
        void onOptionSelected(int selectedOption);
    }
}
