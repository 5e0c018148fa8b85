/*
 * Holds the main screen's state and six background tasks. Each task reaches the activity only
 * through a weak reference, runs one call off the main thread, and then makes a follow-up call on
 * the main thread. The fields hold screen points, effect and crop state, two effect caches, and a
 * one-permit semaphore beside a busy flag. Each task's doInBackground calls one activity method,
 * and its onPostExecute calls a second one. That pairing fixes the order, because the follow-up
 * runs only after the background call has returned.
 */
package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicResize;
import android.view.View;

import com.google.ads.consent.ConsentForm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.DeviceInfo;
import jp.eltabex.android.StorageDirs;
import jp.eltabex.android.codec.NativeImageOps;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.RenderScriptUtils;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.ColorAdjustment;
import jp.eltabex.android.filter.EffectApplier;
import jp.eltabex.android.filter.EffectBinder;
import jp.eltabex.android.filter.EffectCache;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImagePair;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolParams;
import jp.eltabex.android.filter.Vec3;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.gesture.ScreenInfo;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.layout.TextCell;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.settings.UriUtils;

/**
 * Implements many view and panel listener interfaces so that one instance receives all of their
 * callbacks.
 */
public class MainActivity extends Activity implements View.OnTouchListener, PieceView.Listener,
        CropView.Listener, ActionPanel.ActionListener, SwatchPalette.Listener, ActionCellView.Listener,
        SliderBar.Listener, PieceListView.Listener, SelectionFrame.Listener, TextCell.Listener,
        HandView.Listener, PieceBoardView.Listener, StepperButtons.Listener, BoardPanel.Callback,
        MenuSlider.PanelListener, ToolPanel.Listener {
    private PieceView camera;
    private boolean active = true;
    private ConsentForm consentForm = null;
    /**
     * Set explicitly to (0, 0), so anything that reads it before it is filled sees a zero size
     * rather than null.
     */
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final AppSettings effectConfig = new AppSettings();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    private ImageSlot imageSlot = null;
    private int dirtyFlags = 0;
    private int pendingState = 0;
    private boolean busy = false;
    /**
     * Has a single permit, so at most one caller holds it at a time and a second acquire must wait
     * until the first releases.
     */
    private final Semaphore busySemaphore = new Semaphore(1);
    private final ColorAdjustment currentState = new ColorAdjustment();
    /**
     * Fixed at 21 entries, and each entry is null until it is assigned.
     */
    private final Segment[] filterStates = new Segment[21];
    private final Layers previewBuffer = new Layers();
    private final Brush handleA = new Brush();
    private final Brush handleC = new Brush();
    private final PieceSet cropState = new PieceSet();
    private final PieceSet cropStateAlt = new PieceSet();
    /**
     * Null until it is assigned, so readers must not assume an array exists yet.
     */
    private Gradient[] effectSettings = null;
    private PieceListView pickerView = null;
    private final PanelState cursor = new PanelState();
    /**
     * Package-private and fixed at 3 entries, each null until it is assigned.
     */
    Vec3[] slots = new Vec3[3];
    private EffectCache primaryCache = new EffectCache();
    private EffectCache secondaryCache = new EffectCache();

    /**
     * Uses a raw AsyncTask, so params and result are plain Objects. The result is discarded, and
     * only applyEditResult runs afterward.
     */
    static final class InitTask extends AsyncTask {
        /**
         * Weak so that a running task does not keep a destroyed activity from being
         * garbage-collected.
         */
        private WeakReference<MainActivity> activityRef = null;

        InitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // entrySetup is static and takes the activity as an argument instead of being
                    // called on it.
                    return MainActivity.entrySetup(activity);
                }
            }
            // This -1 means the activity was already collected. A cleared weak reference stays
            // cleared, so onPostExecute will also find null and skip its call.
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
     * Runs saveResult in the background, then hideLoading on the main thread; the save's return
     * value is ignored.
     */
    static final class SaveTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SaveTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // The activity is passed explicitly because saveResult is static.
                    return MainActivity.saveResult(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // Runs whether the save returned normally or not; an exception in saveResult
                    // would propagate out of doInBackground instead of reaching this callback.
                    activity.hideLoading();
                }
            }
        }
    }

    /**
     * Unlike the init and save tasks, this one passes its background result on to the follow-up.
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
                    // countTiles is an instance method, unlike the static calls the other tasks
                    // use.
                    return activity.countTiles();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // The cast needs countTiles to return an int or Integer. The -1 fallback autoboxes to
            // Integer, so it passes too.
            Integer result = (Integer) arg;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // When the activity is still reachable here, it was reachable in
                    // doInBackground as well. So result is countTiles' value and never the -1
                    // fallback.
                    MainActivity.updateOverlay(activity, result);
                }
            }
        }
    }

    /**
     * Runs checkProgress in the background, then applyEditsAndRedraw on the main thread, ignoring
     * the checked value.
     */
    static final class ProgressTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProgressTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // Static like entrySetup and saveResult, so the activity is passed in.
                    return MainActivity.checkProgress(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // Runs only after checkProgress has finished, so the redraw sees whatever
                    // state that check left.
                    activity.applyEditsAndRedraw();
                }
            }
        }
    }

    /**
     * Runs detectItem in the background, then finishLoad on the main thread; detectItem's return
     * value is dropped.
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
                    // Static, so it receives the activity explicitly.
                    return MainActivity.detectItem(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // Called after detectItem returns, so finishLoad sees any state detectItem
                    // left on the activity.
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Runs loadSession in the background and hands its Integer outcome to the static initLoad on
     * the main thread.
     */
    static final class SessionLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SessionLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // loadSession is an instance method, like countTiles.
                    return activity.loadSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Same cast rule as in CountTask: loadSession must return an int or Integer, and the
            // boxed -1 also fits.
            Integer result = (Integer) arg;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // For the same weak-reference reason as in CountTask, the value passed here
                    // comes from loadSession, not from the fallback.
                    MainActivity.initLoad(activity, result);
                }
            }
        }
    }



}
