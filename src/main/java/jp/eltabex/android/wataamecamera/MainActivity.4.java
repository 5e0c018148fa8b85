package jp.eltabex.android.wataamecamera;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ToolPanels;

/**
 * Hosts the camera page view and every edit panel. The low bits of mode mark background work in
 * progress, and the *WhenIdle methods wait until mode is zero.
 */
public class MainActivity extends Activity implements View.OnTouchListener,
        jp.eltabex.android.gesture.PieceView.Listener,
        jp.eltabex.android.page.PageView.OnPageClickListener,
        jp.eltabex.android.layout.ActionPanel.ActionListener,
        jp.eltabex.android.layout.SwatchPalette.SwatchListener,
        jp.eltabex.android.layout.ActionCellView.ActionCellListener,
        jp.eltabex.android.layout.SliderBar.SliderListener,
        ResetBar.ResetListener,
        SelectionFrame.SelectionListener,
        PieceListView.ItemClickListener,
        jp.eltabex.android.ui.board.HandView.HandListener,
        jp.eltabex.android.ui.board.PieceBoardView.BoardListener,
        jp.eltabex.android.ui.board.StepperButtons.RepeatListener,
        jp.eltabex.android.ui.board.BoardPanel.Callback,
        jp.eltabex.android.filter.MenuSlider.PanelListener,
        jp.eltabex.android.filter.ToolPanel.ToolListener {

    private jp.eltabex.android.gesture.PieceView camera;
    private boolean active = true;

    // 画面サイズ
    private final Point screenSizeA = new Point();
    private final Point screenSize2 = new Point();
    private final jp.eltabex.android.filter.LayoutCalculator layoutInfo = new jp.eltabex.android.filter.LayoutCalculator();
    private int mode = 0;
    private int mode2 = 0;
    private boolean check = false;

    // 背景処理の排他用
    private final Semaphore sem1 = new Semaphore(1);

    // 現在の編集モード
    int activeMode = 0;

    private final jp.eltabex.android.filter.ColorAdjustment currentState = new jp.eltabex.android.filter.ColorAdjustment();
    private final jp.eltabex.android.filter.ColorAdjustment mSecondaryState = new jp.eltabex.android.filter.ColorAdjustment();
    private final jp.eltabex.android.filter.Segment[] filterStates = new jp.eltabex.android.filter.Segment[21];
    private final jp.eltabex.android.filter.Segment baseState = new jp.eltabex.android.filter.Segment();
    private final jp.eltabex.android.draw.shape.Layers previewBuffer = new jp.eltabex.android.draw.shape.Layers();
    private final jp.eltabex.android.draw.shape.Layers rectFirst = new jp.eltabex.android.draw.shape.Layers();
    private final PieceSet pieceSet = new PieceSet();
    private final jp.eltabex.android.filter.Brush handleA = new jp.eltabex.android.filter.Brush();
    private final jp.eltabex.android.filter.Brush handleB = new jp.eltabex.android.filter.Brush();
    private final jp.eltabex.android.filter.Brush cropRegion = new jp.eltabex.android.filter.Brush();
    private Gradient[] effectSettings = null;
    private final PanelState cursor = new PanelState();
    private final PanelState colorState = new PanelState();
    jp.eltabex.android.filter.Vec3[] backupSlots = new jp.eltabex.android.filter.Vec3[3];

    private ProgressDialog progressDialog = null; // プログレスダイアログ

    // 画像操作
    private jp.eltabex.android.drawing.PixelBuffer bgImage = null;
    private jp.eltabex.android.drawing.PixelBuffer currentPreset = null;
    private jp.eltabex.android.drawing.PixelBuffer resultA = null;
    private jp.eltabex.android.drawing.PixelBuffer resultB = null;
    private jp.eltabex.android.drawing.PixelBuffer primaryLayer = null;
    private jp.eltabex.android.drawing.PixelBuffer scratchB = null;
    private jp.eltabex.android.drawing.PixelBuffer maskA = null;
    private jp.eltabex.android.drawing.PixelBuffer maskB = null;
    private jp.eltabex.android.filter.SettingsState cacheA = new jp.eltabex.android.filter.SettingsState();
    private jp.eltabex.android.filter.SettingsState cacheB = new jp.eltabex.android.filter.SettingsState();

    /**
     * Loads in the background. The activity is held only through a WeakReference, so a pending
     * task does not keep a destroyed activity alive. In that case doInBackground returns -1 and
     * onPostExecute does nothing.
     */
    static final class UpdateTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            // activityRef is set in the constructor, so this check only matters if the field is
            // cleared later.
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.loadInBackground(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Applies the changed tint in the background and then rebuilds the pages through
     * onTintFinished.
     */
    static final class TintApplyTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        TintApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.applyTintInBackground(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onTintFinished();
                }
            }
        }
    }

    /**
     * Renders the first tint preview off the UI thread. openTintAction sets bit 2 of mode before
     * starting it.
     */
    static final class TintPrepareTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        TintPrepareTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.prepareTintInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onTintPrepared(activity, result);
                }
            }
        }
    }

    /**
     * Applies the texture in the background and then shows the result through finishTextureEdit.
     */
    static final class TextureApplyTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        TextureApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.applyTextureInBackground(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishTextureEdit();
                }
            }
        }
    }

    /**
     * Applies the effect in the background and then calls onEffectApplied.
     */
    static final class EffectApplyTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        EffectApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.applyEffectInBackground(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onEffectApplied();
                }
            }
        }
    }

    // 編集モード別にプレビューを描画します
    private Integer countPages() {
        Integer integer = 0;
        try {
            jp.eltabex.android.filter.ColorAdjustment adjustment;
            jp.eltabex.android.filter.Brush brush;
            Gradient gradient;
            jp.eltabex.android.filter.Segment segment;
            // Each mode picks which saved state pair is drawn. Mode 3 draws the tint copy
            // mSecondaryState with baseState. Mode 4 draws currentState with the stored segment
            // for cursor.mode.
            switch (activeMode) {
                case 3:
                    adjustment = mSecondaryState;
                    brush = handleA;
                    gradient = effectSettings[cursor.mode];
                    segment = baseState;
                    break;
                case 4:
                    adjustment = currentState;
                    brush = handleA;
                    gradient = effectSettings[cursor.mode];
                    segment = filterStates[cursor.mode];
                    break;
                case 5:
                    // Mode 5 draws only when bit 2 of mode is set. Otherwise it returns 0, but the
                    // finally block still releases the semaphore.
                    if ((mode & 2) != 0) {
                        adjustment = currentState;
                        brush = handleB;
                        gradient = effectSettings[cursor.mode];
                        segment = baseState;
                        break;
                    }
                    return integer;
                case 6:
                    {
                        int currentMode = mode;
                        Integer stepResult = 0;
                        // With check set, the work goes straight into the small buffers maskB and
                        // maskA at ratioA. Otherwise it renders at ratioB into primaryLayer and
                        // resultB, then scales those into maskB, maskA and scratchB.
                        if (check) {
                            int[] levels = computeValues(cropRegion.source, cropRegion.target, cropRegion.getLevel(), cropRegion.mode);
                            // Bit 2 of mode asks for the shape layer to be rendered again, and bit
                            // 4 asks for the filter layer. When a bit is clear, the buffer from
                            // the previous pass is used as it is.
                            if ((currentMode & 2) != 0) {
                                int category = EffectTables.getCategory(cropRegion.source);
                                jp.eltabex.android.filter.ImageEffects.renderByMode(this, maskB, EffectTables.getLevelType(cropRegion.source), levels,
                                        cropRegion.offset * layoutInfo.ratioA, cropRegion.spread * layoutInfo.ratioA, cropRegion.scale,
                                        layoutInfo.ratioA, EffectTables.getExtraParams(cropRegion.source), cropRegion, category,
                                        pickItem(category, backupSlots), layoutInfo.sizeSmall, layoutInfo.sizeSmall, cacheA, cacheB);
                            }
                            if ((currentMode & 4) != 0) {
                                applyFilter(colorState.level, pieceSet, maskA, layoutInfo.ratioA);
                            }
                            // The composite is built in a fresh copy, so maskB keeps the unmixed
                            // shape layer for the next pass.
                            jp.eltabex.android.drawing.PixelBuffer buffer = new jp.eltabex.android.drawing.PixelBuffer();
                            buffer.copyFrom(maskB);
                            // Default levels copy the filter layer through the mask. Any other
                            // levels blend the two layers.
                            if (jp.eltabex.android.drawing.Palettes.isDefault(levels)) {
                                jp.eltabex.android.codec.NativeImageOps.copyMasked(buffer.pixels, maskA.pixels, maskA.width, maskA.height);
                            } else {
                                jp.eltabex.android.codec.NativeImageOps.blendPixels(buffer.pixels, maskA.pixels, buffer.width, buffer.height);
                            }
                            // Blend mode 1 paints the whole composite opaque black.
                            if (cropRegion.mode == 1) {
                                jp.eltabex.android.codec.NativeScan.fillRgba(buffer.pixels, buffer.width, buffer.height, 0, 0, 0, 255);
                            }
                            scratchB.assignFrom(buffer);
                            jp.eltabex.android.filter.EffectApplier.applyMaterial(camera, colorState.level, pieceSet, cropRegion);
                            jp.eltabex.android.filter.EffectApplier.applyImage(camera, 3, scratchB);
                        } else {
                            int[] levels = computeValues(cropRegion.source, cropRegion.target, cropRegion.getLevel(), cropRegion.mode);
                            if ((currentMode & 2) != 0) {
                                int category = EffectTables.getCategory(cropRegion.source);
                                jp.eltabex.android.filter.ImageEffects.renderByMode(this, primaryLayer, EffectTables.getLevelType(cropRegion.source), levels,
                                        cropRegion.offset * layoutInfo.ratioB, cropRegion.spread * layoutInfo.ratioB, cropRegion.scale,
                                        layoutInfo.ratioB, EffectTables.getExtraParams(cropRegion.source), cropRegion, category,
                                        pickItem(category, backupSlots), layoutInfo.sizeSmall, layoutInfo.sizeSmall, cacheA, cacheB);
                                // The full-size render is scaled down into maskB, so a later pass
                                // with check set can reuse it.
                                jp.eltabex.android.drawing.BlurUtils.scaleInto(getApplicationContext(), maskB, primaryLayer);
                            }
                            if ((currentMode & 4) != 0) {
                                applyFilter(colorState.level, pieceSet, resultB, layoutInfo.ratioB);
                                jp.eltabex.android.drawing.BlurUtils.scaleInto(getApplicationContext(), maskA, resultB);
                            }
                            jp.eltabex.android.drawing.PixelBuffer buffer = new jp.eltabex.android.drawing.PixelBuffer();
                            buffer.copyFrom(primaryLayer);
                            if (jp.eltabex.android.drawing.Palettes.isDefault(levels)) {
                                jp.eltabex.android.codec.NativeImageOps.copyMasked(buffer.pixels, resultB.pixels, resultB.width, resultB.height);
                            } else {
                                jp.eltabex.android.codec.NativeImageOps.blendPixels(buffer.pixels, resultB.pixels, buffer.width, buffer.height);
                            }
                            if (cropRegion.mode == 1) {
                                jp.eltabex.android.codec.NativeScan.fillRgba(buffer.pixels, buffer.width, buffer.height, 0, 0, 0, 255);
                            }
                            // resultA keeps the full-size composite for the camera, while scratchB
                            // gets the scaled-down copy.
                            resultA.assignFrom(buffer);
                            jp.eltabex.android.drawing.BlurUtils.scaleInto(getApplicationContext(), scratchB, buffer);
                            jp.eltabex.android.filter.EffectApplier.applyMaterial(camera, colorState.level, pieceSet, cropRegion);
                            jp.eltabex.android.filter.EffectApplier.applyImage(camera, 3, resultA);
                        }
                        stepResult.intValue();
                        return integer;
                    }
                default:
                    return integer;
            }
            // Only modes 3, 4 and 5 (with bit 2 set) get here, so the four locals are always
            // assigned.
            renderFrame(adjustment, brush, gradient, segment);
        } catch (Exception ex) {
            integer = -1;
        } finally {
            sem1.release(); // セマフォ解除
            mode &= ~0xe;
        }
        return integer;
    }

    /**
     * Copies the pending edit states into the current ones, then builds currentPreset. It is
     * re-extracted from page 1 when the filter segment or brush changed, and reused from
     * pendingPreset otherwise.
     */
    private int prepareDisplayImage() {
        int redrawLayer = 0;
        Integer integer = 0;
        try {
            Context applicationContext = getApplicationContext();
            // The brush is compared only when the segment is unchanged. A change in scale, offset
            // or spread also forces re-extraction.
            boolean flag = baseState.differsFrom(filterStates[colorState.mode]);
            if (!flag) {
                jp.eltabex.android.filter.Brush brushB = handleB;
                jp.eltabex.android.filter.Brush brushA = handleA;
                if (brushB.scale == brushA.scale && brushB.offset == brushA.offset && brushB.spread == brushA.spread) {
                    flag = false;
                } else {
                    flag = true;
                }
            }
            // colorState must be copied into cursor first, because the next line indexes
            // filterStates with cursor.mode.
            colorState.copyTo(cursor);
            baseState.copyTo(filterStates[cursor.mode]);
            rectFirst.copyTo(previewBuffer);
            handleB.copyTo(handleA);
            switch (cursor.mode) {
                // Modes 14 to 16 always re-extract the image and skip the layer alpha pass below.
                // Every other mode reuses the preset when nothing changed, and always gets the
                // alpha pass.
                case 14:
                case 15:
                case 16:
                    flag = true;
                    break;
                default:
                    redrawLayer = 1;
                    break;
            }
            /* フィルタ対象画像を抽出 */
            if (flag) {
                this.currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
                // The extracted image is the size1024Alt size with 4 bytes per pixel, and it is
                // tagged with scale1024 so the page can map it back.
                this.currentPreset.allocate(layoutInfo.size1024Alt.x, layoutInfo.size1024Alt.y, 4);
                jp.eltabex.android.drawing.PixelBuffer frame = camera.getPage(1).frame;
                jp.eltabex.android.drawing.BlurUtils.scaleInto(applicationContext, this.currentPreset, frame);
                this.currentPreset.scale = layoutInfo.scale1024;
            } else {
                this.currentPreset = pendingPreset;
            }
            if (redrawLayer != 0) {
                // The effect cache is refreshed both before and after the alpha pass.
                EffectTables.refreshCache();
                jp.eltabex.android.draw.shape.Layers rect = new jp.eltabex.android.draw.shape.Layers();
                previewBuffer.copyTo(rect);
                // The layer alpha is applied at full opacity. The alpha stored in previewBuffer is
                // left as it was, because a copy is modified.
                rect.bounds.alpha = 1.0F;
                jp.eltabex.android.drawing.PixelBuffer preset = this.currentPreset;
                int width = layoutInfo.size1024Alt.x;
                jp.eltabex.android.draw.shape.LayerRenderer.applyLayerAlpha(rect, preset);
                EffectTables.refreshCache();
            }
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    static void resetCamera(MainActivity activity) {
        activity.camera.reset();
    }

    /**
     * Copies the pending shape states into the working ones and renders a fresh full-size preview
     * into currentPreset.
     */
    private int renderPreview() {
        Integer integer = 0;
        try {
            colorState.copyTo(cursor);
            cropRegion.copyTo(handleC);
            pieceSet.copyTo(cropState);
            copyWidgets(slots, backupSlots);
            currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
            currentPreset.allocate(layoutInfo.size1024Alt.x, layoutInfo.size1024Alt.y, 4);
            currentPreset.scale = layoutInfo.scale1024;
            new jp.eltabex.android.filter.PieceColors();
            int[] pieceColors = jp.eltabex.android.filter.PieceColors.resolveColors(handleC);
            // プレビューなので透過度を考慮しない
            float alpha = cropState.base.alpha;
            cropState.base.alpha = 1.0F;
            int flags = EffectTables.getCategory(handleC.source);
            jp.eltabex.android.filter.ImageEffects.renderStyled(this, currentPreset, cursor.level, cropState, pieceColors, handleC,
                    EffectTables.getLevelType(handleC.source), EffectTables.getExtraParams(handleC.source), 1.0F, flags,
                    pickItem(flags, slots), layoutInfo.sizeSmall, layoutInfo.sizeSmall, cacheA, cacheB);
            cropState.base.alpha = alpha;
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    /**
     * Returns the menu views to their default translation and alpha before removing them, so they
     * show normally when added again. It then releases the slider, the bitmap and the swatch
     * panel, and leaves edit mode.
     */
    static void closeMenu(MainActivity activity) {
        activity.menuContainer.setTranslationX(0.0F);
        activity.menuBar.setAlpha(1.0F);
        activity.menuLabel.setAlpha(1.0F);
        activity.menuIcon.setAlpha(1.0F);
        LayoutHelper.removeChild((ViewGroup) activity.menuContainer, (View) activity.menuBar);
        LayoutHelper.removeChild((ViewGroup) activity.menuContainer, (View) activity.menuLabel);
        LayoutHelper.removeChild((ViewGroup) activity.menuContainer, (View) activity.menuIcon);
        if (activity.sliderBar != null) {
            activity.sliderBar.setItems(null);
            LayoutHelper.detachFromParent(activity.sliderBar);
            // The owner and listener links are cleared so the detached views no longer point back
            // to the activity.
            activity.sliderBar.owner = null;
            activity.sliderBar = null;
        }
        jp.eltabex.android.settings.BitmapUtils.recycleBitmap(activity.menuBitmap);
        activity.menuBitmap = null;
        if (activity.swatchPanel != null) {
            LayoutHelper.detachFromParent(activity.swatchPanel);
            activity.swatchPanel.listener = null;
            activity.swatchPanel = null;
        }
        activity.activeMode = 0;
        activity.exitEditMode();
    }

    private void setupSelectionFrame() {
        if (selectionFrame == null) {
            selectionFrame = new SelectionFrame(this);
            selectionFrame.listener = this;
            selectionFrame.frameOption = jp.eltabex.android.AppConfig.getFrameOption();
        }
        selectionFrame.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, screenSize.y));
        selectionFrame.setFrame(-1, 0.0F, 0.0F, screenSize.x, screenSize.y, 0.0F);
        selectionFrame.invalidate();
        selectionFrame.setBackgroundColor(0);
        selectionFrame.applySettings(viewSettings);
    }

    static jp.eltabex.android.layout.SwatchPalette clearSwatchPanel(MainActivity activity) {
        activity.swatchPanel = null;
        return null;
    }

    /**
     * Removes the edit overlay and menu views. If a theme was applied, preset 0 is restored.
     * Camera and touch input are then disabled.
     */
    final void exitEditMode() {
        LayoutHelper.removeChild((ViewGroup) (FrameLayout) findViewById(jp.eltabex.android.wataamecamera.R.id.mainBackView), (View) editOverlayView);
        LayoutHelper.detachFromParent(menuIcon);
        LayoutHelper.detachFromParent(menuLabel);
        LayoutHelper.detachFromParent(menuBar);
        if (appliedTheme != null) {
            appliedTheme = null;
            PanelState.applyPreset(this, EffectTables.getPreset(0));
        }
        activeMode = 0;
        LayoutHelper.setEnabledState(camera, false);
        setTouchEnabled(false);
    }

    /**
     * Hides the overlay now and removes it 100 ms later. If the main handler will not accept the
     * post, it sleeps on the current thread and removes it right away.
     */
    private void hideOverlayDelayed() {
        hideView(overlayView);
        if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.removeOverlay();
            }
        }, 100L)) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {}
            removeOverlay();
        }
    }

    private void removeOverlay() {
        if (overlayPanel != null) {
            overlayPanel.dismiss();
            LayoutHelper.detachFromParent(overlayPanel);
            overlayPanel = null;
        }
    }

    // 処理中なら 100ms 後に再試行します
    private void startEditEnabledWhenIdle() {
        // When the post is accepted, this call returns and the posted run checks mode again. Only
        // when posting fails does it pause inline and loop. If the pause fails too, it gives up
        // and clears the progress display.
        while (mode != 0) {
            updateProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startEditEnabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.SleepUtils.pause()) {
                updateProgress(true, null);
                return;
            }
        }
        startEdit(true);
    }

    /**
     * Same wait-and-retry as above, but starts editing with false.
     */
    private void startEditDisabledWhenIdle() {
        while (mode != 0) {
            updateProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startEditDisabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.SleepUtils.pause()) {
                updateProgress(true, null);
                return;
            }
        }
        startEdit(false);
    }

    /**
     * Shows the finished texture on page 1, applies the effect again and refreshes the panels.
     */
    private void finishTextureEdit() {
        if (currentPreset != null) {
            camera.setPageImage(1, currentPreset, currentPreset.scale);
        }
        camera.setPageFlag(1, 1);
        jp.eltabex.android.filter.EffectApplier.applyEffect(camera, 0, effectSettings[cursor.mode], currentState, filterStates[cursor.mode]);
        updateFilterPanel(false, cursor.mode, filterStates[cursor.mode]);
        PointF center = new PointF();
        // The current center is read and set again, so the camera lays out the new page image
        // around the same point.
        camera.getCenter(center);
        camera.setCenter(center.x, center.y);
        camera.redraw();
        updateFilterButtons();
        setPreviewMode(false);
        updateLayerVisibility();
        updateToolbar();
        animatePanels(true, true, true);
    }

    // 形状編集を開きます
    private void openShapeAction() {
        // The loop only repeats through continue, when the retry could not be posted and an inline
        // pause succeeded. Every other path returns. If the camera is not ready, nothing happens.
        while (camera.isReady()) {
            setTouchEnabled(false);
            if (mode != 0) {
                updateProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
                if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.openShapeAction();
                    }
                }, 100L)) {
                    if (jp.eltabex.android.settings.SleepUtils.pause()) {
                        continue;
                    }
                    setTouchEnabled(true);
                    updateProgress(true, null);
                }
                return;
            }
            updateToolbar();
            try {
                // pendingPreset is cleared first, so the error handler knows whether the
                // preparation got as far as setting a new one.
                pendingPreset = null;
                activeMode = 6;
                // Levels with no shape index are forced to shape mode 1.
                if (EffectTables.getShapeIndex(cursor.level) == -1) {
                    shapeMode = 1;
                }
                lastShapeMode = shapeMode;
                new ToolPanels();
                ToolPanels.setup(this, bottomBar, activeMode, viewSettings.toolScale, screenSize);
                setupModeTools(activeMode, lastShapeMode);
                storeViewState(camera);
                // The working copies are loaded from the current states here. renderPreview later
                // copies them back the other way.
                cursor.copyTo(colorState);
                cropState.copyTo(pieceSet);
                handleC.copyTo(cropRegion);
                copyWidgets(backupSlots, slots);
                initShapeWork();
                new ShapePrepareTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
                int index;
                // Panel selection index 1 means shape mode 1, and every other mode uses index 0.
                if (shapeMode != 1) {
                    index = 0;
                } else {
                    index = 1;
                }
                shapePanel.setSelection(index);
                setModeIndex(index);
                setupSelectionFrame();
                shapePanel.setRange(pieceSet.minValue, pieceSet.maxValue);
                selectLevel(colorState.level);
                shapePanel.setBlendMode(cropRegion.mode);
                int panelHeight = LayoutHelper.getViewHeight(shapePanel);
                // The panel is placed just above the bottom bar, using its measured height.
                LayoutHelper.setVerticalBounds(shapePanel, screenSize.y - panelHeight - LayoutHelper.getViewHeight(bottomBar), panelHeight);
            } catch (Exception ex) {
                onShapeActionError();
                return;
            }
            animateShapePanels(false, true, true);
            return;
        }
    }

    /**
     * Restores a preview image and the saved camera transform after a failed open. Without a
     * pending preset it uses a copy of page 3's frame.
     */
    private void onShapeActionError() {
        if (pendingPreset != null) {
            currentPreset = pendingPreset;
        } else {
            jp.eltabex.android.gesture.Page page = camera.getPage(3);
            currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
            currentPreset.copyFrom(page.frame);
            currentPreset.scale = page.frameScale;
        }
        camera.setTransform(layoutInfo.savedTransform);
        layoutInfo.currentTransform = camera.getTransform();
        restoreShapeLayers();
        finishLoad();
        showErrorDialog(getString(jp.eltabex.android.wataamecamera.R.string.error),
                getString(jp.eltabex.android.wataamecamera.R.string.msg_open_shape_action_error));
    }

    private Integer requestRefresh() {
        Integer integer = 0;
        try {
            // Sets bits 1 and 2 of mode2 before rebuilding the preview.
            mode2 |= 6;
            rebuildPreview(false);
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    /**
     * Applies the current material, redraws the camera and clears the same mode bits that
     * countPages clears.
     */
    static void applyMaterialAndRedraw(MainActivity activity) {
        jp.eltabex.android.filter.EffectApplier.applyMaterial(activity.camera, activity.colorState.level, activity.pieceSet, activity.cropRegion);
        activity.camera.redraw();
        activity.mode &= ~0xe;
    }

    /**
     * Same wait-and-retry as the edit starters, but starts adjusting with false.
     */
    private void startAdjustDisabledWhenIdle() {
        while (mode != 0) {
            updateProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startAdjustDisabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.SleepUtils.pause()) {
                updateProgress(true, null);
                return;
            }
        }
        startAdjust(false);
    }

    /**
     * Same wait-and-retry, but starts adjusting with true.
     */
    private void startAdjustEnabledWhenIdle() {
        while (mode != 0) {
            updateProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startAdjustEnabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.SleepUtils.pause()) {
                updateProgress(true, null);
                return;
            }
        }
        startAdjust(true);
    }

    // 色調編集を開きます
    private void openTintAction() {
        // Same retry pattern as openShapeAction, but it waits on bit 1 of busyFlags instead of
        // mode.
        while (camera.isReady()) {
            setTouchEnabled(false);
            if ((busyFlags & 1) != 0) {
                updateProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
                if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.openTintAction();
                    }
                }, 100L)) {
                    if (jp.eltabex.android.settings.SleepUtils.pause()) {
                        continue;
                    }
                    setTouchEnabled(true);
                    updateProgress(true, null);
                }
                return;
            }
            updateToolbar();
            try {
                pendingPreset = null;
                activeMode = 3;
                menuBar.setStyle(0, viewSettings.toolStyle);
                storeViewState(camera);
                // The current tint and segment are saved into mSecondaryState and baseState.
                // Later, finishTint compares these copies against the current state to see whether
                // anything changed.
                currentState.copyTo(mSecondaryState);
                filterStates[cursor.mode].copyTo(baseState);
                updateTintPreview();
                // The preview is refreshed both before and after the zoom to the edit frame.
                camera.zoomTo(layoutInfo.editFrame.center.x, layoutInfo.editFrame.center.y, layoutInfo.zoomScale);
                menuBar.setStyle(0, viewSettings.toolStyle);
                updateTintPreview();
                int panelHeight = LayoutHelper.getViewHeight(tintPanel);
                LayoutHelper.setTopMargin(tintPanel, screenSize.y - panelHeight - LayoutHelper.getViewHeight(bottomBar));
                // Bit 2 marks the prepare task as running. The countPages finally block clears it,
                // and the *WhenIdle methods wait for it.
                mode |= 2;
                new TintPrepareTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
            } catch (Exception ex) {
                onTintActionError();
                return;
            }
            animateTintPanels(false, true);
            return;
        }
    }

    /**
     * Falls back to a copy of page 1's frame when no pending preset exists, then closes the tint
     * panel as if the edit had finished.
     */
    private void onTintActionError() {
        if (pendingPreset != null) {
            currentPreset = pendingPreset;
        } else {
            jp.eltabex.android.gesture.Page page = camera.getPage(1);
            currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
            currentPreset.copyFrom(page.frame);
            currentPreset.scale = page.frameScale;
        }
        closeTintPanel();
        onTintFinished();
        showErrorDialog(getString(jp.eltabex.android.wataamecamera.R.string.error),
                getString(jp.eltabex.android.wataamecamera.R.string.msg_open_tint_action_error));
    }

    /**
     * Runs on a worker thread. check is cleared so that later passes in countPages take the
     * full-size path.
     */
    private Integer prepareTintInBackground() {
        Integer integer = 0;
        try {
            setPreviewMode(true);
            check = false;
            renderFrame(mSecondaryState, handleA, effectSettings[cursor.mode], baseState);
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    /**
     * Waits for mode to reach zero using the same retry pattern. closingMode 7 shows the finishing
     * message instead of the processing message.
     */
    private void finishTintWhenIdle() {
        while (mode != 0) {
            updateProgress(false, getString(closingMode == 7 ? jp.eltabex.android.wataamecamera.R.string.msg_finishing
                    : jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.finishTintWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.SleepUtils.pause()) {
                updateProgress(true, null);
                return;
            }
        }
        finishTint();
    }

    private void finishTint() {
        setTouchEnabled(false);
        closeTintPanel();
        // 色調が変わった場合だけ背景で適用します
        if (jp.eltabex.android.filter.ColorAdjustment.differs(currentState, mSecondaryState)
                || currentState.intensity != mSecondaryState.intensity) {
            updateProgress(false, getString(closingMode == 7 ? jp.eltabex.android.wataamecamera.R.string.msg_finishing
                    : jp.eltabex.android.wataamecamera.R.string.msg_processing));
            // This task uses execute, not the thread pool used by the prepare tasks.
            new TintApplyTask(this).execute(new Void[]{null, null, null});
            return;
        }
        // Nothing changed, so the image from before the edit is shown again without any background
        // work.
        currentPreset = pendingPreset;
        onTintFinished();
    }

    /**
     * Puts the results back onto the pages. Page 0 is hidden and page 2 is shown, and both image
     * pages get flag 1 before the effect is applied again.
     */
    private void onTintFinished() {
        if (bgImage != null) {
            camera.setPageImage(0, bgImage, 1.0F);
        }
        if (currentPreset != null) {
            camera.setPageImage(1, currentPreset, currentPreset.scale);
        }
        camera.setPageVisible(0, false);
        camera.setPageVisible(2, true);
        camera.setPageFlag(0, 1);
        camera.setPageFlag(1, 1);
        jp.eltabex.android.filter.EffectApplier.applyEffect(camera, 0, effectSettings[cursor.mode], currentState, filterStates[cursor.mode]);
        PointF center = new PointF();
        camera.getCenter(center);
        camera.setCenter(center.x, center.y);
        camera.redraw();
        resetTintControls();
        updateToolbar();
        animateTintPanels(true, true);
    }
}
