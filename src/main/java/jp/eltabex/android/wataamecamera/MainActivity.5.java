package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import java.lang.ref.WeakReference;
import jp.eltabex.android.DeviceInfo;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.draw.shape.LayerRenderer;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.ColorAdjustment;
import jp.eltabex.android.filter.EffectApplier;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImageEffects;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.PanelController;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceColors;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolController;
import jp.eltabex.android.filter.ToolParams;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.filter.panel.BoardView;
import jp.eltabex.android.filter.panel.HandPanel;
import jp.eltabex.android.filter.panel.RepeatButton;
import jp.eltabex.android.gesture.PageView;
import jp.eltabex.android.gesture.Sprite;
import jp.eltabex.android.gesture.SpriteRenderer;
import jp.eltabex.android.layout.ActionBarView;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ItemSpec;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionView;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchView;
import jp.eltabex.android.page.PageSelector;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.DelayUtils;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.util.UriUtils;
import jp.eltabex.android.settings.ViewAnimator;

public class MainActivity extends Activity implements View.OnTouchListener, PageView.OnDragListener,
        PageSelector.OnPageClickListener, ActionBarView.ActionListener, SwatchView.SwatchListener,
        ActionCellView.ActionCellListener, SliderBar.Listener, ResetBar.Listener,
        SelectionView.SelectionListener, PieceListView.ItemClickListener, HandPanel.HandListener,
        BoardView.BoardListener, RepeatButton.RepeatListener, BoardPanel.Callback,
        PanelController.PanelListener, ToolController.ToolListener {

    private boolean active = true;
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private int mode = 0;
    private boolean busy = false;

    private final ColorAdjustment currentState = new ColorAdjustment();
    private final ColorAdjustment mSecondaryState = new ColorAdjustment();
    private final Segment[] filterStates = new Segment[21];
    private final Segment baseState = new Segment();
    private final Brush handleA = new Brush();
    private Gradient[] effectSettings = null;
    private PieceListView bottomBar5 = null;
    private SliderBar bannerPanel = null;

    private final PanelState cursor = new PanelState();


    /**
     * Each background task holds the activity weakly. If the activity is collected before
     * doInBackground or onPostExecute runs, the work is skipped and the result stays -1.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = MainActivity.runPreviewRender(self);
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    self.applyEditResult();
                }
            }
        }
    }

    static final class RenderTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        RenderTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = MainActivity.renderSelectedFilter(self);
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    self.hideLoading();
                }
            }
        }
    }

    /**
     * The Integer from doInBackground is passed on to updateTileCount unchanged, so -1 reaches it
     * when the activity was gone during the background step.
     */
    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = self.countTiles();
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer nResult = (Integer)result;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    MainActivity.updateTileCount(self, nResult);
                }
            }
        }
    }

    static final class MosaicTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        MosaicTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = MainActivity.computeMosaic(self);
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    self.applyEditsAndRedraw();
                }
            }
        }
    }

    static final class UpdateTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = MainActivity.prepareLoadedPhoto(self);
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    self.finishLoad();
                }
            }
        }
    }

    static final class SessionTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SessionTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = self.loadSession();
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer nResult = (Integer)result;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    MainActivity.showSelectionState(self, nResult);
                }
            }
        }
    }

    static final class PhotoCountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PhotoCountTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = self.countPhotos();
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer nResult = (Integer)result;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    MainActivity.applySaveFormat(self, nResult);
                }
            }
        }
    }

    /**
     * Snapshots the current adjustment and the active segment before rendering. The secondary
     * state and baseState then hold the values the render started from, for positionPreview and
     * applySelectionAndGetStatus.
     */
    static Integer renderSelectedFilter(MainActivity activity) {
        activity.mSecondaryState.copyFrom(activity.currentState);
        activity.baseState.copyFrom(activity.filterStates[activity.cursor.mode]);
        return activity.renderPhoto(
                activity.currentState,
                activity.handleA,
                activity.effectSettings[activity.cursor.mode],
                activity.filterStates[activity.cursor.mode]);
    }

    /**
     * Places the slider panel directly above bottomBar5. For example, a screen height of 1920, a
     * panel of 300 and a bar of 200 give a top margin of 1420.
     */
    private void positionPreview() {
        new ToolParams();
        ItemSpec sResult = ToolParams.buildSliderItems(this, mSecondaryState);
        final int nHeight = bannerPanel.setItems(sResult.style, sResult.icons, sResult.labels);
        final int nFrameBarHeight = LayoutHelper.getViewHeight(bottomBar5);
        final int nMainRight = screenSize.y - nHeight - nFrameBarHeight;
        LayoutHelper.setTopMarginAndHeight(bannerPanel, nMainRight, nHeight);
    }

    private void showReviewDialog() {
        AlertDialog xSystemDialog = new AlertDialog.Builder(this,
                R.style.XPAAlertDialogStyle)
                .setTitle(getString(R.string.title_review))
                .setMessage(getString(R.string.msg_review))
                .setNegativeButton(getString(R.string.msg_review_refuse),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                // Refusing after 20 or more review checks marks the review as
                                // declined (-1). Below that, only the counters are saved, so the
                                // prompt can appear again.
                                if (MainActivity.this.effectConfig.reviewCheckCount >= 20) {
                                    MainActivity.this.effectConfig.reviewStatus = -1;
                                }
                                MainActivity.this.effectConfig.save(MainActivity.this,
                                        EffectTables.getFileDirName(0));
                            }
                        })
                .setPositiveButton(
                        getString(R.string.msg_review_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                // Accepting resets both counters and records status 1 before the
                                // store page opens, so the state is saved even if the launch
                                // throws.
                                MainActivity.this.effectConfig.reviewStatus = 1;
                                MainActivity.this.effectConfig.launchCount = 0;
                                MainActivity.this.effectConfig.reviewCheckCount = 0;
                                MainActivity.this.effectConfig.save(MainActivity.this,
                                        EffectTables.getFileDirName(0));
                                Uri uri = Uri
                                        .parse("market://details?id=" + MainActivity.this.getPackageName());
                                Intent it = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                MainActivity.this.startActivity(it);
                            }
                        }).show();
        // Sound effects are turned off on the buttons after show(), because getButton returns the
        // buttons only once the dialog has been shown.
        xSystemDialog.setCanceledOnTouchOutside(false);
        xSystemDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setSoundEffectsEnabled(false);
        xSystemDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setSoundEffectsEnabled(false);
    }

    private void clearRenderBuffers() {
        resultA = null;
        scratchB = null;
        resultB = null;
        maskA = null;
    }

    private void clearCachedBitmaps() {
        bgImage = null;
        currentPreset = null;
        pendingPreset = null;
        savedResult = null;
    }

    private int applySelectionAndGetStatus() {
        new ToolParams();
        int nFilterOrder = EffectTables.getFilterOrder(cursor.mode);
        Brush xBrush = handleB;
        Segment xSegment = baseState;
        EffectTables.getDefaultLevel();
        ItemSpec sRet = ToolParams.buildStripeItems(this, nFilterOrder, xBrush, xSegment, true);

        int nMainRight = frameBar.setup(sRet.count, sRet.style,
                screenSize.x);
        for (int ii = 0; ii < sRet.count; ii++) {
            frameBar.setIcon(ii, sRet.icons[ii]);
            frameBar.setLabel(ii, sRet.labels[ii]);
        }

        return nMainRight;
    }

    static void selectFirstTool(MainActivity activity) {
        activity.selectTool(0);
    }

    private void clearSecondaryBuffers() {
        resultB = null;
        maskA = null;
    }

    private void clearPrimaryBitmaps() {
        bgImage = null;
        currentPreset = null;
        pendingPreset = null;
    }

    /**
     * Copies page 3's frame into pendingPreset, keeping its scale, and allocates three colour
     * buffers and three mask buffers before ImageEffects fills them. clearEditBuffers,
     * clearSecondaryBuffers and clearRenderBuffers release subsets of these.
     */
    private void prepareEditSession() {
        Sprite quadInfo = camera.getPage(3);
        PixelBuffer xBitmap = quadInfo.frame;

        pendingPreset = new PixelBuffer();
        pendingPreset.copyFrom(xBitmap);
        pendingPreset.scale = quadInfo.alpha;
        resultB = layoutInfo.createColorBuffer();
        resultA = layoutInfo.createColorBuffer();
        primaryLayer = layoutInfo.createColorBuffer();

        scratchB = layoutInfo.createMaskBuffer();
        maskA = layoutInfo.createMaskBuffer();
        maskB = layoutInfo.createMaskBuffer();

        ImageEffects.prepareBuffers(this, resultA, scratchB, resultB, maskA, primaryLayer, maskB,
                xBitmap);
    }

    static Integer runPreviewRender(MainActivity activity) {
        return activity.renderPreview();
    }

    private void clearEditBuffers() {
        resultB = null;
        primaryLayer = null;

        maskA = null;
        maskB = null;
    }

    private void clearTempBitmaps() {
        bgImage = null;
        currentPreset = null;
        pendingPreset = null;
    }

    /**
     * Runs on the main thread after ApplyTask. Page 3 keeps its old bitmap when no preset was
     * produced, but it is still flagged and re-centred.
     */
    private void applyEditResult() {
        if (currentPreset != null) {
            camera.setPageBitmap(3, currentPreset, currentPreset.scale);
        }
        camera.setPageFlag(3, 1);
        this.switchCamera(EffectTables.getIdMap(cursor.level));
        EffectApplier.applyMaterial(camera, cursor.level, cropState, handleC);
        PointF point = new PointF();
        camera.getCenter(point);
        camera.centerOn(point.x, point.y);
        camera.markDirty();

        this.clearTempBitmaps();
        this.initHelpers();
        transitionViews(true, true, true);
    }

    /**
     * Retries until a permit is free, then starts one InitTask. Bit 1 of mode blocks a second
     * retry from being queued, and a successful post always returns, so at most one delayed retry
     * is pending at a time.
     */
    private void runPendingTask() {
        // Bit 1 of mode marks a retry already queued on the main looper.
        while (this.busySemaphore.availablePermits() == 0) {
            if ((this.mode & 1) != 0) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            boolean bSuccess = handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Clear the retry bit before re-entering, or the check at the top would return
                    // at once and the task would never start.
                    MainActivity.this.mode = MainActivity.this.mode & ~1;
                    MainActivity.this.runPendingTask();
                }
            }, 100L);
            if (bSuccess) {
                this.mode = this.mode | 1;
                return;
            }
            else {
                // If the post fails, the loop waits in place instead; when DelayUtils.pauseBriefly
                // reports false the request is dropped with the bit already cleared.
                this.mode = this.mode & ~1;
                if (!DelayUtils.pauseBriefly()) {
                    return;
                }
            }
        }

        // The permit is taken here and is not released in this method on success. Only the
        // interrupt path gives it back.
        try {
            this.busySemaphore.acquire();
            // Pending dirty bits move into mode before being reset, so a request set by
            // finishEditing is seen by the task and not lost.
            this.mode = this.mode | this.dirtyFlags;
            this.dirtyFlags = 0;
            new InitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{
                    null,
                    null,
                    null
            });
        } catch (InterruptedException e) {
            this.busySemaphore.release();

            // On interrupt, clear bits 2, 4 and 8 of mode (0xe) so no half-started work stays
            // flagged. Bit 1, the retry marker, is left as is.
            this.mode = this.mode & ~0xe;
        }
    }

    /**
     * Returns 0 on success and -1 if any effect step throws. bgImage and currentPreset are
     * assigned before the try, so they are set even when rendering fails.
     */
    private int renderPhoto(
            ColorAdjustment xDrawingConfig,
            Brush xEffectConfig,
            Gradient xSampleColors,
            Segment floatConfig
    ) {
        int nRet = 0;
        Context context = this.getApplicationContext();

        PixelBuffer xBitmap = BitmapUtils.loadCacheData(context,
                EffectTables.getSaveDirName(1));

        PixelBuffer xConvertBitmap = new PixelBuffer();
        // The output is 4 bytes per pixel at the layout's 1024-based size. Its scale is the
        // matching factor, while the cached source stays at 1.0.
        xConvertBitmap.allocate(layoutInfo.size1024Alt.x, layoutInfo.size1024Alt.y, 4);

        xBitmap.scale = 1.0f;
        xConvertBitmap.scale = layoutInfo.scale1024;

        this.bgImage = xBitmap;
        this.currentPreset = xConvertBitmap;

        try {
            float fFloat = 1.0f;
            // The change flags are merged with the gradient's colour bits and bit 0x8000 is forced
            // on, while bit 0x20 is always cleared, whatever either input carried.
            int flag = xDrawingConfig.getChangedFlags()
                    | xSampleColors.color
                    | 0x8000;
            flag = flag & ~0x20;

            new PieceColors();
            int[] gradColors = PieceColors.resolveColorsFor(xEffectConfig, xSampleColors);
            ImageEffects.applyEffect(context, xBitmap, xConvertBitmap,
                    this.cursor.mode, flag, xDrawingConfig, floatConfig, xSampleColors,
                    xEffectConfig, gradColors,
                    EffectTables.getGradationIcon(this.cursor.mode),
                    EffectTables.getDefaultParams(this.cursor.mode),
                    fFloat, fFloat);

            boolean bEnable = true;
            // Modes 14 to 16 skip the layer alpha pass. Every other mode blends previewBuffer's
            // layer into the preset at full alpha.
            switch (this.cursor.mode) {
                case 14:
                case 15:
                case 16:
                    bEnable = false;
                    break;
                default:
                    break;
            }

            if (bEnable) {
                EffectTables.getDefaultLevel();

                Layers layer = new Layers();
                this.previewBuffer.fillLayer(layer);
                layer.bounds.alpha = 1.0f;

                LayerRenderer.applyLayerAlpha(layer, this.currentPreset);
                EffectTables.getDefaultLevel();
            }
        } catch (Exception ex) {
            nRet = -1;
        }

        return nRet;
    }

    /**
     * Returns 0 when loaded, -1 on decode or general failure, -2 when the bitmap is not ARGB_8888,
     * and -3 on out of memory. A null Uri returns 0 with nothing loaded.
     */
    private Integer loadPhotoFromUri(Uri xUri) {
        Integer rc = 0;
        if (xUri != null) {
            try {
                LayoutCalculator xSize = new LayoutCalculator();
                new UriUtils();
                new BitmapUtils();
                String szFilePath = UriUtils.getFilePath(this, xUri);
                photoInfo.orientation = BitmapUtils.readOrientation(szFilePath);
                photoInfo.originalOrientation = photoInfo.orientation;

                xSize.configureForDevice(
                        DeviceInfo.getMaxImageSize(),
                        SpriteRenderer.getMaxTextureSize(),
                        effectConfig.sizeMode);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, so the sample size can be chosen
                // without allocating pixels.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(szFilePath, options);
                photoInfo.sourceWidth = options.outWidth;
                photoInfo.sourceHeight = options.outHeight;

                float maxSize = photoInfo.maxSize;
                // Size mode 2 keeps the photo's own maxSize limit. Other modes use the device and
                // texture limit.
                if (effectConfig.sizeMode != 2) {
                    maxSize = xSize.maxSize;
                }

                // The sample size is the floored ratio of the larger side. For example, 4000 px
                // over a max of 1500 gives 2, so the decoder halves the image. Any remainder is
                // handled by the exact scale below.
                int widthScale = (int) (Math.floor(MathUtils.safeDivide((float) (options.outWidth), maxSize)));
                int heightScale = (int) Math.floor(MathUtils.safeDivide((float) (options.outHeight), maxSize));
                int nSamplers = Math.max(widthScale, heightScale);

                options.inJustDecodeBounds = false;
                options.inMutable = true;

                options.inSampleSize = nSamplers;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(szFilePath, options);

                float newScale = 1.0f;
                int nWidth = Math.max(bitmap.getWidth(), bitmap.getHeight());

                // Scales down so the longer side equals maxSize. For example, 2000 against 1500
                // gives 0.75. Images already within the limit are never upscaled.
                if ((nWidth > 0) && (maxSize < nWidth)) {
                    newScale = MathUtils.safeDivide(maxSize, nWidth);
                }

                if (newScale != 1.0f || photoInfo.orientation != 1) {
                    Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap, photoInfo.orientation, newScale);

                    // The source is recycled only when rotation produced a new bitmap, so a
                    // returned-as-is bitmap stays usable.
                    if (rotateBitmap != bitmap) {
                        BitmapUtils.recycleBitmap(bitmap);
                    }

                    bitmap = rotateBitmap;
                }

                xSize.updateSizes(bitmap.getWidth(), bitmap.getHeight(),
                        SpriteRenderer.getMaxTextureSize());

                overlay.imageSize.x = xSize.fitSize.x;
                overlay.imageSize.y = xSize.fitSize.y;

                // The null check comes after getWidth is already called, so a null decode is
                // caught as an exception and reported as -1.
                if (bitmap == null) {
                    rc = -1;
                } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    photoInfo.bitmap = bitmap;
                } else {
                    rc = -2;
                }
            } catch (OutOfMemoryError e) {
                rc = -3;
            } catch (Exception e) {
                rc = -1;
            }
        }

        return rc;
    }

    /**
     * Action kinds 5 and 6 report success (1). Any other kind reports -1 to the picker.
     */
    private void handleActionResult(
            int nActionKind,
            int nStatus,
            int nType
    ) {
        int nCheck = 1;
        switch (nActionKind) {
            case 5:
                if (nStatus != 1) {
                    break;
                }
                EffectTables.getDefaultLevel();
                break;
            case 6:
                this.galleryHelper.select(nType);
                break;
            default:
                nCheck = -1;
                break;
        }
        this.pickerView.showResult(nCheck);
    }

    private void finishEditing(
            int nMode,
            boolean bClearData
    ) {
        // A nonzero mode queues a background re-run through runPendingTask with dirty bit 2. Zero
        // only refreshes page alpha and redraws.
        if (nMode != 0) {
            this.busy = bClearData;
            this.savedResult = null;
            this.busy = bClearData;

            this.dirtyFlags = 2;
            this.runPendingTask();
        } else {
            camera.setPageAlpha(filterStates[cursor.mode].alpha);
            camera.setPageFlag(1, 2);
            camera.scheduleRender();
        }
    }

    static void onBitmapDecoded(MainActivity activity, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            activity.filterBar.setSourceBitmap(bitmap);
            return;
        }
        activity.updateProgress(true, null);
        activity.setToolbarState(4);
        activity.showAlert(activity.getString(R.string.error),
                activity.getString(R.string.msg_load_bitmap_unknown_error));
        activity.resetEditor();
    }

    /**
     * stateFlags bit 8 is cleared in every outcome, including exceptions. On failure the photo is
     * dropped, and -3 and -2 map to their own messages, with any other code using the generic
     * error.
     */
    static void onPhotoLoaded(MainActivity activity, Integer nResult) {
        boolean bFailed;
        try {
            if (nResult.intValue() == 0) {
                bFailed = false;
                activity.overlay.setBitmap(activity.photoInfo.bitmap);
                // If the delayed post cannot be queued, progress is ended here so the spinner does
                // not stay up.
                if (!new Handler(Looper.getMainLooper()).postDelayed(new PhotoReadyRunnable(activity), 200L)) {
                    activity.updateProgress(true, null);
                }
            } else {
                bFailed = true;
            }
        } catch (Exception e) {
            bFailed = true;
        } finally {
            activity.stateFlags &= ~8;
        }
        if (bFailed) {
            activity.photoInfo.recycle();
            activity.photoInfo = null;
            activity.resetPhotoState();
            if (activity.pendingAction != null) {
                activity.closePendingAction();
            }
            String szTitle = activity.getString(R.string.error);
            String szMessage = activity.getString(R.string.msg_load_bitmap_unknown_error);
            switch (nResult) {
                case -3:
                    szMessage = activity.getString(R.string.msg_load_bitmap_outofmemory_error);
                    break;
                case -2:
                    szMessage = activity.getString(R.string.msg_load_bitmap_format_error);
                    break;
                default:
                    break;
            }
            activity.showAlert(szTitle, szMessage);
            activity.updateProgress(true, null);
            // The original source is reopened only when no pending action took over the failure.
            if (activity.pendingAction == null) {
                activity.openImage(activity.camera.getSourceUri());
            }
        }
    }

    /**
     * Entering edit mode requires a cached image with a positive size and pixels. Otherwise
     * nothing changes.
     */
    private void setEditMode(boolean bEdit) {
        if (bEdit) {
            PixelBuffer xBitmap = BitmapUtils.loadCacheData(this, EffectTables.getSaveDirName(1));
            boolean bRet = true;
            if (xBitmap.width > 0 && xBitmap.height > 0
                    && xBitmap.pixels != null) {
                bRet = true;
            } else {
                bRet = false;
            }
            if (!bRet) {
                return;
            }
            xBitmap.scale = 1f;
            camera.setPageBitmap(4, xBitmap, xBitmap.scale);

            camera.setPageParams(4, 0, 1f);
            camera.setPageSelected(2, true);
            camera.setPageSelected(0, true);
            setEditState(true, -1, null);
            camera.setPageSelected(3, true);
            camera.setPageSelected(4, false);

            PointF point = new PointF();
            camera.getCenter(point);
            camera.centerOn(point.x, point.y);
            camera.setPageFlag(4, 1);
            camera.markDirty();

            setBarsVisibility(4);
            camera.setTouchEnabled(false);
        } else {
            // Active modes 3 and 4 leave page 2 hidden on exit. All other modes show it.
            switch (this.activeMode) {
                case 3:
                case 4:
                    camera.setPageSelected(2, false);
                    break;

                default:
                    camera.setPageSelected(2, true);
                    break;
            }
            camera.setPageSelected(0, false);

            setEditState(false, cursor.mode, filterStates[cursor.mode]);

            this.switchCamera(EffectTables.getIdMap(cursor.level));
            camera.setPageSelected(4, true);
            camera.setPageParams(4, 0, 1f);
            camera.setMaxScale(4.0f);
            camera.markDirty();

            setBarsVisibility(0);
            camera.setTouchEnabled(true);
        }
    }

    private void animateBottomBar(
            boolean bShow,
            boolean bAnimate) {
        if (!bShow) {
            View[] showView = {
                    bannerPanel
            };
            int[] nShowType = {
                    0
            };

            ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 200L, showView,
                    nShowType, null, null, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            MainActivity.refreshBars(MainActivity.this);
                            MainActivity.refreshToolbarLayouts(MainActivity.this);
                        }
                    });

            return;
        }
        View[] hideView = {
                bannerPanel
        };
        int[] nHideType = {
                0
        };

        ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 200L, null, null,
                hideView, nHideType, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                        LayoutHelper.detachFromParent(MainActivity.this.bannerPanel);
                        MainActivity.this.activeMode = 0;
                        MainActivity.this.bottomBar4.setSelection(0, MainActivity.this.currentPalette.index);
                        MainActivity.this.showOverlay(MainActivity.this.camera);
                        if (MainActivity.this.zoomLevel != 7) {
                            MainActivity.refreshBars(MainActivity.this);
                        }

                        MainActivity.this.camera.setPivot(
                                MainActivity.this.layoutInfo.layoutState.pivot.x,
                                MainActivity.this.layoutInfo.layoutState.pivot.y,
                                MainActivity.this.layoutInfo.layoutState.pivotScale);
                        MainActivity.refreshToolbarLayouts(MainActivity.this);
                        MainActivity.updateEditState(MainActivity.this);
                    }
                });
    }

    /**
     * bRtL false shows the frame and picker bars and hides the filter bars, docking the history
     * panel. True reverses that and sets activeMode to 4.
     */
    private void animateToolbars(
            boolean bRtL,
            boolean bAnimate,
            boolean bScroll
    ) {
        if (!bRtL) {

            View[] showView = {
                    this.frameBar,
                    this.bottomBar5,
                    this.pickerView
            };
            int[] nShowType = {
                    0,
                    0,
                    1
            };
            View[] hideView = {
                    this.filterBar,
                    this.bottomBar2,
                    this.bottomBar4
            };
            int[] nHideType = {
                    2,
                    2,
                    2
            };
            ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 300L, showView,
                    nShowType, hideView, nHideType, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            LayoutHelper.detachFromParent(MainActivity.this.bottomBar2);
                            LayoutHelper.detachFromParent(MainActivity.this.filterBar);
                            LayoutHelper.detachFromParent(MainActivity.this.bottomBar4);

                            int nPrev = MainActivity.this.previousStep;
                            MainActivity.this.refreshMode(MainActivity.this.activeMode);

                            MainActivity.this.historyPanel.setVisibility(View.VISIBLE);
                            MainActivity.this.historyPanel.setAlpha(1.0f);

                            MainActivity.this.historyPanel.animateIn(300);
                            MainActivity.refreshBars(MainActivity.this);
                            MainActivity.refreshToolbarLayouts(MainActivity.this);
                        }
                    });


            // The panel is added invisible now and made visible only in onFinished, once the bars
            // have finished moving.
            LayoutHelper.addViewAfter(this.rootLayout, this.historyPanel, this.camera);
            this.historyPanel.setVisibility(View.INVISIBLE);

            float fBottom = LayoutHelper.getViewHeight(this.camera)
                    - LayoutHelper.getViewHeight(this.frameBar)
                    - LayoutHelper.getViewHeight(this.bottomBar5);

            float fDragTop = this.layoutInfo.size1024.y * this.layoutInfo.layoutState.zoom;
            PointF xOffset = new PointF(this.layoutInfo.layoutState.center.x,
                    this.layoutInfo.layoutState.center.y);
            // Centres the image in the space left above the two bars. If that space is smaller
            // than the zoomed image plus the minimum size, it centres on their combined height
            // instead.
            if (fBottom < this.layoutInfo.layoutState.minSize.y + fDragTop) {
                xOffset.y = (fDragTop + this.layoutInfo.layoutState.minSize.y) * 0.5f;
            } else {
                xOffset.y = fBottom * 0.5f;
            }

            // The current center and zoom are saved so the reverse transition can restore them
            // when bScroll is set.
            this.camera.getCenter(this.layoutInfo.savedCenter);
            this.layoutInfo.savedZoom = this.camera.getZoom();
            this.camera.zoomAt(this.layoutInfo.layoutState.zoom, xOffset);

            return;
        }
        View[] showView = {
                this.filterBar,
                this.bottomBar4,
                this.bottomBar2
        };
        int[] nShowType = {
                2,
                2,
                2
        };
        View[] hideView = {
                this.historyPanel,
                this.frameBar,
                this.bottomBar5,
                this.pickerView
        };
        int[] nHideType = {
                2,
                0,
                0,
                1
        };
        ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 200L, showView,
                nShowType, hideView, nHideType, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                        LayoutHelper.detachFromParent(MainActivity.this.pickerView);
                        LayoutHelper.detachFromParent(MainActivity.this.frameBar);
                        LayoutHelper.detachFromParent(MainActivity.this.bottomBar5);
                        LayoutHelper.detachFromParent(MainActivity.this.historyPanel);
                        MainActivity.this.activeMode = 4;
                        MainActivity.this.showOverlay(MainActivity.this.camera);
                        MainActivity.refreshBars(MainActivity.this);
                        MainActivity.refreshToolbarLayouts(MainActivity.this);
                    }
                });

        if (bScroll) {
            this.camera.zoomAt(this.layoutInfo.savedZoom, this.layoutInfo.savedCenter);
        }
    }
}
