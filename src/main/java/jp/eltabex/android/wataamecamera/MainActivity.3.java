/*
 * Holds the main editing screen's view, layout and colour state, plus seven background tasks that
 * each follow the same pattern. Every task keeps only a weak reference to the activity. Its
 * doInBackground calls one MainActivity method off the UI thread, and its onPostExecute calls a
 * matching completion method on the UI thread. When the activity is already gone, the task returns
 * -1 and the completion step does nothing. So a maintainer adding a task should copy the same null
 * checks in both phases.
 */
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

/**
 * The activity itself implements every listener interface, so the views it creates can pass their
 * events straight back to this one object and share its fields.
 */
public class MainActivity extends Activity implements View.OnTouchListener,
        PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener,
        SwatchPalette.SwatchListener, ActionCellView.ActionCellListener, SliderBar.Listener,
        ResetBar.Listener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener,
        HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener,
        BoardPanel.Callback, MenuSlider.PanelListener, ToolPanel.ToolListener {
    private PieceView camera;
    /**
     * Starts true. Any code that reads it before a change sees the activity as active.
     */
    private boolean active = true;
    private ConsentForm consentForm = null;
    /**
     * The final Point fields are created once and can only be updated in place, so any code
     * holding one of them always sees its latest coordinates.
     */
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    private ImageSlot adController = null;
    /**
     * The int mode, busy and flags all start at zero or false, so their first reads get these
     * defaults until some handler assigns them.
     */
    private int mode = 0;
    private boolean busy = false;
    private final PieceSet pieceSet = new PieceSet();
    private final Brush handleB = new Brush();
    private final Brush cropRegion = new Brush();
    private int flags = 0;
    /**
     * Package-private rather than private, so other classes in this package can reach these views
     * directly.
     */
    FrameLayout rootLayout = null;
    PieceListView bottomBar3 = null;
    private BoardPanel activeView = null;
    private ColorScheme currentPalette = new ColorScheme();
    private final PanelState colorState = new PanelState();

    /**
     * Runs applyEdits on a worker thread, then calls applyEditResult on the UI thread. The value
     * that applyEdits returns is not passed on.
     */
    static final class ApplyTask extends AsyncTask {
        /**
         * A weak reference does not keep the activity reachable. A task still pending after the
         * activity is destroyed therefore lets it be collected, and get() then returns null.
         */
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The reference is set in the constructor. The second check is the one that matters:
            // it skips the work once the activity has been collected.
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.applyEdits(activity);
                }
            }
            // -1 autoboxes to an Integer and means no work was done. Subclasses that cast the
            // result to Integer rely on this value having that type.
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
     * Runs adNetwork on a worker thread, then calls hideLoading whatever the outcome. Any loading
     * indicator shown before execute is therefore dismissed even if the call returned -1.
     */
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

    /**
     * Runs countTiles in the background and hands the count to onTilesCounted on the UI thread.
     */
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

        @Override
        protected final void onPostExecute(Object result) {
            // This cast works for the -1 fallback as well, since that value is boxed as an
            // Integer. If the activity had vanished, the check below also fails, so -1 is never
            // delivered.
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onTilesCounted(activity, integer);
                }
            }
        }
    }

    /**
     * Runs prepareRedraw in the background, then applyEditsAndRedraw on the UI thread. The
     * background result is discarded, so the UI step cannot tell whether preparation ran.
     */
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

    /**
     * Runs loadInBackground, then finishLoad on the UI thread. As with ApplyTask, the returned
     * value is ignored.
     */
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

    /**
     * Runs loadSession in the background and passes its Integer result to onSessionLoaded once it
     * is back on the UI thread.
     */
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
            // As in CountTask, the result is cast before the activity check. A non-Integer return
            // from loadSession would throw here even when the activity is gone.
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onSessionLoaded(activity, integer);
                }
            }
        }
    }

    /**
     * Runs countPhotos in the background, then gives its Integer result to onPhotosCounted on the
     * UI thread.
     */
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
            // The same cast-then-check order as CountTask. The -1 fallback never reaches
            // onPhotosCounted, because a collected activity fails the null check below.
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onPhotosCounted(activity, integer);
                }
            }
        }
    }















}
