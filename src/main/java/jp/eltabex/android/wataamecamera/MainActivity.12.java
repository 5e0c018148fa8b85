/*
 * Holds the activity's shared state and seven background tasks, each of which runs one piece of
 * work off the main thread and then hands control back to the activity. Every task reaches the
 * activity only through a WeakReference, so a pending task does not keep a finished activity
 * reachable. The worker-thread step is doInBackground, and the follow-up in onPostExecute runs on
 * the main thread. If the activity is gone, the worker step returns -1 and the follow-up does
 * nothing. CountTask, SessionTask and PhotoCountTask forward their result as an Integer; the other
 * tasks drop it.
 */
package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.android.gms.ads.AdView;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.TimeSource;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.MenuPanel;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PieceLayout;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolMenu;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.imaging.ColorMath;
import jp.eltabex.android.codec.NativeScan;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.IconView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.settings.ColorUtils;
import jp.eltabex.android.settings.ImageUtil;

/**
 * Implements many view and panel listener interfaces, so this single instance receives the
 * callbacks from all of those widgets.
 */
public class MainActivity extends Activity implements View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener, SwatchPalette.SwatchListener, ActionCellView.ActionCellListener, SliderBar.Listener, ResetBar.Listener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener, HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener, BoardPanel.Callback, MenuSlider.PanelListener, ToolMenu.ToolListener {
    private PieceView camera;
    private AdView adView = null;
    private boolean bannerLoading = true;
    /**
     * Declared final, so the Point object is never replaced, although its x and y can still be
     * changed in place.
     */
    private final Point displaySize = new Point();
    private final Point realDisplaySize = new Point();
    private final AppSettings effectConfig = new AppSettings();
    /**
     * Starts at 0 for a freshly created activity.
     */
    private int state = 0;
    private boolean busy = false;
    /**
     * Created with one permit, so at most one holder can have acquired it at a time.
     */
    private final Semaphore busySemaphore = new Semaphore(1);
    private final PieceSet pieceSet = new PieceSet();
    private Uri captureUri = null;
    /**
     * Package-private rather than private, so other classes in this package can read and set these
     * three fields.
     */
    StepperButtons stepperButtons = null;
    PieceListView colorList = null;
    PieceListView toolList = null;
    private PieceBoardView filterBar = null;
    private HandView frameBar = null;
    private BoardPanel boardPanel = null;
    private PieceListView optionList = null;
    private ResetBar resetBar = null;
    private SliderBar sliderBar = null;
    private ColorScheme currentPalette = new ColorScheme();

    /**
     * Calls restoreSession on a worker thread, then onSessionRestored on the main thread; the
     * background result is not passed on.
     */
    static final class RestoreTask extends AsyncTask {
        /**
         * A weak reference lets the activity be collected while this task is still queued or
         * running.
         */
        private WeakReference<MainActivity> activityRef = null;

        RestoreTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            // Both checks are needed: the field itself, and the referent that get() returns. For
            // example, if the activity was collected before the task ran, get() yields null and
            // this method falls through to -1.
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.restoreSession();
                }
            }
            // The -1 is autoboxed to an Integer because the raw AsyncTask return type is Object.
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.onSessionRestored();
                }
            }
        }
    }

    /**
     * Calls prepareImage in the background, then onImagePrepared on the main thread; the result is
     * ignored.
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.prepareImage();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.onImagePrepared();
                }
            }
        }
    }

    /**
     * Calls countTiles in the background and passes its result to handleTileCount on the main
     * thread.
     */
    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.countTiles();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The cast runs before the reference is checked, so the result must be an Integer or
            // null even when the activity is gone. The fallback -1 from doInBackground meets this.
            Integer status = (Integer) result;
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    // The -1 fallback never arrives here when the activity was already gone in the
                    // background step, because the same null check skips this call. If the
                    // activity was released only after the background step, the real count is
                    // dropped as well.
                    activity.handleTileCount(status);
                }
            }
        }
    }

    /**
     * Calls prepareEdits in the background, then applyEditsAndRedraw on the main thread. The
     * redraw belongs on the main thread because Android views must be touched there.
     */
    static final class ApplyEditsTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyEditsTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.prepareEdits();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.applyEditsAndRedraw();
                }
            }
        }
    }

    /**
     * Calls loadImage in the background, then finishLoad on the main thread; the result is not
     * forwarded.
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.loadImage();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Calls loadSession in the background and passes its Integer result to handleSession on the
     * main thread.
     */
    static final class SessionTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SessionTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.loadSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Like CountTask, this casts before checking the reference, so loadSession's result
            // must be an Integer or null.
            Integer status = (Integer) result;
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.handleSession(status);
                }
            }
        }
    }

    /**
     * Calls countPhotos in the background and passes its Integer result to handlePhotoCount on the
     * main thread.
     */
    static final class PhotoCountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PhotoCountTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.countPhotos();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The cast happens even if the activity has been released, so the result must be an
            // Integer or null. The handler below is called only while the weak reference still
            // resolves.
            Integer status = (Integer) result;
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.handlePhotoCount(status);
                }
            }
        }
    }














}
