package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import java.lang.ref.WeakReference;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.Marker;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceLayout;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.filter.Vec3;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.DrawGuardView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.ResetItem;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.layout.TextCell;

public class MainActivity extends Activity
        implements View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener, SwatchPalette.SwatchListener,
        ActionCellView.ActionCellListener, SliderBar.Listener, ResetBar.Listener, SelectionFrame.ListCallback, PieceListView.ItemClickListener
, HandView.HandListener
, PieceBoardView.BoardListener
, StepperButtons.RepeatListener
, BoardPanel.Callback
, MenuSlider.PanelListener
, ToolPanel.ToolListener
{
    private AdView adView = null;
    private PieceView camera;
    private boolean active = true;
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();

    private ImageSlot adController = null;
    private int mode = 0;
    private int dirtyFlags = 0;
    private boolean busy = false;
    private boolean paused = false;
    int activeMode = 0;

    private StrokeSettings[] effectList = null;
    private Marker[][] itemGrid = null;
    private final PieceSet cropState = new PieceSet();
    private final PieceSet historyB = new PieceSet();
    private final PieceSet historyC = new PieceSet();

    private int flags = 0;

    FrameLayout rootLayout = null;

    StepperButtons bottomBar2 = null;
    PieceListView bottomBar3 = null;
    PieceListView bottomBar4 = null;
    private PieceBoardView filterBar = null;
    private HandView frameBar = null;
    private BoardPanel activeView = null;
    private PieceListView bottomBar5 = null;
    private ResetBar pickerView = null;
    private SliderBar bannerPanel = null;
    private SelectionFrame historyPanel = null;
    private ColorScheme currentPalette = new ColorScheme();
    private final PanelState cursor = new PanelState();
    Vec3[] slots = new Vec3[3];
    Vec3[] backupSlots = new Vec3[3];
    private PixelBuffer currentPreset = null;
    private PixelBuffer pendingPreset = null;

    /**
     * Builds every overlay once. Each block runs only while its field is still null, so calling
     * this again after a resize keeps the existing views and their state. Order matters:
     * bottomBar3 sits below bottomBar2 and reads its height, and the panels above the bottom bar
     * read bottomBar4's height, so those views must exist first.
     */
    private void buildViews() {
        int stepperSize = Dimens.getStepperHeight();
        int barSize = Dimens.getBarHeight();
        int thumbSize = Dimens.getItemSize();
        int spacing = Dimens.getPadding();

        // Screen size must already be set here, because every position below is derived from it.
        layoutInfo.setScreenSize((float) screenSize.x, (float) screenSize.y);
        LayoutHelper.setWidth(adView, screenSize.x);

        new ToolPanels();
        if (bottomBar2 == null) {
            int w = screenSize.x;
            StepperButtons view = new StepperButtons(this);
            view.listener = this;
            view.applyColors(EffectTables.getDimColor(), EffectTables.getNoneValue());
            // The stepper row starts half a padding below the top. For example, a padding of 16
            // gives a top offset of 8.
            view.setLayoutParams(LayoutHelper.frameParams(0, (int) (spacing * 0.5f), w, stepperSize));
            view.layoutButtons(w, spacing, spacing, thumbSize);
            bottomBar2 = view;
        }
        if (bottomBar3 == null) {
            // Placed directly under the stepper row, so it depends on bottomBar2 having been built
            // just above.
            int y = LayoutHelper.getViewHeight(bottomBar2);
            int w = screenSize.x;
            // Slightly shorter than a thumbnail. For example, a thumbnail of 100 gives a row
            // height of 95.
            int h = (int) (thumbSize * 0.95f);
            PieceListView v = new PieceListView(this);
            v.listener = this;
            v.setBackgroundColor(Color.TRANSPARENT);
            v.setLayoutParams(LayoutHelper.frameParams(0, y, w, h));
            int dim = EffectTables.getDimColor();
            v.addItems(
                    new StrokeSettings[]{new StrokeSettings(1, 28, 0.725f, dim, dim, Dimens.getBaseScale(), 0, 1f, 0, 2)},
                    new String[]{null}, h, h);
            v.setFirstItemBackground(LayoutHelper.createRoundedDrawable(Dimens.getCornerRadius(), Dimens.getPanelColor()));
            bottomBar3 = v;
        }
        if (bottomBar4 == null) {
            // Anchored to the bottom edge: its top is the screen height minus one bar height.
            int y = screenSize.y - barSize;
            int w = screenSize.x;
            int bs = Dimens.getBaseScale();
            PieceListView v = new PieceListView(this);
            v.listener = this;
            v.setBackgroundColor(EffectTables.getNoneIndex());
            v.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            int dim = EffectTables.getDimColor();
            // Each bottom cell is a thumbnail plus padding on both sides. For example, 100 + 2 *
            // 16 = 132.
            int cellSize = thumbSize + spacing * 2;
            v.addItemsWithWidths(
                    new StrokeSettings[]{
                            new StrokeSettings(1, 0, 0.85f, dim, dim, bs, 180, 0.5f, 0, 0),
                            new StrokeSettings(0, 22005, 0.85f, dim, dim, bs, -90, 0.5f, 0, 0x2),
                            new StrokeSettings(0, 5, 0.8f, dim, dim, bs, -90, 0f, 0, 0x2),
                            new StrokeSettings(1, 5, 0.85f, dim, dim, bs, 0, 0.5f, 0, 0x2)},
                    new String[]{getString(R.string.tool_bottom_tint), getString(R.string.tool_bottom_filter), getString(R.string.tool_bottom_shape), getString(R.string.tool_bottom_preview)},
                    new int[]{cellSize, cellSize, cellSize, cellSize}, Dimens.getLabelTextSize());
            v.arrangeItems(w, 0, 0, cellSize);
            bottomBar4 = v;
            bottomBar4.setOnTouchListener(this);
        }
        if (bannerPanel == null) {
            // Sits directly above bottomBar4. The filter, frame and board panels below use the
            // same offset, so they share one slot and are told apart only by visibility.
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            SliderBar s = new SliderBar(this);
            s.listener = this;
            s.applySize(Dimens.getTintColor());
            s.setMaxValue(Dimens.getSliderMax());
            s.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            s.applySize(w);
            bannerPanel = s;
            bannerPanel.setOnTouchListener(this);
        }
        if (filterBar == null) {
            int h = EffectTables.getSizeLarge();
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            PieceBoardView b = new PieceBoardView(this);
            b.hand = this;
            b.setBackgroundColor(Color.TRANSPARENT);
            b.applyColors(Dimens.getTintColor(), EffectTables.getGrayColor());
            b.setLayoutParams(LayoutHelper.frameParams(0, y, w, h));

            String[] names = EffectTables.getFilterNames(this);
            b.clearPieces();
            // At most 21 filter cells get a thumbnail view and label
            int count = 21;
            if (count > b.pieces.size()) count = b.pieces.size();
            int[] map = EffectTables.getOrderMap();
            for (int i = 0; i < count; i++) {
                // The order map turns a display position into a filter index. The names array must
                // therefore be at least as long as the largest mapped index plus one.
                int index = map[i];
                TextCell cell = b.pieces.get(i);
                DrawGuardView content = (DrawGuardView) cell.contentView;
                // A cell is only populated the first time. On later builds its existing content is
                // kept and just has its bitmap cleared, so views are not added twice.
                if (content == null) {
                    content = new DrawGuardView(cell.getContext());
                    content.setImageBitmap(null);
                    String label = names[index];
                    cell.contentView = content;
                    cell.label.setText(label);
                    cell.contentView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                    LayoutHelper.addViewSafely(cell, cell.contentView);
                    int labelH = Dimens.getLabelHeight();
                    // The label is pinned to the bottom of the cell, one label height up from the
                    // cell's current height.
                    cell.label.setLayoutParams(LayoutHelper.frameParams(0, LayoutHelper.getViewHeight(cell) - labelH, -1, labelH));
                    LayoutHelper.addViewSafely(cell, cell.label);
                } else {
                    content.setImageBitmap(null);
                }
            }
            filterBar = b;
        }
        if (frameBar == null) {
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            frameBar = ToolPanels.createSliderPanel(this, y, w, barSize);
        }
        if (activeView == null) {
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            BoardPanel b = new BoardPanel(this);
            b.listener = this;
            b.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            b.setTintColor(Dimens.getTintColor());
            activeView = b;

            new PieceLayout();
            int dim = EffectTables.getNoColor();
            int bs = Dimens.getBaseScale();
            // One stroke entry per effect group, but only group 0 is filled here. The other slots
            // stay null and itemGrid gets no rows for them.
            effectList = new StrokeSettings[EffectTables.getGroupCount()];
            effectList[0] = new StrokeSettings(1, 11, 0.8f, dim, dim, bs, 0, 0.8f, 0, 0x2);
            bs = Dimens.getBaseScale();
            itemGrid = new Marker[effectList.length][];
            // Twenty-two entries are written below, so group 0 must report at least 22 items or
            // these stores throw.
            itemGrid[0] = new Marker[EffectTables.getGroupItemCount(0)];
            itemGrid[0][0] = new Marker(1, 36, dim, dim, bs, 0, 0, 0, 1, 0);
            itemGrid[0][1] = new Marker(1, 11, dim, dim, bs, 0, 1f, 0, 0x2, 0x1);
            itemGrid[0][2] = new Marker(0, 27003, dim, dim, bs, 0, 0.2f, 0, 0x3, 0x2);
            itemGrid[0][3] = new Marker(0, 27001, dim, dim, bs, 0, 0.2f, 0, 0x4, 0x3);
            itemGrid[0][4] = new Marker(0, 26001, dim, dim, bs, 0, 1f, 0, 0x5, 0x4);
            itemGrid[0][5] = new Marker(0, 26000, dim, dim, bs, 0, 1f, 0, 0x6, 0x5);
            itemGrid[0][6] = new Marker(1, 12, dim, dim, bs, 0, 1f, 0, 0x7, 0x6);
            itemGrid[0][7] = new Marker(1, 13, dim, dim, bs, 0, 1f, 0, 0x8, 0x7);
            itemGrid[0][8] = new Marker(0, 1102, dim, dim, bs, 180, 0, 0, 0x9, 0x8);
            itemGrid[0][9] = new Marker(0, 1050, dim, dim, bs, 180, 0, 0, 0xa, 0x8);
            itemGrid[0][10] = new Marker(0, 1000, dim, dim, bs, 180, 0, 0, 0xb, 0x8);
            itemGrid[0][11] = new Marker(0, 1051, dim, dim, bs, 180, 0, 0, 0xc, 0x8);
            itemGrid[0][12] = new Marker(0, 1001, dim, dim, bs, 180, 0, 0, 0xd, 0x8);
            itemGrid[0][13] = new Marker(0, 30000, dim, dim, bs, 135, 0.55f, 0.5f, 0xe, 0x8);
            itemGrid[0][14] = new Marker(0, 30000, dim, dim, bs, 135, 0.7f, 0.5f, 0xf, 0x8);
            itemGrid[0][15] = new Marker(0, 5, dim, dim, bs, -90, 0.25f, 0, 0x10, 0x8);
            itemGrid[0][16] = new Marker(0, 14, dim, dim, bs, -90, 0.25f, 0, 0x11, 0x8);
            itemGrid[0][17] = new Marker(0, 5000, dim, dim, bs, 180, 0.25f, 0, 0x12, 0x8);
            itemGrid[0][18] = new Marker(0, 3, dim, dim, bs, -90, 0, 0, 0x13, 0x8);
            itemGrid[0][19] = new Marker(0, 5, dim, dim, bs, -90, 0, 0, 0x14, 0x8);
            itemGrid[0][20] = new Marker(0, 6, dim, dim, bs, -90, 0, 0, 0x15, 0x8);
            itemGrid[0][21] = new Marker(0, 8, dim, dim, bs, -90, 0, 0, 0x16, 0x8);
            b.swatchBar.setData(effectList, itemGrid);
            // All three piece sets start from the same group-0 markers, so they begin identical.
            cropState.applyVertices(itemGrid[0]);
            historyB.applyVertices(itemGrid[0]);
            historyC.applyVertices(itemGrid[0]);

            // The slot vectors are created only together with the board panel. They are null until
            // the first buildViews that creates activeView.
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Vec3();
            }
            for (int i = 0; i < backupSlots.length; i++) {
                backupSlots[i] = new Vec3();
            }
        }
        if (bottomBar5 == null) {
            int y = screenSize.y - barSize;
            int w = screenSize.x;
            PieceListView v = new PieceListView(this);
            v.listener = this;
            v.setBackgroundColor(Dimens.getPanelColor());
            v.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            int bs = Dimens.getBaseScale();
            int dim = EffectTables.getDimColor();
            v.addItemsWithWidths(
                    new StrokeSettings[]{
                            new StrokeSettings(1, 16, 0.65f, -32897, -32897, bs, 0, 0.5f, 0, 0x2),
                            new StrokeSettings(0, 5, 0.85f, dim, dim, bs, -90, 0, 0, 0x2),
                            new StrokeSettings(1, 21, 0.85f, dim, dim, bs, 0, 0.5f, 0, 0x0),
                            new StrokeSettings(1, 15, 0.65f, -16745729, -16745729, bs, 0, 0.5f, 0, 0x2)},
                    new String[]{null, getString(R.string.tool_shape_detail_shape), getString(R.string.tool_shape_detail_color), null},
                    new int[]{thumbSize, (int) (thumbSize * 1.75f), (int) (thumbSize * 1.75f), thumbSize}, Dimens.getLabelTextSize());
            v.setBackgroundColor(EffectTables.getNoneIndex());
            v.arrangeItems(w, spacing, spacing, thumbSize);
            bottomBar5 = v;
            bottomBar5.setOnTouchListener(this);
        }
        if (pickerView == null) {
            int w = screenSize.x;
            ResetBar p = new ResetBar(this);
            p.listener = this;
            p.setBackgroundColor(Color.TRANSPARENT);
            p.setLayoutParams(LayoutHelper.frameParams(0, (int) (spacing * 0.5f), w, thumbSize));
            int da = EffectTables.getDimColor();
            ResetItem resetItem = new ResetItem();
            resetItem.icon = BitmapFactory.decodeResource(getResources(), R.mipmap.reset);
            p.setItems(
                    new ResetItem[]{resetItem, new ResetItem(da, da, Dimens.getBaseScale())},
                    new String[]{null, null}, new int[]{thumbSize, thumbSize}, (int) (thumbSize * 0.95f));
            pickerView = p;
            Drawable d = LayoutHelper.createShapeDrawable(currentPalette.background);
            // The reset item's background is set only when the bar actually holds items, which
            // avoids an index error on an empty list.
            if (pickerView.items.size() > 0) {
                pickerView.items.get(0).contentView.setBackground(d);
            }
        }

        // Every view starts disabled, so no input reaches the panels before they are enabled
        // again.
        setViewsEnabled(false);
    }

    /**
     * When animating, the edit is applied on a background task and the result is shown when it
     * finishes. Otherwise the pending preset becomes current right away and the result is applied
     * on the calling thread. Either way, views are disabled and edit buffers cleared first.
     */
    private void applyPreset(boolean animate) {
        setViewsEnabled(false);
        clearEditBuffers();

        if (animate) {
            new ApplyTask(this).execute(new Void[]{null, null, null});
        } else {
            currentPreset = pendingPreset;
            applyEditResult();
        }
    }

    /**
     * Re-reads the root size and re-anchors each existing bar to the new bottom edge. Views that
     * were never built are skipped.
     */
    private void relayout() {
        screenSize.x = rootLayout.getWidth();
        screenSize.y = rootLayout.getHeight();
        layoutInfo.setScreenSize((float) screenSize.x, (float) screenSize.y);
        if (bottomBar4 != null) {
            LayoutHelper.setTopMargin(bottomBar4, screenSize.y - LayoutHelper.getViewHeight(bottomBar4));
        }
        if (bottomBar5 != null) {
            LayoutHelper.setTopMargin(bottomBar5, screenSize.y - LayoutHelper.getViewHeight(bottomBar5));
        }
        if (bannerPanel != null) {
            // Panels above the bottom bar are offset by bottomBar5's height, not bottomBar4's.
            LayoutHelper.setTopMargin(bannerPanel, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(bannerPanel));
        }
        if (filterBar != null) {
            LayoutHelper.setTopMargin(filterBar, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(filterBar));
        }
        if (frameBar != null) {
            LayoutHelper.setTopMargin(frameBar, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(frameBar));
        }
        if (activeView != null) {
            LayoutHelper.setTopMargin(activeView, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(activeView));
        }
        if (dialogHost != null) {
            dialogHost.layoutContent(screenSize.x, screenSize.y);
        }
        if (dialog != null) {
            dialog.resize(screenSize.x, screenSize.y);
        }
        if (historyPanel != null) {
            LayoutHelper.setSize(historyPanel, screenSize.x, screenSize.y);
            // Re-applies the current mode after resizing the history panel so its contents match
            // the new size.
            refreshMode(activeMode);
        }
    }

    /**
     * Marks the state for update and always sets dirtyFlags to 2 before running the pending task.
     */
    private void setPendingMode(boolean dirty) {
        busy = dirty;
        dirtyFlags = 2;
        runPendingTask();
    }

    /**
     * adLoadCount records the consent state. 3 means a request is in flight, so a second call
     * returns early. After the request, 2 means ads were released because the location is in the
     * EEA or unknown, 1 means ads were initialised, and 0 means the update failed, which allows a
     * later retry.
     */
    private void requestConsent() {
        if (adLoadCount == 3) {
            return;
        }
        adLoadCount = 3;
        String[] publisherIds = {getResources().getString(R.string.AdMob_pub_id)};
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Ads are initialised only when the location is known to be outside the EEA. An
                // unknown location is treated the same as the EEA.
                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    releaseAds();
                    adLoadCount = 2;
                } else {
                    initAds();
                    adLoadCount = 1;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                releaseAds();
                adLoadCount = 0;
            }
        });
    }

    /**
     * Applies one visibility value to the stepper, list, bottom, slider and filter bars together.
     * bottomBar5, frameBar and activeView are not affected. All five views must already be built,
     * or this throws.
     */
    private void setBarsVisibility(int visibility) {
        bottomBar2.setVisibility(visibility);
        bottomBar3.setVisibility(visibility);
        bottomBar4.setVisibility(visibility);
        bannerPanel.setVisibility(visibility);

        filterBar.setVisibility(visibility);
    }

    private void setDirty(boolean dirty) {
        busy = dirty;
        runPendingTask();
    }

    /**
     * The background tasks below hold the activity only weakly, so a running task does not keep a
     * finished activity alive. If the activity has been collected, doInBackground returns -1 and
     * onPostExecute does nothing.
     */
    static final class InitTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        InitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countPages();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object count) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.applyEditsAndRedraw();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditResult();
                }
            }
        }
    }

    static final class AdTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        AdTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.loadInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object count) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.hideLoading();
                }
            }
        }
    }

    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countTiles();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object count) {
            // The cast runs before the activity check. Every path of doInBackground returns an
            // Integer, including -1 when the activity is gone, so the cast holds.
            Integer n = (Integer) count;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onTilesCounted(n);
                }
            }
        }
    }

    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.processInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onProcessFinished();
                }
            }
        }
    }

    static final class UpdateTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.updateInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onUpdateFinished();
                }
            }
        }
    }
}
