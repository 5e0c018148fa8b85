package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.DisplayUtils;
import jp.eltabex.android.ad.AdController;
import jp.eltabex.android.ad.AdLoader;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.gesture.Sprite;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.ImageEffects;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Resampler;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.CaptionedLayout;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.HelpOverlay;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.MenuButton;
import jp.eltabex.android.layout.MessageDialog;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.ViewAnimator;

public class MainActivity extends Activity implements View.OnTouchListener, PieceView.Listener, AdLoader.Listener,
        MenuButton.Listener, HelpOverlay.Listener, MessageDialog.Listener, ActionCellView.ActionCellListener,
        ResetBar.ResetListener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener,
        HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener, BoardPanel.Callback,
        MenuSlider.PanelListener, ToolPanel.ToolListener {

    /**********************
     * MEMBER VARIABLES
     **********************/
    private PieceView camera;
    private boolean active = true;

    /**
     * screenSize is handed to the view animator and used for the save overlay's layout, so it must
     * be filled in before either runs.
     */
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();

    private final Point downPoint = new Point();

    private final LayoutCalculator layoutInfo = new LayoutCalculator();

    private AdController adController = null;

    /**
     * 状態フラグ
     */
    private int mode = 0;
    private boolean busy = false;

    private final Semaphore busySemaphore = new Semaphore(1);

    int activeMode = 0;

    private final PieceSet pieceSet = new PieceSet();

    private final Brush cropRegion = new Brush();

    /**
     * ステートフラグ
     */
    private int flags = 0;

    FrameLayout rootLayout = null;
    StepperButtons bottomBar2 = null;
    private MenuSlider dialog = null;


    /**
     * Each task holds only a weak reference, so a destroyed activity can still be collected; the
     * background step returns -1 and the post step does nothing once it is gone.
     */
    final static class ApplyTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        ApplyTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.applyEdits(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.applyEditResult();
                }
            }
        }

    }

    final static class AdTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        AdTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.loadStockedAd(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.hideLoading();
                }
            }
        }

    }

    final static class CountTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        CountTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.countTiles();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast is safe only because countTiles' result or the -1 fallback is always an
            // Integer.
            Integer ret = (Integer) result;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    MainActivity.onTilesCounted(act, ret);
                }
            }
        }

    }

    final static class ApplyEffectsTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        ApplyEffectsTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.applyEffects(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.applyEditsAndRedraw();
                }
            }
        }

    }

    final static class UpdateTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        UpdateTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.loadEffects(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.finishLoad();
                }
            }
        }

    }

    final static class LoadSessionTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        LoadSessionTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.loadSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    MainActivity.onSessionLoaded(act, res);
                }
            }
        }

    }

    final static class CountPhotosTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        CountPhotosTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.countPhotos();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    MainActivity.onSaveFinished(act, res);
                }
            }
        }

    }

    private void finishPick(boolean failed) {
        // Re-initialises the camera only when the page is not wide, flag bit 2 is set, flag bit 4
        // is clear and no slide menu is open; otherwise the current view is left untouched after
        // the picker returns.
        if (!camera.isPageWide() && (flags & 2) != 0 && (flags & 4) == 0 && dialog == null) {
            initCamera();
        }
        if (failed) {
            showAlert(getString(R.string.error), getString(R.string.msg_load_bitmap_unknown_error));
        }
        // Clears the bit that pickImage sets before launching the picker, so the picking state
        // ends here whether or not loading failed.
        flags &= ~8;
    }

    private void transitionViews(final boolean reverse, boolean showConfirm, boolean animated) {
        if (!reverse) {
            // The integer arrays give the target visibility state of each view in the array beside
            // them, in the same order.
            View[] buff = new View[] { activeView, bottomBar5, pickerView };
            View[] buff2 = new View[] { bottomBar2, bottomBar4 };
            int[] visible = new int[] { 0, 0, 1 };
            int[] visible2 = new int[] { 2, 2 };
            ViewAnimator.animateViews(rootLayout, camera, screenSize, showConfirm, 300L, buff,
                    visible, buff2, visible2, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            LayoutHelper.detachFromParent(bottomBar2);
                            LayoutHelper.detachFromParent(bottomBar4);
                            // アクティブになるViewにセットするデータ群
                            activeView.setSwatch(pieceSet.swatchRow, pieceSet.swatchCol);
                            activeView.selectValue(cropRegion.value, cropRegion.subValue);
                            refreshMode(activeMode);

                            historyPanel.setVisibility(View.VISIBLE);
                            historyPanel.setAlpha(1f);
                            historyPanel.showHandlesDelayed(300);

                            MainActivity.refreshControls(MainActivity.this);
                            MainActivity.refreshLayout(MainActivity.this);
                        }
                    });

            // historyPanel is inserted above the camera but kept invisible until the animation
            // finishes, when it is faded in and its handles are shown.
            LayoutHelper.addViewAfter(rootLayout, historyPanel, camera);
            historyPanel.setVisibility(View.INVISIBLE);
            PointF offset = new PointF(layoutInfo.layoutState.focus.x, layoutInfo.layoutState.focus.y);
            // The offset is applied before zoomAt so that zooming happens around the saved focus
            // point from the current position.
            camera.setOffset(layoutInfo.offset);
            // The current zoom is stored in padding so that the reverse transition can zoom back
            // to it.
            layoutInfo.padding = camera.getZoom();
            camera.zoomAt(layoutInfo.layoutState.zoom, offset);
            return;
        } else {
            View[] buff = new View[] { bottomBar4, bottomBar2 };
            View[] buff2 = new View[] { historyPanel, activeView, bottomBar5, pickerView };
            int[] visible = new int[] { 2, 2 };
            int[] visible2 = new int[] { 2, 0, 0, 1 };
            ViewAnimator.animateViews(rootLayout, camera, screenSize, showConfirm, 200L, buff,
                    visible, buff2, visible2, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            LayoutHelper.detachFromParent(pickerView);
                            LayoutHelper.detachFromParent(activeView);
                            LayoutHelper.detachFromParent(bottomBar5);
                            LayoutHelper.detachFromParent(historyPanel);
                            // Resets the active mode only after the edit views have been detached,
                            // so refreshControls sees the closed state.
                            activeMode = 0;
                            showOverlay(camera);
                            MainActivity.refreshControls(MainActivity.this);
                            MainActivity.refreshLayout(MainActivity.this);
                        }
                    });

            // Without animation the camera keeps its current zoom instead of returning to the
            // stored padding and offset.
            if (animated) {
                camera.zoomAt(layoutInfo.padding, layoutInfo.offset);
            }
        }
    }

    static void onSaveFinished(MainActivity act, Integer res) {
        act.showProgress(true, null);
        if (res.intValue() == 0) {
            new ToolPanels();
            LayoutHelper.detachFromParent(act.zoomHelper);

            ColorScheme colorPalette = act.currentPalette;
            Point sSize = act.screenSize;
            String msg = act.getString(R.string.msg_save_bitmap_success);
            ColorScheme scheme = colorPalette.copy();
            String[] titles = new String[] { act.getString(R.string.preview_title_back_to_preview),
                    act.getString(R.string.preview_title_back_to_top),
                    act.getString(R.string.preview_title_close_app) };
            String[] subtitles = new String[] { act.getString(R.string.preview_sub_title_back_to_preview),
                    act.getString(R.string.preview_sub_title_back_to_top),
                    act.getString(R.string.preview_sub_title_close_app) };
            HelpOverlay enhancedHelpOverlay = new HelpOverlay(act);
            Context context = enhancedHelpOverlay.getContext();
            int mHelpSize = DisplayUtils.toPixels(120.0f);
            int helpIconSize = DisplayUtils.toPixels(120.0f);
            TextView textView = new TextView(context);
            textView.setTextColor(enhancedHelpOverlay.selectedColor);
            textView.setBackgroundColor(0);
            DisplayUtils.applyTitleFont();
            textView.setTextSize(18.0f);
            textView.setGravity(17);
            textView.setText(msg);
            textView.setLayoutParams(new LinearLayout.LayoutParams(mHelpSize, helpIconSize));
            textView.setBackgroundColor(0);
            enhancedHelpOverlay.titleView = textView;
            LayoutHelper.addViewSafely(enhancedHelpOverlay, enhancedHelpOverlay.titleView);

            for (int i = 0; i < 3; i++) {
                CaptionedLayout cell = new CaptionedLayout(context);
                cell.setTag(Integer.valueOf(i));
                // This background is overridden to transparent a few lines later.
                cell.setBackgroundColor(-15000805);
                cell.setLabelColor(enhancedHelpOverlay.selectedColor);
                TextView textView2 = cell.label;
                DisplayUtils.applyLabelFont();
                textView2.setTextSize(14.0f);
                // The label is set to the first subtitle here and then replaced with the per-item
                // subtitle by setContent below.
                cell.label.setText(subtitles[0]);
                LayoutHelper.setClickListenerSilent(cell, enhancedHelpOverlay);
                cell.setOnTouchListener(enhancedHelpOverlay);
                cell.setLayoutParams(new FrameLayout.LayoutParams(mHelpSize, helpIconSize));
                cell.setBackgroundColor(0);

                TextView textView2_ = new TextView(context);
                textView2_.setTextColor(enhancedHelpOverlay.selectedColor);
                textView2_.setBackgroundColor(0);
                DisplayUtils.applyTitleFont();
                textView2_.setTextSize(18.0f);
                textView2_.setGravity(17);
                textView2_.setText(titles[i]);
                textView2_.setLayoutParams(new LinearLayout.LayoutParams(mHelpSize, helpIconSize));
                textView2_.setBackground(LayoutHelper.createStrokeDrawable(enhancedHelpOverlay.selectedColor));
                cell.setContent(textView2_, subtitles[i], (int) (mHelpSize * 0.4f));

                int size = (int) (0.6f * mHelpSize);
                // Centres a square icon of 60% of the cell width; horizontally the inset is
                // (w-size)/2, and vertically it is centred within 67.5% of the cell, for example
                // w=360 gives size=216, left 72 and top 13.
                textView2_.setLayoutParams(LayoutHelper.linearParams((int) ((mHelpSize - size) * 0.5f),
                        (int) ((mHelpSize * 0.675f - size) * 0.5f), size, size));
                enhancedHelpOverlay.items.add(cell);
                enhancedHelpOverlay.labels.add(textView2_);
                LayoutHelper.addViewSafely(enhancedHelpOverlay, cell);
            }
            int sx = sSize.x;
            int sy = sSize.y;

            int cellWidth = DisplayUtils.toPixels(120.0f);
            int cellHeight = DisplayUtils.toPixels(120.0f);
            // Cell width is capped at 80% of the screen width so that narrow screens still fit a
            // cell.
            int maxCellWidth = (int) (sx * 0.8f);
            if (cellWidth > maxCellWidth) {
                cellWidth = maxCellWidth;
            }
            int titleHeight = (int) (0.25f * sy);
            LayoutHelper.setBounds(enhancedHelpOverlay.titleView, 0, 0, sx, titleHeight);
            int margin = (int) (cellHeight * 0.5f);
            // 全体の高さのバランスがよくなるようにY方向の位置を設定
            int y = (int) ((sy - cellHeight * 2.0f - margin) * 0.5f);
            // 画面の横方向の中心になるように横のマージン
            int x = (int) ((sx - (cellWidth * 2 + margin)) * 0.5f);
            // 二行目のセルのY位置
            int margin2 = y + cellWidth + margin;
            // 一つ目の項目の配置
            if (enhancedHelpOverlay.items.size() > 0) {
                LayoutHelper.setMargins((View) enhancedHelpOverlay.items.get(0), x, y);
            }
            // 二つ目の項目の配置
            if (enhancedHelpOverlay.items.size() > 1) {
                LayoutHelper.setMargins((View) enhancedHelpOverlay.items.get(1), cellWidth + margin + x, y);
            }
            // 三つ目の項目の配置
            if (enhancedHelpOverlay.items.size() > 2) {
                LayoutHelper.setMargins((View) enhancedHelpOverlay.items.get(2), x, margin2);
            }

            enhancedHelpOverlay.setBackgroundColor(ColorUtils.multiplyAlpha(-1, 0.8f));
            enhancedHelpOverlay.setSwatchColor(scheme.accent);
            enhancedHelpOverlay.listener = act;

            act.zoomHelper = enhancedHelpOverlay;

            LayoutHelper.addViewSafely(act.rootLayout, act.zoomHelper);

            act.animateOverlay(false);

            boolean showInt2 = false;
            // The interstitial-and-review logic runs only in stage 0, and the attempt counter
            // moves only once per shown cycle because shown is set to 1 here.
            if (act.effectConfig.stage == 0) {
                boolean showInt = false;
                if (act.effectConfig.shown == 0) {
                    showInt = true;
                    act.effectConfig.shown = 1;
                    act.effectConfig.attempts++;
                    // The review dialog is offered on the 2nd, 5th and 20th attempt and then on
                    // every multiple of 15 above 20, for example 30, 45 and 60.
                    if (act.effectConfig.attempts == 2 || act.effectConfig.attempts == 5 || act.effectConfig.attempts == 20
                            || (act.effectConfig.attempts > 20 && (act.effectConfig.attempts % 15 == 0))) {
                        showInt2 = true;
                        act.showReviewDialog();
                    }
                }
                if (showInt) {
                    act.effectConfig.requestAd(act, EffectTables.getFileDirName(0));
                }
            }
            // When the review dialog was shown, no interstitial is displayed, so the two never
            // appear together.
            if (!showInt2) {
                if (act.interstitialAd != null) {
                    if (act.interstitialAd.isLoaded()) {
                        act.interstitialAd.show();
                    } else if (!act.adsEnabled) {
                        act.adsEnabled = true;
                        act.loadFirstInterstitialAd();
                    }
                }
            }
        } else {
            Toast.makeText(act, act.getString(R.string.msg_save_bitmap_error), Toast.LENGTH_LONG).show();
        }
        act.paused = false;
    }

    private void pickImage(boolean gallery) {
        gridVisible = gallery;

        // 画像をギャラリーから読み込む
        setViewsEnabled(false);
        Intent i = null;
        if (gridVisible) {
            // Below API 19 ACTION_OPEN_DOCUMENT does not exist, so GET_CONTENT is used; from 19
            // on, OPEN_DOCUMENT with the openable category returns streamable content.
            if(Build.VERSION.SDK_INT < 19){
                i = new Intent(Intent.ACTION_GET_CONTENT);
            }else{
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
            }
            // タイプを設定
            i.setType("image/*");

        } else {
            i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        boolean showInt = false;
        // Sets flag bit 8 before any activity is started; finishPick clears it again when the
        // result has been handled.
        flags |= 8;
        // resolveActivity finds no handler when no app supports the intent, and any exception from
        // launching is swallowed, so both cases fall through to the document picker below.
        try{
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(i, 1001);
                showInt = true;
            }
        }catch(Exception e){

        }
        // 対応するアプリがない場合はドキュメント選択で開く
        if (!showInt) {
            if(Build.VERSION.SDK_INT < 19){
                i = new Intent(Intent.ACTION_GET_CONTENT);
            }else{
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
            }
            // タイプを設定
            i.setType("image/*");
            // This second launch is not guarded, so it throws if no app can handle the document
            // intent either.
            startActivityForResult(i, 1001);
        }
    }

    static void onSessionLoaded(MainActivity act, Integer res) {
        boolean error = false;
        try {
            if (act.camera.renderer.rendering) {
                // Waits up to 50 polls of 100 ms, about 5 seconds, for the renderer to finish
                // before the session result is applied; after that it continues even if rendering
                // is still running.
                for (int i = 0; i < 50; i++) {
                    if (!act.camera.renderer.rendering) {
                        break;
                    }
                    // Thread.sleep throws InterruptedException, which the catch below turns into
                    // the error path.
                    Thread.sleep(100);
                }
            }
            // Any non-zero result, including the -1 returned when the activity was already
            // collected, is treated as a load failure.
            if (res == 0) {
                act.closeSession();
                act.setViewsEnabled(true);
                LayoutHelper.setEnabledState(act.camera, true);
                act.updateOverlay(2);
                // Page 0 is deselected before the edit state is restored and page 2 is selected
                // after it, so the restored edit state is applied while neither of these two pages
                // is the active one.
                act.camera.setPageSelected(0, false);
                act.setEditState(false, act.cursor.mode, act.filterStates[act.cursor.mode]);
                act.camera.setPageSelected(2, true);
                act.camera.markDirty();
                act.finishSession();
                act.effectConfig.shown = 1;
            } else {
                error = true;
            }
        } catch (Exception e) {
            error = true;
        }
        // On failure the progress indicator is hidden, the overlay switches to state 4 and the
        // partial session is released before the alert is shown.
        if (error) {
            act.showProgress(true, null);
            act.updateOverlay(4);
            act.releaseSession();
            act.showAlert(act.getString(R.string.error), act.getString(R.string.msg_load_session_error));
        }
    }

    private void updateDialog(boolean show) {
        if (dialog != null) {
            dialog.touchEnabled = false;
            dialog.slideMenu(true, show);
        }
    }

    static void resetAll(MainActivity act) {
        act.resetLayers();
        act.resetPanels();
        act.resetToolbar();
    }

    static void onTilesCounted(MainActivity act, Integer ret) {
        if (ret == 0) {
            act.camera.setPageSelected(0, true);
            act.camera.setPageSelected(2, false);
            ImageEffects.applyAdjustments(act.camera, 0, act.currentState);
            PointF f = new PointF();
            // Both the offset and the centre point are reset to the origin after the adjustments
            // are reapplied to page 0.
            act.camera.setOffset(f);
            act.camera.centerOn(f.x, f.y);
            act.camera.markDirty();
        } else {
            act.showTintOpenError();
        }
        // Clears mode bits 1 to 3 (mask 0xe) whether counting succeeded or not, so the busy state
        // always ends.
        act.mode &= ~0xe;
    }

    private void beginProcessing(boolean requiresProcessing) {
        setViewsEnabled(false);

        clearSecondaryBuffers();

        // When processing is needed, the cached preset is dropped and effects run on a background
        // task whose completion calls applyEditsAndRedraw; otherwise the pending preset is
        // promoted and the redraw happens synchronously.
        if (requiresProcessing) {
            cachedPreset = null;
            showProgress(false, getString(R.string.msg_processing));

            new ApplyEffectsTask(this).execute(new Void[] { null, null, null });
        } else {
            this.currentPreset = this.pendingPreset;
            applyEditsAndRedraw();
        }
    }

    private void loadOverlays(boolean separate) {
        // 表示用ビットマップ
        resultA = BitmapUtils.loadCacheData(this, EffectTables.getSaveDirName(2));
        resultA.scale = layoutInfo.scale512;
        // イメージマップ
        scratchB = BitmapUtils.loadCacheData(this, EffectTables.getSaveDirName(3));
        scratchB.scale = layoutInfo.scale512Alt;

        final Sprite recentCameraView = camera.getPage(1);
        final PixelBuffer recentBitmap = recentCameraView.frame;
        // Only when separate is true is the page-1 frame copied into its own buffer, so later
        // resampling cannot alter the pending preset; the page's alpha becomes the copy's scale.
        if (separate) {
            pendingPreset = new PixelBuffer();
            pendingPreset.copyFrom(recentBitmap);
            pendingPreset.scale = recentCameraView.alpha;
        }
        // 中間処理ビットマップ
        resultB = layoutInfo.createLayoutBuffer();
        maskA = layoutInfo.createAltBuffer();

        // Both intermediate buffers are filled from the same page-1 frame after they are created
        // with their layout sizes.
        Resampler.resizeIntoBoth(this, resultB, maskA, recentBitmap);
    }

}
