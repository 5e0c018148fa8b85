/*
 * The main editing screen activity, which receives events from many custom views and panels
 * through the listener interfaces it implements. It keeps the editing state those callbacks share:
 * settings, computed layouts, an image slot, mode flags, and color, layer, piece and selection
 * state. Seven nested AsyncTask classes each run one activity method on a worker thread and report
 * back on the main thread. Each task holds the activity only weakly and returns -1 without doing
 * any work if the activity is gone.
 */
package jp.eltabex.android.wataamecamera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.MenuSlider$5;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.PreviewFactory;
import jp.eltabex.android.filter.ShapeSelection;
import jp.eltabex.android.filter.ToolParams;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;

/**
 * Implementing every listener here sends taps, slider moves, swatch picks, board and hand
 * gestures, and tool panel events straight into this one activity, so they all read and change the
 * same fields.
 */
public class MainActivity extends Activity implements View.OnTouchListener,
        jp.eltabex.android.gesture.PieceView.Listener,
        jp.eltabex.android.crop.CropView.OnPageClickListener,
        jp.eltabex.android.layout.ActionPanel.ActionListener,
        jp.eltabex.android.layout.SwatchPalette.SwatchListener,
        jp.eltabex.android.layout.ActionCellView.ActionCellListener,
        jp.eltabex.android.layout.SliderBar.SliderListener,
        ResetBar.Listener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener,
        jp.eltabex.android.ui.board.HandView.HandListener,
        jp.eltabex.android.ui.board.PieceBoardView.BoardListener,
        jp.eltabex.android.ui.board.StepperButtons.RepeatListener,
        jp.eltabex.android.ui.board.BoardPanel.Callback,
        jp.eltabex.android.filter.MenuSlider.PanelListener,
        jp.eltabex.android.filter.ToolPanel.ToolListener {

    // Flag
    private boolean isPause = true;

    // ConsentForm
    private ConsentForm consentForm = null;

    // Display
    private final Point screenSizeForItems = new Point();

    /**
     * Final and allocated once, so code that records a touch position must update this Point in
     * place rather than replace it.
     */
    private final Point downPoint = new Point();

    /**
     * Created with the activity, so settings code can use it without a null check.
     */
    private final AppSettings appSettings = new AppSettings();
    private final jp.eltabex.android.filter.LayoutCalculator calculatedLayouts =
            new jp.eltabex.android.filter.LayoutCalculator();

    /**
     * Stays null until something assigns it, so code that reads it before then must check for
     * null.
     */
    private jp.eltabex.android.crop.ImageSlot imageSlot = null;

    /**
     * Starts at 0; other values are set by code outside this listing.
     */
    private int mode = 0;

    /**
     * Starts at 0 and is handled as an int flag rather than a boolean.
     */
    private int remoconFlag = 0;

    /**
     * Starts false, so no store is requested until something sets it.
     */
    private boolean requestStoreFlag = false;

    private final jp.eltabex.android.filter.PanelState colorState = new jp.eltabex.android.filter.PanelState();
    private final jp.eltabex.android.draw.shape.Layers currentState =
            new jp.eltabex.android.draw.shape.Layers();
    private final PieceSet currentPieces = new PieceSet();
    /**
     * The board panel currently in use, or null when none has been set.
     */
    private jp.eltabex.android.ui.board.BoardPanel activeView = null;
    private final ShapeSelection editSelection = new ShapeSelection();

    /**
     * Runs access$7000 in the background and calls onStateTaskDone when it finishes.
     */
    static final class StateTask extends AsyncTask {
        /**
         * A weak reference lets a finished or destroyed activity be garbage collected while the
         * task is still running; the task never keeps it alive.
         */
        private WeakReference<MainActivity> activityRef = null;

        StateTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Always true after the constructor, but the check keeps the method correct if the
            // field is ever cleared.
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.access$7000(act);
                }
            }
            // Returned when the activity has already been collected, so the work is skipped
            // instead of running against a dead screen.
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            // onPostExecute runs on the main thread, so the done callback can touch views; it does
            // nothing if the activity is gone.
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.onStateTaskDone();
                }
            }
        }
    }

    /**
     * Same pattern as StateTask, but runs access$6200 and finishes with onImageTaskDone.
     */
    static final class ImageTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ImageTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.access$6200(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.onImageTaskDone();
                }
            }
        }
    }

    /**
     * Unlike the tasks that only signal completion, this one passes the background result on to
     * access$9000.
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.loadInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            // The cast comes before the activity check, so the background result must be an
            // Integer; the -1 fallback is boxed to Integer and passes.
            Integer ret = (Integer) value;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    // For example, if the activity is collected mid-run, doInBackground returns
                    // -1, but this call is skipped because the reference is now empty.
                    MainActivity.access$9000(act, ret);
                }
            }
        }
    }

    /**
     * Runs prepareInBackground and then calls access$5300.
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.prepareInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    // The result of prepareInBackground is not passed on; only completion is
                    // signalled.
                    MainActivity.access$5300(act);
                }
            }
        }
    }

    /**
     * Runs access$2700 in the background and calls onResetTaskDone when it finishes.
     */
    static final class ResetTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ResetTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.access$2700(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.onResetTaskDone();
                }
            }
        }
    }

    /**
     * Runs access$1600 in the background and calls onApplyTaskDone when it finishes.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.access$1600(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    act.onApplyTaskDone();
                }
            }
        }
    }

    /**
     * Runs restoreInBackground and passes its result to access$8800, in the same way LoadTask
     * passes its result.
     */
    static final class RestoreTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        RestoreTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.restoreInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            // As in LoadTask, a background result that is not an Integer would throw a
            // ClassCastException here on the main thread.
            Integer ret = (Integer) value;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    // Runs only while the activity still exists, so the restore result never
                    // reaches a destroyed screen.
                    MainActivity.access$8800(act, ret);
                }
            }
        }
    }




















}
