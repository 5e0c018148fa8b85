package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentForm;
import java.lang.ref.WeakReference;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;
import jp.eltabex.android.crop.PointGroup;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.ScaleUtils;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceColors;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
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
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.layout.TextCell;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.settings.ViewAnimator;

public class MainActivity extends Activity implements View.OnTouchListener,
        PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener,
        SwatchPalette.SwatchListener, ActionCellView.ActionCellListener, SliderBar.Listener,
        ResetBar.Listener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener,
        HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener,
        BoardPanel.Callback, MenuSlider.PanelListener, ToolPanel.ToolListener {
    private PieceView camera;
    private boolean active = true;
    private ConsentForm consentForm = null;
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    private ImageSlot adController = null;
    private int mode = 0;
    private boolean busy = false;
    private final PieceSet pieceSet = new PieceSet();
    private final Brush handleB = new Brush();
    private final Brush cropRegion = new Brush();
    private int flags = 0;
    FrameLayout rootLayout = null;
    PieceListView bottomBar3 = null;
    private BoardPanel activeView = null;
    private ColorScheme currentPalette = new ColorScheme();
    private final PanelState colorState = new PanelState();

    /**
     * Each task keeps a weak reference so a running task does not hold the activity; if it has
     * been collected, the work and the callback are skipped and -1 is returned.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.applyEdits(activity);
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
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.adNetwork(activity);
                }
            }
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

    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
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

        /**
         * The result is cast to Integer before the reference is checked; doInBackground returns -1
         * when the activity is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onTilesCounted(activity, integer);
                }
            }
        }
    }

    static final class RedrawTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        RedrawTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareRedraw(activity);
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

    static final class UpdateTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.loadInBackground(activity);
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

    static final class SessionLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SessionLoadTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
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
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onSessionLoaded(activity, integer);
                }
            }
        }
    }

    static final class PhotoCountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PhotoCountTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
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
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onPhotosCounted(activity, integer);
                }
            }
        }
    }

    /**
     * Converts a rectangle in screen coordinates into the 1024-based image space by undoing the
     * view offset, the camera zoom and the layout scale; the result is stored as a center plus a
     * normalized angle.
     */
    private void applyCropRect(int kind, RectF rect, float degrees) {
        switch (kind) {
            case 5: {
                // The inverse scale divides by both zoom and scale1024; with zoom 2 and scale1024
                // 0.5 it is 1, so screen distances map one to one.
                float inverseScale = 1.0F / camera.getZoom() / layoutInfo.scale1024;
                PointF position = camera.getPosition();
                float left = (rect.left - position.x) * inverseScale;
                float top = (rect.top - position.y) * inverseScale;
                // Half the converted width; adding it to left and top gives the center, so the
                // center's y also uses the width and assumes a square rectangle.
                float half = Math.abs((rect.right - position.x) * inverseScale - left) * 0.5F;
                handleB.offset = left + half;
                handleB.spread = top + half;
                handleB.scale = MathUtils.normalizeDegrees(degrees);
                break;
            }
            case 6:
                // Kind 6 depends on the active panel mode: mode 0 writes into cropRegion, mode 1
                // hands the raw inputs to pieceSet at the current color level, and any other mode
                // ignores the rectangle.
                switch (activeView.mode) {
                    case 0: {
                        float inverseScale = 1.0F / camera.getZoom() / layoutInfo.scale1024;
                        PointF position = camera.getPosition();
                        float left = (rect.left - position.x) * inverseScale;
                        float top = (rect.top - position.y) * inverseScale;
                        float half = Math.abs((rect.right - position.x) * inverseScale - left) * 0.5F;
                        cropRegion.offset = left + half;
                        cropRegion.spread = top + half;
                        cropRegion.scale = MathUtils.normalizeDegrees(degrees);
                        return;
                    }
                    case 1:
                        pieceSet.applyRect(colorState.level, 1.0F / camera.getZoom() / layoutInfo.scale1024,
                                camera.getPosition(), rect, degrees);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void loadTrimmingImage(Uri uri) {
        // A progress dialog is shown only if none is already open, so a caller's own message is
        // kept.
        if (progressDialog == null) {
            showProgress(false, getString(R.string.msg_load_image_2));
        }
        try {
            // The previous overlay is released before the new CropView takes the overlay field.
            releaseOverlay();
            adController = new ImageSlot();
            adController.uri = uri;
            CropView cropView = new CropView(this);
            cropView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            cropView.listener = this;
            cropView.layoutViews(rootLayout.getWidth(), rootLayout.getHeight());
            cropView.applyTheme(currentPalette);
            cropView.setTitle(getString(R.string.title_trimming_view));
            cropView.setRightLabel(getString(R.string.done));
            cropView.setLeftLabel(getString(R.string.back));
            cropView.setPageTexts(EffectTables.getImageLayoutNames(this));
            cropView.setCustomAspect(downPoint);
            overlay = cropView;
            LayoutHelper.addViewSafely((ViewGroup) (FrameLayout) findViewById(R.id.mainBackView), (View) overlay);
            // The image is decoded asynchronously; the crop view is already attached, so it shows
            // while loading runs.
            new UriLoadTask(this).execute(new Uri[]{uri, null, null});
        } catch (Exception e1) {
            // Clears the bit with value 8 in flags so the failed load leaves no pending state
            // behind.
            flags &= -9;
            updateOverlay(4);
            showProgress(true, null);
            handleLoadFailure(true);
            // Views are re-enabled here only when no camera fragment is present; otherwise they
            // stay as they were.
            if (cameraFragment == null) {
                setViewsEnabled(camera.isPageWide());
            }
        }
    }

    private void showOverlay(View view) {
        if (displayState.enabled) {
            switch (activeMode) {
                case 3:
                case 4:
                    LayoutHelper.detachFromParent(bottomBar3);
                    return;
                default:
                    LayoutHelper.addViewAfter(rootLayout, bottomBar3, view);
                    return;
            }
        } else {
            LayoutHelper.detachFromParent(bottomBar3);
        }
    }

    /**
     * The single button only closes the dialog; button sounds are turned off for both button
     * slots.
     */
    private void showAlert(String title, String message) {
        android.support.v7.app.b dialog = new android.support.v7.app.b.a(this,
                R.style.XPAAlertDialogStyle).a(title).b(message)
                .a(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {}
        }).b();
        dialog.a(-1).setSoundEffectsEnabled(false);
        dialog.a(-2).setSoundEffectsEnabled(false);
    }

    private void showConfirmDialog(String title, String message, String positiveText,
                                   DialogInterface.OnClickListener positiveListener,
                                   String negativeText, DialogInterface.OnClickListener negativeListener) {
        android.support.v7.app.b dialog = new android.support.v7.app.b.a(this,
                R.style.XPAAlertDialogStyle).a(title).b(message).b(negativeText, negativeListener)
                .a(positiveText, positiveListener).b();
        dialog.a(-1).setSoundEffectsEnabled(false);
        dialog.a(-2).setSoundEffectsEnabled(false);
    }

    /**
     * Installs the three page bitmaps and fits the camera to the layout; page 0 keeps scale 1,
     * pages 1 and 3 use scale1024.
     */
    private void configureTrimming(PixelBuffer first, PixelBuffer second, PixelBuffer third) {
        layoutInfo.setScreenSize(screenSize.x, screenSize.y);
        camera.setPageBitmap(0, first, 1.0F);
        camera.setPageBitmap(1, second, layoutInfo.scale1024);
        camera.setPageBitmap(3, third, layoutInfo.scale1024);
        int topInset = EffectTables.getSizeLarge();
        int bottomInset = Dimens.getInset();
        new ScaleUtils();
        // Fits the 1024-based image size into the area above the top inset, then shrinks by 2% so
        // it does not touch the edges.
        double scaleFactor = ScaleUtils.fitScale(layoutInfo.size1024.x, layoutInfo.size1024.y,
                (int) layoutInfo.layoutState.origin.x, (int) layoutInfo.layoutState.origin.y - topInset);
        float baseScale = (float) (scaleFactor * 0.98D);
        // The soft lower zoom limit is 80% of the fitted scale.
        float softScale = 0.8F * baseScale;
        camera.markDirty();
        // With baseScale 0.5, invScale is 8 and 2*baseScale is 1, so invScale is kept; only when
        // invScale falls below twice the base scale is 6*baseScale used instead.
        float invScale = 1.0F / baseScale * 4.0F;
        float pivotScale = invScale < baseScale * 2.0F ? baseScale * 3.0F * 2.0F : invScale;
        float pivotRange = 3.0F * baseScale;
        float pivotX = layoutInfo.layoutState.bottomRight.x;
        float pivotY = layoutInfo.layoutState.bottomRight.y;
        layoutInfo.zoom = baseScale;
        camera.setZoom(baseScale);
        camera.centerOn(pivotX, pivotY);
        camera.setEdges(pivotX, pivotY, baseScale, pivotRange);
        camera.setScaleRange(pivotScale, softScale);
        camera.setTouchEnabled(true);
        // The pivot layout is fitted separately, leaving room for the inset at both top and
        // bottom, again reduced by 2%.
        layoutInfo.layoutState.scale = ScaleUtils.fitScale(layoutInfo.size1024.x, layoutInfo.size1024.y,
                (int) layoutInfo.layoutState.translate.x,
                (int) layoutInfo.layoutState.translate.y - (bottomInset + bottomInset));
        PointGroup group = layoutInfo.layoutState;
        double scaleD = group.scale;
        group.scale = (float) (scaleD * 0.98D);
        camera.setPivot(layoutInfo.layoutState.offset.x, layoutInfo.layoutState.offset.y, layoutInfo.layoutState.scale);
        // The rotation field stores the fitted zoom, which the pivot layout reads back later.
        layoutInfo.layoutState.rotation = baseScale;
        // Page 0 is deselected before the edit state is set and page 2 selected, so page selection
        // ends in a known state.
        camera.setPageSelected(0, false);
        setEditState(false, cursor.mode, filterStates[cursor.mode]);
        camera.setPageSelected(2, true);
        camera.markDirty();
    }

    /**
     * A live bitmap goes to the filter bar and is recycled right after, so the bar must not keep a
     * reference to it; a null or recycled bitmap is handled as a load error.
     */
    static void applyFilterBitmap(MainActivity activity, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            activity.filterBar.setSourceBitmap(bitmap);
            BitmapUtils.recycleBitmap(bitmap);
            return;
        }
        activity.showProgress(true, null);
        activity.updateOverlay(4);
        activity.showAlert(activity.getString(R.string.error),
                activity.getString(R.string.msg_load_bitmap_unknown_error));
        activity.recoverFromLoadError();
    }

    /**
     * A result of 0 with a prepared bitmap opens the preview cell; any other result re-enables the
     * views and shows an error, with its own message for -3.
     */
    static void onPreviewCreated(MainActivity activity, Integer result) {
        activity.showProgress(true, null);
        if (result.intValue() == 0 && activity.bitmapToSave != null) {
            Bitmap preview = activity.bitmapToSave;
            // Mode 7 marks the preview as open; the preview-hide path resets it to 0.
            activity.activeMode = 7;
            new ToolPanels();
            LayoutHelper.detachFromParent(activity.dialogHost);
            ColorScheme palette = activity.currentPalette;
            Point size = activity.screenSize;
            int titleColor = palette.primary;
            // The scheme is copied so the preview's color changes do not alter the shared palette.
            ColorScheme scheme = palette.copy();
            // On a black background the preview uses light text and a dark gray button
            if (scheme.background == Color.BLACK) {
                scheme.accent = -1;
                scheme.tertiary = -1;
                scheme.primary = -15000805;
                if (scheme.secondary == -1) {
                    scheme.accent = -3355444;
                    scheme.tertiary = -3355444;
                }
                titleColor = -1;
            }
            ActionCellView cell = new ActionCellView(activity);
            cell.layoutViews(size.x, size.y);
            cell.setBackgroundColor(palette.background);
            cell.colorScheme = scheme;
            cell.titleView.setTextColor(titleColor);
            cell.subtitleView.setTextColor(titleColor);
            cell.actionButton.setTextColor(cell.colorScheme.accent);
            cell.actionButton.setBackgroundColor(cell.colorScheme.primary);
            cell.headerView.setBackgroundColor(cell.colorScheme.background);
            String title = activity.getString(R.string.title_preview);
            String buttonText = activity.getString(R.string.tool_save_photo);
            cell.titleView.setText(title);
            cell.subtitleView.setText("");
            cell.actionButton.setText(buttonText);
            // The subtitle text set above is empty, so this branch is the one taken: the title is
            // centered and fills the whole margin height.
            if ("".compareTo("") == 0) {
                int margin = Dimens.getMargin();
                cell.titleView.setGravity(17);
                LayoutHelper.setViewHeight(cell.titleView, margin);
            } else {
                int margin = Dimens.getMargin();
                // With a margin of 100 the subtitle gets 40 and the title 60.
                int subtitleHeight = (int) (margin * 0.4F);
                cell.titleView.setGravity(81);
                LayoutHelper.setViewHeight(cell.titleView, margin - subtitleHeight);
                LayoutHelper.setViewHeight(cell.subtitleView, subtitleHeight);
            }
            cell.listener = activity;
            cell.setIcon(preview);
            activity.dialogHost = cell;
            LayoutHelper.addViewSafely((ViewGroup) activity.rootLayout, (View) activity.dialogHost);
            // The bars are hidden after the cell is attached so the preview comes in on top of
            // them.
            activity.setPreviewVisible(false, true, true);
            return;
        }
        activity.setViewsEnabled(true);
        LayoutHelper.setEnabledState(activity.camera, true);
        String title = activity.getString(R.string.error);
        String message = activity.getString(R.string.msg_create_preview_unknown_error);
        activity.showAlert(title,
                result.intValue() == -3
                ? activity.getString(R.string.msg_create_preview_outofmemory_error)
                : message);
    }

    /**
     * Every control that takes input is switched together; the history panel is optional and is
     * skipped when null.
     */
    private void setViewsEnabled(boolean enabled) {
        bottomBar2.setActive(enabled);
        bottomBar3.setItemsEnabled(enabled);
        bottomBar4.setItemsEnabled(enabled);
        bottomBar5.setEnabled(enabled);
        camera.setTouchEnabled(enabled);
        LayoutHelper.setEnabledState(filterBar, enabled);
        pickerView.setEnabled(enabled);
        LayoutHelper.setEnabledState(frameBar, enabled);
        LayoutHelper.setEnabledState(activeView, enabled);
        bannerPanel.setEnabled(enabled);
        if (historyPanel != null) {
            historyPanel.setInteractive(enabled);
        }
    }

    /**
     * Page 1 is deselected only when a valid index and segment are given; otherwise nothing
     * changes when editing is false.
     */
    private void setEditState(boolean editing, int index, Segment segment) {
        if (editing) {
            camera.setPageSelected(1, true);
        } else if (index != -1 && segment != null) {
            camera.setPageSelected(1, false);
        }
    }

    /**
     * The flag is inverted: true dismisses any open dialog and returns, false opens one with the
     * message.
     */
    private void showProgress(boolean show, String message) {
        ProgressDialog dialog;
        if (show) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return;
        }
        if (progressDialog == null) {
            new ToolPanels();
            // A black palette background takes the dark dialog style, any other background the
            // white one.
            if (currentPalette.background == Color.BLACK) {
                dialog = new ProgressDialog(this, R.style.XPAProgressDialogStyle);
            } else {
                dialog = new ProgressDialog(this, R.style.XPAProgressDialogWhiteStyle);
            }
            dialog.setTitle(null);
            dialog.setMessage(message);
            dialog.setProgressStyle(0);
            // The dialog cannot be cancelled by touch or back, so the code that started the work
            // must dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            progressDialog = dialog;
        }
    }

    /**
     * false slides the filter bar in and then selects the current piece; true slides it out,
     * detaches it and goes back to mode 0.
     */
    private void setTrimmingVisible(boolean visible, boolean animate) {
        if (!visible) {
            View[] views = {filterBar};
            int[] offsets = {0};
            int[] offsets1 = {0};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 200L, views, offsets, null, offsets1,
                    new ViewAnimator() {
                @Override
                public final void onFinished() {
                    PieceBoardView board = filterBar;
                    // The selected index is checked against the list size before it is scrolled
                    // into view.
                    if (board.selectedIndex >= 0 && board.selectedIndex < board.pieces.size()) {
                        TextCell cell = board.pieces.get(board.selectedIndex);
                        LayoutHelper.scrollToView(board.boardScroll, board.pieceContainer, cell, true);
                    }

                    PieceBoardView board2 = filterBar;
                    int target = handleA.target;
                    board2.pieceBoard.setSelectedIndex(target, true);
                    int value;
                    // A target beyond the positions array gives -1, so the tile gets no second
                    // index.
                    if (target < board2.positions.length) {
                        value = board2.positions[target];
                    } else {
                        value = -1;
                    }

                    board2.tiles.get(1).setIndices(new int[]{-1, value});
                    MainActivity.refreshControls(MainActivity.this);
                    MainActivity.refreshViews(MainActivity.this);
                }
            });
        } else {
            View[] views = {filterBar};
            int[] offsets = {0};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 200L, null, null, views, offsets,
                    new ViewAnimator() {
                @Override
                public final void onFinished() {
                    LayoutHelper.detachFromParent(filterBar);
                    activeMode = 0;
                    camera.setPivot(layoutInfo.layoutState.offset.x, layoutInfo.layoutState.offset.y,
                            layoutInfo.layoutState.scale);
                    bottomBar4.setItemStyle(1, 2, currentPalette.primary);
                    showOverlay(camera);
                    // Controls are not refreshed when the zoom level is 7.
                    if (zoomLevel != 7) {
                        refreshControls(MainActivity.this);
                    }

                    MainActivity.refreshViews(MainActivity.this);
                    MainActivity.onFilterBarClosed(MainActivity.this);
                }
            });
        }
    }

    /**
     * false hides the bottom bars and zooms the camera to fit above the margins; true brings the
     * bars back, frees the preview bitmap and, when restore is set, goes back to the saved zoom
     * and offset.
     */
    private void setPreviewVisible(boolean visible, boolean animate, boolean restore) {
        if (!visible) {
            View[] views = {bottomBar4, bottomBar3, bottomBar2};
            int[] offsets = {2, 2, 2};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 400L, null, null, views, offsets,
                    new ViewAnimator() {
                @Override
                public final void onFinished() {
                    LayoutHelper.detachFromParent(bottomBar2);
                    LayoutHelper.detachFromParent(bottomBar3);
                    LayoutHelper.detachFromParent(bottomBar4);
                    dialogHost.setBackgroundColor(EffectTables.getNoneValue());
                    dialogHost.setIconVisibility(0);
                    MainActivity.refreshViews(MainActivity.this);
                }
            });
            dialogHost.setBackgroundColor(0);
            dialogHost.setIconVisibility(4);
            dialogHost.animateVisibility(false);
            // The current offset and zoom are saved so that a later restore can return to them.
            camera.setOffset(layoutInfo.offset);
            layoutInfo.padding = camera.getZoom();
            int margin = Dimens.getMargin();
            float width = LayoutHelper.getViewWidth(camera);
            float height = LayoutHelper.getViewHeight(camera) - (margin * 2);
            new ScaleUtils();
            float fitted = ScaleUtils.fitScale(layoutInfo.size1024.x, layoutInfo.size1024.y, (int) width, (int) height);
            // The fit center is moved down by one margin so the image sits between the top and
            // bottom margins.
            PointF center = new PointF(width * 0.5F, height * 0.5F + margin);
            camera.zoomAt(fitted, center);
        } else {
            dialogHost.setBackgroundColor(0);
            dialogHost.setIconVisibility(4);
            dialogHost.animateVisibility(true);
            View[] views = {bottomBar4, bottomBar3, bottomBar2};
            int[] offsets = {2, 2, 2};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 200L, views, offsets, null, null,
                    new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            // The preview bitmap is recycled only after the hide animation ends,
                            // so it is not drawn after recycling.
                            LayoutHelper.detachFromParent(dialogHost);
                            dialogHost.setIcon(null);
                            dialogHost.listener = null;
                            releasePreview(MainActivity.this);
                            BitmapUtils.recycleBitmap(bitmapToSave);
                            clearPreviewBitmap(MainActivity.this);
                            activeMode = 0;
                            LayoutHelper.setEnabledState(camera, true);
                            MainActivity.refreshViews(MainActivity.this);
                        }
                    });
            showOverlay(camera);
            camera.setVisibility(View.VISIBLE);
            if (restore) {
                camera.zoomAt(layoutInfo.padding, layoutInfo.offset);
            }
        }
    }

    /**
     * Copies each source into the target at the same index; targets must be at least as long as
     * sources.
     */
    private static void copyWidgets(Vec3[] sources, Vec3[] targets) {
        for (int i = 0; i < sources.length; i++) {
            targets[i].copyFrom(sources[i]);
        }
    }

    private static int[] computeValues(int i, int j, float f, int k) {
        new PieceColors();
        return PieceColors.getColors(i, j, f, k);
    }
}
