/*
 * Declares the main screen as an Android activity that keeps its editing, layout and ad-consent
 * state in instance fields, and moves slow work onto background threads through nine small
 * AsyncTask subclasses. Each task holds the activity through a weak reference and calls one
 * activity method from doInBackground on a worker thread. Back on the main thread, onPostExecute
 * then calls a matching follow-up that either ignores the worker's result or receives it as an
 * Integer. If the activity has been collected, the worker returns -1 instead and the follow-up is
 * skipped.
 */
package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.lang.ref.WeakReference;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImagePair;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.PieceSlider;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;

/**
 * Implements sixteen listener and callback interfaces, so callbacks of any of those kinds can be
 * delivered to this one object, where they share the fields declared below.
 */
public class MainActivity extends Activity implements View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener, SwatchPalette.SwatchListener, ActionCellView.ActionCellListener, SliderBar.SliderListener, ResetBar.ResetListener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener, HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener, BoardPanel.Callback, MenuSlider.PanelListener, ToolPanel.ToolListener {

    private PieceView camera;
    private AdView adView = null;
    private InterstitialAd interstitialAd2 = null;
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
    private boolean active = true;
    private ConsentForm consentForm = null;
    /**
     * screenSize starts explicitly at (0, 0), and the no-argument Point constructor used for
     * screenSize2 and downPoint gives the same value. Because these fields are final, any change
     * must update their coordinates in place rather than assign a new Point.
     */
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    /**
     * mode, busy, paused and flags start at 0 or false, so code reading them before any assignment
     * sees that initial state.
     */
    private int mode = 0;
    private boolean busy = false;
    private boolean paused = false;
    /**
     * The array has a fixed 21 slots, and every element starts null until something assigns it, so
     * a reader cannot assume a Segment exists at a given index.
     */
    private final Segment[] filterStates = new Segment[21];
    private final Layers previewBuffer = new Layers();
    /**
     * Zero until assigned; float division by it yields infinity or NaN rather than throwing.
     */
    private float scale = 0.0f;
    private final Brush cropRegion = new Brush();
    /**
     * Unlike the preallocated final fields above, effectSettings and pendingUri start null and can
     * be reassigned, so code using them has to cope with the unset case.
     */
    private Gradient[] effectSettings = null;
    private Uri pendingUri = null;
    private int flags = 0;
    /**
     * These view fields are package-private, unlike the private fields around them, so other
     * classes in the same package can read and assign them directly.
     */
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
    private CropView overlay = null;
    private final PanelState cursor = new PanelState();
    private ProgressDialog progressDialog = null;


    // Background tasks hold the activity weakly so that a running task does not keep it alive.
    static final class CountPagesTask extends AsyncTask {
        /**
         * The constructor sets this field once, so the null check in each method always passes.
         * The real test is whether get() still returns the activity.
         */
        private WeakReference<MainActivity> activityRef = null;
        CountPagesTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on a worker thread. Its return value, either countPages's result or the autoboxed
         * -1, is never used, because onPostExecute ignores obj.
         */
        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countPages();
                }
            }
            return -1;
        }

        /**
         * AsyncTask runs this on the main thread only after doInBackground has finished. It reads
         * the weak reference again instead of reusing the worker's copy, so a collected activity
         * makes it skip onPagesCounted.
         */
        protected final void onPostExecute(Object obj) { if (activityRef != null && ((MainActivity) activityRef.get()) != null) {
            MainActivity.onPagesCounted(activityRef.get());
        } }
    }

    /**
     * Follows the CountPagesTask pattern, but the worker passes the activity to the static
     * prepareRedraw and the main-thread step calls applyEditsAndRedraw. The worker's result is
     * dropped.
     */
    static final class RedrawTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        RedrawTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareRedraw(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditsAndRedraw();
                }
            }
        }
    }

    /**
     * Pairs the static prepareEditResult on the worker with applyEditResult on the main thread. As
     * in RedrawTask, the worker's result is not passed on.
     */
    static final class EditResultTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        EditResultTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareEditResult(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditResult();
                }
            }
        }
    }

    /**
     * Unlike the tasks above, this one forwards its worker result. computeLayout's return value
     * passes through AsyncTask as Object and reaches onLayoutComputed as an Integer.
     */
    static final class ComputeLayoutTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        ComputeLayoutTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.computeLayout();
                }
            }
            return -1;
        }

        /**
         * The cast runs before the activity check, so the worker result must be an Integer or null
         * in every case. The -1 fallback qualifies because the literal is autoboxed to Integer.
         */
        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    // The -1 fallback never reaches onLayoutComputed. A weak reference, once
                    // cleared, stays cleared, so the same null that made the worker return -1
                    // makes this step skip.
                    MainActivity.onLayoutComputed(activity, num);
                }
            }
        }
    }

    /**
     * countTiles runs on the worker, but its value is dropped, and onTilesCounted receives only
     * the activity.
     */
    static final class CountTilesTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        CountTilesTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countTiles();
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onTilesCounted(activity);
                }
            }
        }
    }

    /**
     * Runs the static prepareHideLoading off the main thread, then hideLoading on it. The worker's
     * value is discarded.
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        PrepareTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareHideLoading(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.hideLoading();
                }
            }
        }
    }

    /**
     * Runs the static prepareFinishLoad on the worker, then finishLoad on the main thread, with no
     * result passed between them.
     */
    static final class FinishLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        FinishLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareFinishLoad(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Forwards loadSession's value to onSessionLoaded as an Integer. The same cast rule as
     * ComputeLayoutTask applies, and the -1 fallback likewise never reaches the follow-up.
     */
    static final class LoadSessionTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        LoadSessionTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.loadSession();
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onSessionLoaded(activity, num);
                }
            }
        }
    }

    /**
     * Forwards countPhotos's value to onPhotosCounted as an Integer. If the activity is gone, the
     * Integer cast of the -1 still runs, but the call is skipped.
     */
    static final class CountPhotosTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        CountPhotosTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countPhotos();
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onPhotosCounted(activity, num);
                }
            }
        }
    }





    /**
     * Its worker step is written differently, with one return and the assignment inside the
     * condition, but it behaves like the other tasks. It returns countItems's value or -1 and
     * forwards it as an Integer to onItemsCounted.
     */
    static final class CountTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        CountTask2(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            MainActivity activity;
            int count;
            // The short-circuit && calls get() only when activityRef is non-null. Assigning and
            // testing activity in one expression means the referent is read once, and that same
            // reference is the one used for countItems.
            if (activityRef != null && (activity = activityRef.get()) != null) {
                count = activity.countItems();
            } else {
                count = -1;
            }
            return count;
        }

        /**
         * The cast needs an Integer or null whether or not the activity survived. countItems's
         * value is assigned to an int and boxed on return, so it always meets that need.
         */
        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onItemsCounted(activity, num);
                }
            }
        }
    }
}
