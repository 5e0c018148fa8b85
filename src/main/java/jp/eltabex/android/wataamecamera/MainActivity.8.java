/*
 * Holds the main screen's editing state in plain fields and runs slow work through six small
 * nested background tasks. Every task follows the same path. Its constructor keeps only a weak
 * reference to this activity. doInBackground calls one activity method on a worker thread, and
 * onPostExecute then calls a second activity method on the main thread. Because the activity
 * implements many view and panel listener interfaces itself, callbacks from those widgets all
 * arrive on this one instance and can read and change the shared fields directly.
 */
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

/**
 * Registering this single object as the listener for every widget means all callbacks share the
 * same fields below, with no separate handler objects.
 */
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
    /**
     * Both points start at (0, 0). This one is set explicitly, while screenSize2 gets the same
     * value from the no-argument constructor.
     */
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();

    private ImageSlot adController = null;
    private int mode = 0;
    private int dirtyFlags = 0;
    private boolean busy = false;
    private boolean paused = false;
    /**
     * Unlike mode, this field is package-private, so other classes in the package can read and set
     * it directly.
     */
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
    /**
     * Each array has three entries that stay null until something assigns them, so code that reads
     * them must allow for null elements.
     */
    Vec3[] slots = new Vec3[3];
    Vec3[] backupSlots = new Vec3[3];
    private PixelBuffer currentPreset = null;
    private PixelBuffer pendingPreset = null;








    /**
     * Calls countPages on a worker thread, then finishLoad on the main thread. The value
     * countPages returns is passed to onPostExecute but not used there.
     */
    static final class InitTask extends AsyncTask {
        /**
         * The weak reference lets the activity be garbage-collected while the task is still
         * running. Once cleared, it never points to the activity again, so every later get also
         * returns null.
         */
        private WeakReference<MainActivity> activityRef = null;

        InitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The constructor always sets this field, so in practice only the result of get can be
            // null here.
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countPages();
                }
            }
            // -1 is returned only when the activity is already gone. Since a cleared reference
            // cannot come back, onPostExecute then also finds null and calls nothing, so the -1
            // never reaches the activity.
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

    /**
     * Same shape as InitTask: applyEditsAndRedraw runs on a worker thread, then applyEditResult
     * runs on the main thread, and the background result is not used.
     */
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

    /**
     * Calls loadInBackground, then hideLoading. If the activity is collected before the task ends,
     * hideLoading is skipped entirely.
     */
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

    /**
     * This is the only task that hands its background result on to the activity: the value from
     * countTiles goes to onTilesCounted.
     */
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
            // The cast runs before the reference check, so a non-Integer result would fail here
            // even if the activity is gone. A background count of 12 arrives as the boxed Integer
            // 12 and is passed on unchanged. The -1 fallback arrives here only when the activity
            // is already gone, so it is never delivered.
            Integer n = (Integer) count;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onTilesCounted(n);
                }
            }
        }
    }

    /**
     * Calls processInBackground on a worker thread, then onProcessFinished on the main thread, and
     * the background result is not used.
     */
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

    /**
     * Calls updateInBackground, then onUpdateFinished, and the background result is not used. As
     * with the other tasks, each instance can be executed only once, so every run needs a new
     * UpdateTask.
     */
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
