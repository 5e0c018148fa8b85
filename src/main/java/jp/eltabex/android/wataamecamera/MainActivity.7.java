/*
 * Holds the main activity's UI and editing state, plus five AsyncTask subclasses that move slow
 * work off the UI thread. Each task keeps only a weak reference to the activity. It runs one
 * helper in doInBackground, then calls a follow-up method in onPostExecute, which AsyncTask
 * delivers on the UI thread. If the activity has been collected, the background step returns -1
 * and the follow-up is skipped. resetAll resets layers, panels and the toolbar in that order.
 */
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
     * Starts at (0, 0), the same value the no-argument Point constructor gives screenSize2, so
     * both read as zero until something assigns them.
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

    /**
     * One permit, so at most one caller can hold it at a time; every acquire needs a matching
     * release or later acquirers block.
     */
    private final Semaphore busySemaphore = new Semaphore(1);

    int activeMode = 0;

    private final PieceSet pieceSet = new PieceSet();

    private final Brush cropRegion = new Brush();

    /**
     * ステートフラグ
     */
    private int flags = 0;

    /**
     * Package-private and null until assigned, so code reading it must expect null before the
     * layout exists.
     */
    FrameLayout rootLayout = null;
    StepperButtons bottomBar2 = null;
    private MenuSlider dialog = null;


    /**
     * Runs applyEdits in the background, then applyEditResult on the UI thread. The weak reference
     * lets a destroyed activity be collected while the task is still queued or running.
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
                // get() returns null once the activity has been collected, and that case falls
                // through to the -1 result.
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.applyEdits(act);
                }
            }
            // The -1 is autoboxed to an Integer; this task's onPostExecute ignores the result
            // either way.
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The reference is read again here because the activity may have been collected
            // between the background step and this callback.
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.applyEditResult();
                }
            }
        }

    }

    /**
     * Runs loadStockedAd in the background, then hideLoading on the UI thread. The background
     * return value is never used by the callback.
     */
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

    /**
     * The only task whose background result reaches its callback: countTiles runs off the UI
     * thread, and its value is passed to onTilesCounted.
     */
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
            // The cast runs before the activity check, so it applies to every result, including
            // the boxed -1 from the fallback path. If the activity is gone at this point, the
            // value is dropped.
            Integer ret = (Integer) result;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    // Called as a static method with the activity passed in, unlike the instance
                    // callbacks in the other tasks.
                    MainActivity.onTilesCounted(act, ret);
                }
            }
        }

    }

    /**
     * Runs applyEffects in the background, then applyEditsAndRedraw on the UI thread. The returned
     * value is not passed on.
     */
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

    /**
     * Runs loadEffects in the background, then finishLoad on the UI thread. finishLoad is never
     * called if the activity was collected first.
     */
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









    /**
     * Static, so callers must pass the activity explicitly. The three resets run in sequence on
     * the calling thread: layers, then panels, then toolbar.
     */
    static void resetAll(MainActivity act) {
        act.resetLayers();
        act.resetPanels();
        act.resetToolbar();
    }




}
