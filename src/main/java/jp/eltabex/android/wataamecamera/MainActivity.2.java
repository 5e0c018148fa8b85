package jp.eltabex.android.wataamecamera;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicResize;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentForm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.gesture.Sprite;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.image.adjust.AdjustValues;
import jp.eltabex.android.support.SupportDialog;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.DelayUtils;
import jp.eltabex.android.util.SaveDirs;
import jp.eltabex.android.settings.TimestampBuilder;
import jp.eltabex.android.layout.ActionButton;
import jp.eltabex.android.layout.ActionCell;
import jp.eltabex.android.layout.CellData;
import jp.eltabex.android.layout.ItemSet;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SlidingPanel;
import jp.eltabex.android.layout.SwatchView;
import jp.eltabex.android.layout.ToolView;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.CanvasLayers;
import jp.eltabex.android.filter.ColorAdjustment;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImageEffects;
import jp.eltabex.android.filter.ImagePair;
import jp.eltabex.android.filter.Marker;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceColors;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolMenu;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.filter.ToolParams;
import jp.eltabex.android.filter.Vec3;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.filter.panel.InfoPanel;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;

public class MainActivity extends Activity
        implements
        View.OnTouchListener,
        PieceView.Listener,
        SupportDialog.Listener,
        ActionButton.Listener,
        SwatchView.Listener,
        ActionCell.Listener,
        ToolView.Listener,
        ResetBar.Listener,
        SelectionFrame.Listener,
        PieceListView.ItemClickListener,
        HandView.OnHandBaseHeightChangedListener,
        PieceBoardView.Listener,
        StepperButtons.RepeatListener,
        InfoPanel.Listener,
        ToolMenu.Listener,
        ToolPanel.Listener
{

    private PieceView camera;
    private boolean active = true;
    private ConsentForm consentForm = null;

    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();

    private int mode = 0;

    private boolean busy = false;
    private boolean paused = false;

    private final Segment[] filterStates = new Segment[21];

    private StrokeSettings[] effectList = null;

    private Marker[][] itemGrid = null;
    private float scale = 0f;

    private final PieceSet cropState = new PieceSet();

    FrameLayout rootLayout = null;
    StepperButtons bottomBar2 = null;
    PieceListView bottomBar3 = null;
    PieceListView bottomBar4 = null;
    private ToolPanel cameraFragment = null;

    private View overlayView = null;

    Bitmap bitmapToSave = null;

    private final PanelState cursor = new PanelState();

    /**
     * Runs createBackground() off the main thread and hides the loading indicator once it returns.
     * Holds the activity weakly, so a destroyed activity is neither kept alive nor called back.
     */
    static final class CreateBackgroundTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        CreateBackgroundTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.createBackground();
                }
            }
            // Reached only when the activity has been collected; -1 matches the failure code the
            // helper methods return.
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.hideLoading();
                }
            }
        }
    }

    /**
     * Runs applyEditInBackground() off the main thread, then applyEditResult() on it. The activity
     * is held weakly, so the callback is skipped once it is gone.
     */
    static final class ApplyTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.applyEditInBackground();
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

    /**
     * Runs countTiles() off the main thread and passes its Integer result to finishOpen().
     */
    static final class CountTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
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
        protected final void onPostExecute(Object result) {
            // The cast assumes countTiles() returns an Integer. The fallback -1 is autoboxed to
            // Integer, so it casts too.
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishOpen(res);
                }
            }
        }
    }

    /**
     * Runs prepareDisplayImage() off the main thread and redraws through applyEditsAndRedraw()
     * afterwards. The redraw still runs if the background call returned -1.
     */
    static final class RedrawTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        RedrawTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.prepareDisplayImage();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditsAndRedraw();
                }
            }
        }
    }

    /**
     * Runs updateCaptureSession() in the background and then finishLoad(). finishCapture() takes
     * this path only when no backup content exists.
     */
    static final class UpdateTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.updateCaptureSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Runs loadSession() in the background and reports 0 or -1 to onSessionLoaded().
     */
    static final class LoadSessionTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        LoadSessionTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.loadSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onSessionLoaded(res);
                }
            }
        }
    }

    /**
     * Writes bitmapToSave to disk through countPhotos() in the background and hands 0 or -1 to
     * finishSave().
     */
    static final class SaveTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        SaveTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countPhotos();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishSave(res);
                }
            }
        }
    }

    /**
     * Writes bitmapToSave as a JPEG at quality 100 into the save directory and registers it with
     * MediaStore. Returns 0 on success or when there is nothing to save. Returns -1 only when a
     * non-IO exception escapes. An IOException from creating the directory, writing the file or
     * inserting the record is swallowed by the inner catch and still gives 0.
     */
    private Integer countPhotos() {
        Integer result = 0;
        try {
            new BitmapUtils();

            final String dirName = this
                    .getString(R.string.app_save_dir_name);
            final Bitmap ext = this.bitmapToSave;
            final String t = this
                    .getString(R.string.app_save_file_name);
            if (ext != null) {
                try {
                    new SaveDirs();
                    new TimestampBuilder();
                    final String date = TimestampBuilder.buildTimestamp(this);
                    final String dir = SaveDirs.ensureDir(dirName);
                    // The file name is the configured prefix followed by the timestamp. Two saves
                    // that get the same timestamp write to the same path.
                    final String name = t + date + ".jpg";
                    final String filepath = dir + "/" + name;
                    FileOutputStream stream = null;
                    // The stream is closed in finally, so a failed compress() does not leak the
                    // descriptor. A close failure is ignored, because the data has already been
                    // flushed.
                    try {
                        stream = new FileOutputStream(filepath);
                        ext.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.flush();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (final IOException ignored) {
                            }
                        }
                    }
                    // The MediaStore record is inserted only after the file is written and closed,
                    // so the size read below reflects the finished file.
                    ContentValues values = new ContentValues();
                    long time = System.currentTimeMillis();
                    final File file = new File(filepath);
                    values.put(MediaStore.Images.Media.TITLE,
                            date);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                    values.put(MediaStore.Images.Media.DATA, filepath);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, time);

                    // SIZE is filled in only if the file is present. A missing file still gets a
                    // record without a size.
                    if (file.exists()) {
                        long sz = file.length();
                        values.put(MediaStore.Images.Media.SIZE, sz);
                    }
                    ContentResolver prov = this
                            .getContentResolver();
                    prov.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                } catch (final IOException ignored) {
                }
            }
        } catch (final Exception ignored) {
            result = -1;
        }
        return result;
    }

    /**
     * Shows the overlay and the loading message, selects pages 0 and 2, and then starts
     * LoadSessionTask. The view state must be set before the task runs, because onSessionLoaded()
     * runs after it.
     */
    private void startLoadTask() {
        this.updateOverlay(1);
        LayoutHelper.addViewSafely(rootLayout, overlayView);
        camera.setPageSelected(0, true);
        this.setEditState(true, cursor.mode, this.filterStates[cursor.mode]);
        camera.setPageSelected(2, true);
        this.showProgress(false,
                this.getString(R.string.msg_load_image_2));
        LoadSessionTask task = new LoadSessionTask(this);
        task.execute(new Void[] { null, null, null });
    }

    /**
     * Any exception from applyCapture(), or a false result, is reported as -1, never thrown.
     */
    private Integer loadSession() {
        Integer result = 0;

        try {
            if (!applyCapture()) {
                result = -1;
            }
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * Does nothing unless the tool panel is open. It releases every button's content and icon
     * bitmaps before dropping the panel. It then re-adds the bottom bars in the order 4, 3, 2,
     * which sets their stacking order in rootLayout.
     */
    private void closeSession() {
        if (cameraFragment != null) {
            LayoutHelper.detachFromParent(cameraFragment);
            for (ToolPanel.ToolButton btn : cameraFragment.buttons) {
                btn.content.release();
                BitmapUtils.recycleImageView(btn.icon);
                BitmapUtils.recycleImageView(btn.highlight);
            }
            cameraFragment = null;
            LayoutHelper.addViewSafely(rootLayout, bottomBar4);
            LayoutHelper.addViewSafely(rootLayout, bottomBar3);
            LayoutHelper.addViewSafely(rootLayout, bottomBar2);
        }
    }

    /**
     * Returns the cursor, the current state and every filter slot to defaults. Each slot gets a
     * new AdjustValues and alpha 1.0. The loop assumes all 21 entries of filterStates have already
     * been filled, because a null entry throws here.
     */
    private void resetAll() {
        PanelState cursor = this.cursor;
        cursor.mode = 0;
        cursor.type = 0;
        cursor.combo = 0;

        this.currentState.reset();
        // A fresh AdjustValues per slot keeps the slots from sharing one mutable object.
        for (Segment state : this.filterStates) {
            state.values = new AdjustValues();
            state.alpha = 1.0f;
        }

        this.updateLabelsReset();
        this.initCamera();

        if (cameraFragment != null) {
            cameraFragment.fadeOutSession();
            cameraFragment.layoutButtons(LayoutHelper.getViewWidth(rootLayout), LayoutHelper.getViewHeight(rootLayout));
        }

        this.camera.markDirty();
    }

    // Clears the deferred action code and runs the step it stands for.
    static void runPendingAction(MainActivity activity) {
        // The code is cleared before dispatch, so a step that sets a new pending action is not
        // overwritten afterwards. Codes 2 and 6 break and codes 3, 4 and 7 return. Both leave the
        // switch with nothing after it, so the result is the same. Any other code, including 0,
        // does nothing.
        int action = activity.pendingAction;
        activity.pendingAction = 0;
        switch (action) {
            case 2:
                activity.startPendingEdit();
                break;
            case 3:
                activity.startPendingFrame();
                return;
            case 4:
                activity.finishSession();
                return;
            case 6:
                activity.startPendingDetail();
                break;
            case 7:
                activity.finishPendingAction();
                return;
            default:
                break;
        }
    }

    /**
     * Runs only while the camera reports a wide page. If bit 1 of busyFlags is set, it shows
     * progress and retries itself on the main looper every 100 ms. If posting fails,
     * DelayUtils.pauseBriefly() decides whether to retry inline in the loop or to give up and
     * re-enable the views. Otherwise the loop body runs once and always returns.
     */
    private void finishSession() {
        while (this.camera.isPageWide()) {
            this.setViewsEnabled(false);
            if ((this.busyFlags & 1) != 0) {
                this.showProgress(false, this.getString(R.string.msg_processing));
                Handler mHandler = new Handler(Looper.getMainLooper());
                boolean result = mHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.finishSession();
                    }
                }, 100L);
                if (!result) {
                    if (DelayUtils.pauseBriefly()) {
                        continue;
                    }
                    this.setViewsEnabled(true);
                    this.showProgress(true, null);
                }
                return;
            }
            try {
                // backupContent is cleared first and set again only after finishEditing(), so a
                // failure partway through leaves handleCaptureError() to copy page 1 instead of
                // using a stale backup.
                this.backupContent = null;
                this.activeMode = 4;

                Sprite page = this.camera.getPage(1);
                PixelBuffer frame = page.frame;
                // The current content is copied, together with its page alpha as the scale, before
                // the pages are rearranged. This gives handleCaptureError() and finishCapture() a
                // snapshot to restore.
                PixelBuffer captured = new PixelBuffer();
                captured.copyFrom(frame);
                captured.scale = page.alpha;

                this.showOverlay(this.camera);
                this.loadOverlays(false);

                this.currentState.copyFrom(this.mSecondaryState);

                PixelBuffer matte = this.camera.getPage(0).frame;
                CanvasLayers.setLayerImage(this.camera, 2, matte, 1.0F);
                CanvasLayers.setLayerAdjustment(this.camera, 2, this.currentState);

                this.camera.setPageSelected(0, true);
                this.camera.setPageSelected(2, false);

                PointF offset = new PointF();
                this.camera.setOffset(offset);
                this.camera.centerOn(offset.x, offset.y);
                this.camera.setPivot(this.layoutInfo.pivot.center.x, this.layoutInfo.pivot.center.y,
                        this.layoutInfo.pivotScale);

                this.finishEditing(-1, false);
                this.backupContent = captured;

                bottomBar4.setItemStyle(1, 0, this.themeColors.barStyle);
                int barHeight = this.layoutViews();
                // Places the filter bar directly above bottomBar4: the screen height minus the bar
                // height minus the height of bottomBar4.
                int top = screenSize.y - barHeight
                        - LayoutHelper.getViewHeight(bottomBar4);
                LayoutHelper.setTopMarginAndHeight(this.filterBar, top, barHeight);
                this.filterBar.selectPiece(this.cursor.mode, false);
            } catch (Exception e) {
                handleCaptureError();
                return;
            }
            this.setTrimmingVisible(false, true);
            return;
        }
    }

    /**
     * Leaves mode 4. It restores the preset from backupContent when one was captured, or else from
     * the current content of page 1. It then reloads the pages and shows an error alert.
     */
    private void handleCaptureError() {
        this.activeMode = 0;
        this.showProgress(true, null);
        if (this.backupContent != null) {
            this.currentPreset = this.backupContent;
        } else {
            Sprite page = this.camera.getPage(1);
            this.currentPreset = new PixelBuffer();
            this.currentPreset.copyFrom(page.frame);
            this.currentPreset.scale = page.alpha;
        }
        this.clearRenderBuffers();
        this.finishLoad();

        this.showAlert(this.getString(R.string.error),
                this.getString(R.string.msg_open_soft_action_error));
    }

    /**
     * Polls every 100 ms on the main looper until mode returns to 0, and then finalizes the
     * capture. While it waits, the message shown depends on whether pendingAction is 7. If posting
     * fails and pauseBriefly() returns false, the progress indicator is hidden and the wait is
     * abandoned without finishing.
     */
    private void waitForFinish() {
        while (this.mode != 0) {
            if (this.pendingAction == 7) {
                this.showProgress(false, this.getString(R.string.msg_finishing));
            } else {
                this.showProgress(false, this.getString(R.string.msg_processing));
            }

            Handler mHandler = new Handler(Looper.getMainLooper());
            boolean result = mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public final void run() {
                            MainActivity.this.waitForFinish();
                        }
                    },
                    100L);
            if (!result) {
                result = DelayUtils.pauseBriefly();
                if (result)
                    continue;

                this.showProgress(true, null);
            }
            return;
        }
        this.finishCapture();
    }

    /**
     * Without a backup it rebuilds the state through UpdateTask, which ends in finishLoad(). With
     * a backup it restores the backup directly and calls finishLoad() on the calling thread.
     */
    private void finishCapture() {
        this.setViewsEnabled(false);
        this.clearRenderBuffers();
        if (this.backupContent == null) {
            if (this.pendingAction == 7) {
                this.showProgress(false, this.getString(R.string.msg_finishing));
            } else {
                this.showProgress(false, this.getString(R.string.msg_processing));
            }
            UpdateTask task = new UpdateTask(this);
            task.execute(new Void[] { null, null, null });
        } else {
            this.currentPreset = this.backupContent;
            this.finishLoad();
        }
    }

    /**
     * Puts the background and the preset onto pages 0 and 1. It reapplies the current mode's layer
     * on page 0, recenters, and marks the view for redraw. Either bitmap is skipped while null, so
     * that page keeps its previous content.
     */
    private void finishLoad() {
        if (this.bgImage != null) {
            this.camera.setPageBitmap(0, this.bgImage, 1f);
        }
        if (this.currentPreset != null) {
            float scale = this.layoutInfo.contentScale;
            this.camera.setPageBitmap(1, this.currentPreset, scale);
        }

        this.camera.setPageSelected(0, false);
        this.camera.setPageSelected(2, true);
        this.camera.setPageFlag(0, 1);
        this.camera.setPageFlag(1, 1);

        CanvasLayers.applyLayer(this.camera, 0, this.effectSettings[this.cursor.mode],
                this.currentState, this.filterStates[this.cursor.mode]);

        PointF offset = new PointF();
        this.camera.setOffset(offset);
        this.camera.centerOn(offset.x, offset.y);

        this.camera.markDirty();

        this.clearCachedBitmaps();

        this.initHelpers();

        this.setTrimmingVisible(true, true);
    }

    /**
     * Lays out at most two slider tiles from the stripe items of the current mode. Tiles beyond
     * count are detached. A single tile is centered across the screen width. Returns the panel
     * height: the tile height plus the scroll and board heights. For example, with a tile of 100,
     * a scroll of 40 and a board of 60, the result is 200.
     */
    private int layoutViews() {
        new ToolParams();
        ItemSet itemSet = ToolParams.buildStripeItems(this,
                EffectTables.getFilterOrder(this.cursor.mode), this.handA, this.filterStates[this.cursor.mode],
                false);

        PieceBoardView board = this.filterBar;
        int count = itemSet.count;

        CellData[] cells = itemSet.cells;

        int screenWidth = screenSize.x;
        new LayoutHelper();
        board.getContext();
        int layoutWidth = LayoutHelper.capLimit(count, screenWidth);
        int tileHeight = Dimens.panelHeight();
        int layoutHeight = tileHeight;

        SlidingPanel tile = null;

        // board.tiles must hold at least two entries. Both loops index 0 and 1 without a size
        // check.
        for (int index = 0; index < count && index < 2; ++index) {
            tile = (SlidingPanel) board.tiles.get(index);
            tile.layoutSlider(layoutWidth, tileHeight);
            tile.setMaxValue(cells[index].maxValue);
            tile.setValue(cells[index].value, false);
            LayoutHelper.setBounds(tile, 0, 0, layoutWidth, tileHeight);
            LayoutHelper.addViewSafely(board.tileRow, tile);
        }

        for (int index = count; index < 2; ++index) {
            LayoutHelper.detachFromParent((SlidingPanel) board.tiles.get(index));
        }

        // Here tile is the only tile laid out, so the centering applies to index 0.
        if (count == 1 && tile != null) {
            LayoutHelper.setCenteredWidth(tile, layoutWidth, screenWidth);
        }

        layoutHeight += LayoutHelper.getViewHeight(board.boardScroll) + LayoutHelper.getViewHeight(board.pieceBoard);
        LayoutHelper.setHeight(board.panel, layoutHeight);

        for (int index = 0; index < itemSet.count; ++index) {
            PieceBoardView bar = this.filterBar;
            String title = itemSet.titles[index];
            // The bounds check guards against itemSet.count being larger than the number of tiles.
            // selectPiece below is called for every index regardless.
            if (index >= 0 && index < bar.tiles.size()) {
                ((SlidingPanel) bar.tiles.get(index)).setTitle(title);
            }

            this.filterBar.selectPiece(index, itemSet.checked[index]);
        }

        if (EffectTables.getFilterOrder(this.cursor.mode) != 0) {
            this.filterBar.relayout(false);
        } else {
            this.filterBar.relayout(true);
        }

        this.updateButtons();
        return layoutHeight;
    }

    /**
     * Filter orders 7 to 9 show the tile scroll only while both hand values are 0. Order 0 always
     * shows it. Any other order hides the extra tile and turns off the scroll.
     */
    private void updateButtons() {
        switch (EffectTables.getFilterOrder(this.cursor.mode)) {
            case 7:
            case 8:
            case 9:
                if (this.handA.primary == 0 && this.handA.secondary == 0) {
                    this.filterBar.scrollTiles(true);
                } else {
                    this.filterBar.scrollTiles(false);
                }
                break;
            case 0:
                this.filterBar.scrollTiles(true);
                break;
            default:
                this.filterBar.hideExtraTile();
                this.filterBar.scrollTiles(false);
        }

    }

    /**
     * Waits, polling every 100 ms, until mode is 0. It then enters mode 5. It snapshots the page 1
     * preset and resamples that frame bicubically into two buffers: the full buffer and the
     * preview buffer. On any exception it restores the preset, offset and zoom and shows an alert
     * instead of the toolbars.
     */
    private void startBlurProcess() {
        while (true) {
            this.setViewsEnabled(false);
            if (this.mode == 0) {
                break;
            }
            this.showProgress(false, this.getString(R.string.msg_processing));
            Handler mHandler = new Handler(Looper.getMainLooper());
            boolean isSuccess = mHandler
                    .postDelayed(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    MainActivity.this.startBlurProcess();
                                }
                            }, 100L);
            if (isSuccess) {
                return;
            }
            if (!DelayUtils.pauseBriefly()) {
                this.setViewsEnabled(true);
                this.showProgress(true, null);
                return;
            }
        }
        this.initHelpers();

        try {
            this.pendingPreset = null;
            this.activeMode = 5;
            // The cursor, filter slot, preview, hand and state are restored from their saved
            // copies before the tool menu is built, because the menu and the layout read them.
            this.cursor.copyTo(this.colorState);

            this.filterStates[this.cursor.mode].copyFrom(baseState);
            this.previewBuffer.copyFrom(this.rectFirst);
            this.handA.copyFrom(this.handB);
            this.currentState.copyFrom(this.mSecondaryState);
            this.currentStep = 1;

            this.previousStep = this.currentStep;

            new ToolPanels();
            ToolPanels.buildToolMenu(this, this.bottomBar5, this.activeMode,
                    this.themeColors.themeId, this.screenSize);

            this.updateLayoutForMode(this.activeMode, this.previousStep);
            this.showOverlay(this.camera);

            Sprite page = this.camera.getPage(1);
            PixelBuffer frame = page.frame;

            this.pendingPreset = new PixelBuffer();
            this.pendingPreset.copyFrom(frame);
            this.pendingPreset.scale = page.alpha;
            this.mediaSize = this.layoutInfo.createFullBuffer();
            this.progressToast = this.layoutInfo.createPreviewBuffer();

            PixelBuffer fullSize = this.mediaSize;
            PixelBuffer minSize = this.progressToast;
            RenderScript rs = BlurUtils.getRenderScript(this);
            ScriptIntrinsicResize resizer = BlurUtils.createResize(rs);

            // Each output allocation must match its destination buffer's size, and each pixel
            // takes 4 bytes (RGBA_8888). The input allocation must match the source frame, so that
            // copyFrom(frame.pixels) fits.
            Allocation input = BlurUtils.createAllocation(rs, Element.RGBA_8888(rs),
                    frame.width, frame.height);
            Allocation smallAlloc = BlurUtils.createAllocation(rs, Element.RGBA_8888(rs),
                    fullSize.width, fullSize.height);
            Allocation largeAlloc = BlurUtils.createAllocation(rs, Element.RGBA_8888(rs),
                    minSize.width, minSize.height);
            input.copyFrom(frame.pixels);
            resizer.setInput(input);
            resizer.forEach_bicubic(smallAlloc);
            BlurUtils.copyFromAllocation(fullSize, smallAlloc, fullSize.width, fullSize.height, 4);
            // The same input is resized twice. The same resizer reads it for both outputs, so the
            // input must not change in between.
            resizer.forEach_bicubic(largeAlloc);
            BlurUtils.copyFromAllocation(minSize, largeAlloc, minSize.width, minSize.height, 4);

            this.setupOverlayView();

            HandView hand = this.frameBar;
            int selected = this.colorState.type;
            hand.scrollView.setSelection(selected, false);
            this.applySelectionAndGetStatus();

            this.setFirstMode(this.colorState.type);

            int height = LayoutHelper.getViewHeight(this.frameBar);
            int top = this.screenSize.y - height
                    - LayoutHelper.getViewHeight(this.bottomBar5);
            LayoutHelper.setTopMarginAndHeight(this.frameBar, top, height);
        } catch (Exception e) {
            if (this.pendingPreset != null)
                this.currentPreset = this.pendingPreset;
            else {
                Sprite page = this.camera.getPage(1);
                this.currentPreset = new PixelBuffer();
                this.currentPreset.copyFrom(page.frame);
                this.currentPreset.scale = page.alpha;
            }

            this.camera.setOffset(this.layoutInfo.savedOffset);
            this.layoutInfo.savedZoom = this.camera.getZoom();

            this.applyEditsAndRedraw();
            this.showAlert(this.getString(R.string.error),
                    this.getString(R.string.msg_open_blur_detail_action_error));
            return;
        }

        this.animateToolbars(false, true, true);
    }


    /**
     * Switches the camera to the ID mapped from form and renders that layer with a copy of params
     * whose alpha is forced to 1.0, which leaves the caller's params untouched. A mapped ID of -1
     * skips rendering but still returns 0. Returns -1 only on an exception.
     */
    private int applyFilter(int form,
                            PieceSet params, PixelBuffer asset, float spacing) {
        Integer success = 0;
        try {
            int mapped = EffectTables.getIdMap(form);
            this.switchCamera(mapped);
            if (mapped != -1) {
                final PieceSet colors = new PieceSet();
                params.copyTo(colors);
                colors.segment.alpha = 1.0f;

                ImageEffects.renderLayer(this, form, colors, asset, spacing);
            }
        } catch (final Exception ex) {
            success = -1;
        }
        return success;
    }

    /**
     * Applies the effect for the current mode to copies of a scratch buffer and pushes the input
     * and output into layers 2 and 1. While busy, it uses scratchB at full scale. Otherwise it
     * uses resultA at preview scale.
     */
    private int renderFrame(ColorAdjustment adjustment, Brush brush, Gradient gradient,
                            Segment segment) {
        Integer result = 0;
        PixelBuffer scratchB = this.scratchB;
        float effectScale = this.layoutInfo.fullScale;
        if (!this.busy) {
            scratchB = this.resultA;
            effectScale = this.layoutInfo.previewScale;
        }

        PixelBuffer bufferA = new PixelBuffer();
        PixelBuffer bufferB = new PixelBuffer();
        bufferA.copyFrom(scratchB);
        bufferB.allocate(bufferA.width, bufferA.height, 4);
        bufferB.scale = bufferA.scale;
        try {
            Context ctx = this.getApplicationContext();
            // Bit 0x8000 is always set and bit 0x20 is always cleared, on top of the adjustment
            // and gradient flags.
            int flags = (adjustment.getFlags() | gradient.flags | 0x8000) & ~0x20;
            new PieceColors();
            int[] colorArray = PieceColors.resolveColorsFor(brush, gradient);

            ImageEffects.applyEffect(
                    ctx,
                    bufferA, bufferB,
                    this.cursor.mode, flags,
                    adjustment,
                    segment, gradient, brush, colorArray,
                    EffectTables.getGradationIcon(this.cursor.mode),
                    EffectTables.getDefaultParams(this.cursor.mode),
                    effectScale,
                    effectScale);

            CanvasLayers.applyLayer(this.camera, 2, this.effectSettings[this.cursor.mode], adjustment,
                    segment);
            CanvasLayers.setLayerBuffer(this.camera, 2, bufferA);
            CanvasLayers.setLayerBuffer(this.camera, 1, bufferB);
            this.camera.scheduleRender();
        } catch (Exception ex) {
            result = -1;
        }

        return result;
    }

    /**
     * Caches the target (if present) in slot 0 and the source in slot 1. It then scales the source
     * into the large and small sizes for slots 2 and 3 and returns a thumbnail. Bit 2 of busyFlags
     * is cleared once the target is handled. Bit 1 is always cleared at the end, even on an
     * exception or a null input, which lets finishSession() stop waiting.
     */
    private android.graphics.Bitmap decodeImage(ImagePair images) {
        Bitmap resultPicture = null;
        try {
            Context ctx = this.getApplicationContext();
            if (images != null) {

                if (images.target != null) {
                    PixelBuffer snap = images.target;
                    BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(0), snap);
                    // target is cleared after it is cached, so a later call does not write it
                    // again.
                    images.target = null;
                }

                this.busyFlags &= ~2;

                PixelBuffer source = images.source;
                BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(1),
                        source);

                PixelBuffer archive = images.source;

                PixelBuffer asset = new PixelBuffer();
                PixelBuffer snap = new PixelBuffer();
                asset.width = this.layoutInfo.largeSize.x;
                asset.height = this.layoutInfo.largeSize.y;
                snap.width = this.layoutInfo.smallSize.x;
                snap.height = this.layoutInfo.smallSize.y;

                BlurUtils.scaleEach(ctx, archive, new PixelBuffer[] { asset, snap });

                BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(2),
                        asset);
                BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(3),
                        snap);
                resultPicture = ImageEffects.createThumbnail(ctx,
                        archive, Dimens.thumbnailWidth(),
                        Dimens.thumbnailHeight());
            }

        } catch (final Exception ignored) {}
        this.busyFlags &= ~1;
        return resultPicture;
    }

    /**
     * Returns an empty Vec3 for an index outside data, so a category with no slot still yields a
     * value. A null data array still throws.
     */
    private static Vec3 pickItem(int selected,
                                 Vec3[] data) {
        if ((selected >= 0) && (selected < data.length)) {
            return data[selected];
        }
        return new Vec3();
    }

    /**
     * The label is applied only when formatting produced text. A null result leaves the existing
     * label unchanged.
     */
    private void updateLabel(int id, int style, int value) {
        new ToolParams();
        int iconIndex = EffectTables.getCategory(cropRegion.type);
        String label = ToolParams.formatAmountText(id, cropRegion, colorState.combo, labelStyle,
                style,
                value, this.scale,
                pickItem(iconIndex,
                        backupSlots));
        if (label != null) {
            activeView.setLabel(style, label);
        }
    }
}
