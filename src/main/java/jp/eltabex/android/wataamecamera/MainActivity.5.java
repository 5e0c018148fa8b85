/*
 * An editing screen that registers itself as the listener for many panels, bars and gesture views,
 * and keeps its editing state in the fields below. Slow work runs in six nested AsyncTask classes.
 * Each one reaches the activity through a weak reference, calls one activity method on a
 * background thread, then calls a second activity method on the UI thread, passing the result in
 * some cases. handleActionResult turns an action kind into a pass/fail code for the picker view.
 * onBitmapDecoded either hands a decoded bitmap to the filter bar or runs the load-failure path.
 */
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
    /**
     * Starts at 0,0, unlike screenSize2, so a read before the real size is stored gives zero width
     * and height.
     */
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private int mode = 0;
    private boolean busy = false;

    private final ColorAdjustment currentState = new ColorAdjustment();
    private final ColorAdjustment mSecondaryState = new ColorAdjustment();
    /**
     * Has 21 slots, and each stays null until assigned, so code indexing this array must handle an
     * empty entry.
     */
    private final Segment[] filterStates = new Segment[21];
    private final Segment baseState = new Segment();
    private final Brush handleA = new Brush();
    /**
     * Stays null until something assigns it, so readers must check it before use.
     */
    private Gradient[] effectSettings = null;
    private PieceListView bottomBar5 = null;
    private SliderBar bannerPanel = null;

    private final PanelState cursor = new PanelState();



    /**
     * Runs renderSelectedFilter off the UI thread, drops its result, then hides the loading
     * indicator. The raw AsyncTask type means params and result are plain Objects. The weak
     * reference lets a destroyed activity be collected while the task is still queued or running.
     */
    static final class RenderTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        RenderTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays -1 when the activity has already been collected, so the background call is
            // skipped.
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
            // The reference is checked again because the activity can be collected between the
            // background step and this UI-thread callback; when it is, the indicator is not
            // touched.
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    self.hideLoading();
                }
            }
        }
    }

    /**
     * Counts tiles on the background thread and delivers the count to updateTileCount on the UI
     * thread.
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
            // The cast holds because doInBackground returns only an Integer, either the count or
            // -1.
            Integer nResult = (Integer)result;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    MainActivity.updateTileCount(self, nResult);
                }
            }
        }
    }

    /**
     * Runs computeMosaic in the background, discards its return value and then calls
     * applyEditsAndRedraw on the UI thread, so the redraw sees the finished mosaic work.
     */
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

    /**
     * Runs prepareLoadedPhoto in the background and then finishLoad on the UI thread; finishLoad
     * is never reached if the activity was collected in between.
     */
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

    /**
     * Loads the session in the background and passes loadSession's integer result to
     * showSelectionState on the UI thread.
     */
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

    /**
     * Counts photos in the background and feeds the count to applySaveFormat on the UI thread.
     */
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
     * Static entry point that selects the tool at index 0 on the given activity.
     */
    static void selectFirstTool(MainActivity activity) {
        activity.selectTool(0);
    }











    /**
     * Reports 1 for action kinds 5 and 6 and -1 for every other kind. For kind 5, the status only
     * decides whether the extra EffectTables step runs; it never changes the code, so kind 5 with
     * status 0 still reports 1. nType is used only by kind 6, where it picks the gallery item. For
     * example, kind 6 with type 3 selects item 3 and reports 1, while kind 7 reports -1.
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
        // Runs after the switch for every kind, so the picker always gets exactly one result.
        this.pickerView.showResult(nCheck);
    }


    /**
     * Handles a decoded bitmap from a static context. A null bitmap and a recycled bitmap are both
     * treated as a failed load, because a recycled bitmap can no longer be drawn.
     */
    static void onBitmapDecoded(MainActivity activity, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // The early return keeps a good bitmap from reaching the error path below.
            activity.filterBar.setSourceBitmap(bitmap);
            return;
        }
        // The failure steps run in this order: stop the progress display, set toolbar state 4,
        // show the error alert built from string resources, and finally reset the editor so no
        // half-loaded state remains.
        activity.updateProgress(true, null);
        activity.setToolbarState(4);
        activity.showAlert(activity.getString(R.string.error),
                activity.getString(R.string.msg_load_bitmap_unknown_error));
        activity.resetEditor();
    }




}
