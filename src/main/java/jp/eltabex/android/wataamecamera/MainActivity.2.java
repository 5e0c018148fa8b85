/*
 * Holds the activity's UI, editing and session state and six AsyncTask subclasses that each move
 * one step of work off the main thread. Each task keeps only a weak reference to the activity,
 * calls one activity method in doInBackground on a worker thread, then calls a matching activity
 * method in onPostExecute on the main thread. Three tasks (CountTask, LoadSessionTask, SaveTask)
 * pass the background result on as an Integer, and the other three discard it. If the activity has
 * been collected before either step, that step does nothing, apart from returning -1 from the
 * background step.
 */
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

/**
 * Implements every listener interface itself, so this one instance can be handed to each of these
 * view, dialog and panel types as their callback target.
 */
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
    /**
     * Starts true, unlike the busy and paused flags below, which start false.
     */
    private boolean active = true;
    private ConsentForm consentForm = null;

    /**
     * Declared final so the same Point objects stay in place; only their coordinates can change.
     */
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();

    /**
     * Starts at 0 until some other code assigns a different mode.
     */
    private int mode = 0;

    private boolean busy = false;
    private boolean paused = false;

    /**
     * Fixed at 21 slots, and every slot is null until it is filled in elsewhere.
     */
    private final Segment[] filterStates = new Segment[21];

    /**
     * Null until assigned, so code that reads it before then must handle null.
     */
    private StrokeSettings[] effectList = null;

    private Marker[][] itemGrid = null;
    /**
     * Zero means no scale has been computed yet, so dividing by it before assignment would give
     * infinity or NaN.
     */
    private float scale = 0f;

    private final PieceSet cropState = new PieceSet();

    /**
     * These layout fields have no access modifier, so other classes in the same package can read
     * and set them directly.
     */
    FrameLayout rootLayout = null;
    StepperButtons bottomBar2 = null;
    PieceListView bottomBar3 = null;
    PieceListView bottomBar4 = null;
    private ToolPanel cameraFragment = null;

    private View overlayView = null;

    /**
     * Package-visible and null until a bitmap is put here for saving.
     */
    Bitmap bitmapToSave = null;

    private final PanelState cursor = new PanelState();

    /**
     * Keeps a WeakReference rather than a strong one, so a task that is still pending does not
     * keep a finished activity in memory.
     */
    static final class CreateBackgroundTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        CreateBackgroundTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The reference is always set by the constructor, but the null check keeps both steps
            // safe if it were cleared.
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.createBackground();
                }
            }
            // Returns -1 when the activity is gone, and autoboxing turns it into an Integer, so
            // the object result is never null on this path.
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // The result of createBackground is ignored; only hideLoading runs, on the
                    // main thread, after the background work ends.
                    activity.hideLoading();
                }
            }
        }
    }

    /**
     * Splits an edit into a background step (applyEditInBackground) and a main-thread step
     * (applyEditResult), with the weak-reference guard on both sides.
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
                    // The background return value is discarded; applyEditResult is called with no
                    // arguments.
                    activity.applyEditResult();
                }
            }
        }
    }

    /**
     * Runs countTiles on a worker thread and passes its result to finishOpen as an Integer.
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
            // Casts before checking the activity, so the result must be an Integer (or null) even
            // when no activity remains; the -1 fallback boxes to Integer and passes the cast.
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // Example: if the activity was collected during counting, doInBackground
                    // returns -1, get() here also yields null, and finishOpen is never called.
                    activity.finishOpen(res);
                }
            }
        }
    }


    /**
     * Runs updateCaptureSession in the background and then finishLoad on the main thread, ignoring
     * the returned value.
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
                    // Called only if the activity is still reachable once the background step has
                    // finished.
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Runs loadSession off the main thread and hands its Integer result to onSessionLoaded.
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
            // The same cast rule as CountTask applies, because the result comes straight from
            // loadSession or the -1 fallback.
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
     * doInBackground calls countPhotos, and finishSave receives that count as an Integer on the
     * main thread.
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
            // The result is cast before the activity check, so countPhotos must return an
            // Integer-compatible value.
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishSave(res);
                }
            }
        }
    }




















}
