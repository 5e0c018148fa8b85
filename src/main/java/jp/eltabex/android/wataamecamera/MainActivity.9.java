/*
 * Declares the app's main activity, which registers as the listener for many view, panel and
 * gesture interfaces and keeps its screen, ad, consent and editing state in fields. Slow steps run
 * in seven AsyncTask subclasses that share one pattern: doInBackground calls one activity method
 * on a worker thread and returns its int, then onPostExecute calls a matching follow-up method on
 * the main thread. Each task reaches the activity only through a WeakReference, so a task still
 * running does not keep a closed activity in memory. In that case the background step yields -1
 * and the follow-up is skipped.
 */
package jp.eltabex.android.wataamecamera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.settings.ViewAnimator;
import jp.eltabex.android.layout.LayoutResult;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.filter.ToolParams;

/**
 * One object serves all the listed interfaces, so each view callback lands in this class and can
 * read or change the shared fields below without extra wiring.
 */
public class MainActivity extends Activity implements
        View.OnTouchListener,
        jp.eltabex.android.gesture.PieceView.Listener,
        jp.eltabex.android.crop.CropView.OnPageClickListener,
        jp.eltabex.android.layout.ActionPanel.ActionListener,
        jp.eltabex.android.layout.SwatchPalette.SwatchListener,
        jp.eltabex.android.layout.ActionCellView.ActionCellListener,
        jp.eltabex.android.layout.SliderBar.Listener,
        ResetBar.Listener,
        SelectionFrame.SelectionListener,
        PieceListView.ItemClickListener,
        jp.eltabex.android.ui.board.HandView.HandListener,
        jp.eltabex.android.ui.board.PieceBoardView.BoardListener,
        jp.eltabex.android.ui.board.StepperButtons.RepeatListener,
        jp.eltabex.android.ui.board.BoardPanel.Callback,
        jp.eltabex.android.filter.MenuSlider.PanelListener,
        jp.eltabex.android.filter.ToolPanel.ToolListener
{
    /**
     * Held as the view's concrete type rather than an interface, so calls on it can reach members
     * beyond the Listener callbacks.
     */
    private jp.eltabex.android.gesture.PieceView camera;

    private AdView adView = null;
    /**
     * The ad objects start null and stay null until assigned, so code that uses them must check
     * for null first.
     */
    private InterstitialAd interstitialAd = null;
    private InterstitialAd interstitialAd2 = null;

    /**
     * These flags start true, so until they are set elsewhere the activity counts as active, ads
     * as enabled and consent as given.
     */
    private boolean active = true;
    private boolean adsEnabled = true;
    private boolean consentGiven = true;
    private ConsentForm consentForm = null;

    /**
     * Both points start at (0, 0); the explicit arguments here match what the no-argument Point
     * constructor gives screenSize2.
     */
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    /**
     * Reused rather than reallocated, which suits a value that is rewritten on each touch
     * callback.
     */
    private final Point downPoint = new Point();

    /**
     * Final, so the settings object is created once with the activity and changed in place, never
     * replaced.
     */
    private final AppSettings effectConfig = new AppSettings();

    /**
     * Plain ints starting at 0; dirtyFlags can hold several bits at once, so code should test and
     * set single bits, not compare the whole value.
     */
    private int mode = 0;
    private int dirtyFlags = 0;

    /**
     * activeMode has package access, unlike most fields, so other classes in this package can read
     * and write it directly.
     */
    private boolean busy = false;
    int activeMode = 0;

    /**
     * Holds exactly 21 slots, all null until filled, so each index must be checked for null and
     * kept in the range 0 to 20.
     */
    private final jp.eltabex.android.filter.Segment[] filterStates = new jp.eltabex.android.filter.Segment[21];
    private final PieceSet cursorData = new PieceSet();

    /**
     * These view references have package access and start null, so they are unusable until the
     * layout is built and assigned.
     */
    FrameLayout rootLayout = null;
    private LinearLayout bannerContainer = null;
    jp.eltabex.android.layout.ActionCellView dialogHost = null;

    private jp.eltabex.android.filter.ToolPanel cameraFragment = null;

    private View overlayView = null;
    /**
     * Final state object that the activity changes in place, so any code holding it sees the
     * updates.
     */
    private final PanelState colorState = new PanelState();

    /**
     * After this task's background step the activity's finishLoad runs; countPages's result is
     * returned but not passed on.
     */
    static final class InitTask extends AsyncTask {
        /**
         * A weak reference lets the activity be collected while the task runs; every later get()
         * can then return null.
         */
        private WeakReference<MainActivity> activityRef = null;

        InitTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        /**
         * Runs on a worker thread, so countPages must not touch views; the int it returns is boxed
         * to an Integer as the task's result.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // -1 is the fallback result, kept when the reference or the activity it points to is
            // gone.
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.countPages();
                }
            }
            return rc;
        }

        /**
         * Runs on the main thread after doInBackground, so finishLoad can update views; it is
         * re-checked because the activity may have been collected in between.
         */
        @Override
        protected final void onPostExecute(Object result) {

            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Pairs computeLayout in the background with applyEditResult on the main thread; the int
     * result is dropped.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.computeLayout();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.applyEditResult();
                }
            }
        }
    }

    /**
     * Pairs relayoutInBackground with hideLoading; hideLoading still runs if the background step
     * returned -1, provided the activity is alive.
     */
    static final class AdTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        AdTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.relayoutInBackground();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.hideLoading();
                }
            }
        }
    }

    /**
     * The only task whose background result reaches its follow-up: countTiles's int is handed to
     * onTilesCounted.
     */
    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.countTiles();
                }
            }
            return rc;
        }

        /**
         * If the activity was collected, doInBackground returns -1 and this callback finds the
         * reference empty, so onTilesCounted is not called.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because doInBackground only returns a boxed int, for example -1 when
            // the activity is gone.
            Integer rc = (Integer)result;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onTilesCounted(rc);
                }
            }
        }
    }

    /**
     * Pairs applyEdits with onEditsApplied; the follow-up does not see whether the edit step
     * returned -1.
     */
    static final class EditTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        EditTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.applyEdits();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onEditsApplied();
                }
            }
        }
    }

    /**
     * Pairs saveDocument with onDocumentSaved; the result code is not forwarded, so
     * onDocumentSaved cannot tell from it whether saving worked.
     */
    static final class SaveTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SaveTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.saveDocument();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onDocumentSaved();
                }
            }
        }
    }

    /**
     * Pairs updateDocument with onDocumentUpdated, following the same weak-reference and -1
     * fallback pattern as the other tasks.
     */
    static final class UpdateTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.updateDocument();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onDocumentUpdated();
                }
            }
        }
    }


























}
