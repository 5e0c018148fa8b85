/*
 * Declares the main screen activity, which acts as the listener for touch, crop, panel, slider,
 * palette, board, menu and tool callbacks, and holds the views, image buffers and settings objects
 * those callbacks share. Static nested AsyncTask subclasses each run one activity method on a
 * worker thread, then call a matching activity method on the UI thread once that work ends. Each
 * task reaches the activity only through a WeakReference, so the task holds no strong reference of
 * its own. When that reference has been cleared, the background step returns -1 and the UI step
 * does nothing.
 */
package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import java.lang.ref.WeakReference;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolMenu;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.filter.ToolParams;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.settings.MathUtils;

/**
 * One instance serves as the callback target for every listed interface, so all callbacks read and
 * write the same fields declared below.
 */
public class MainActivity
        extends Activity
        implements View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener,
        ActionPanel.ActionListener, SwatchPalette.SwatchListener,
        ActionCellView.ActionCellListener, SliderBar.SliderListener,
        ResetBar.ResetListener, SelectionFrame.SelectionListener
        ,PieceListView.ItemClickListener, HandView.HandListener, PieceBoardView.BoardListener, BoardPanel.Callback, MenuSlider.PanelListener, ToolMenu.MenuListener, ToolPanel.ToolListener

{
    private PieceView camera;
    private boolean active = true;
    private ConsentForm consentForm = null;
    /**
     * Both points are final and allocated once, so code has to overwrite their coordinates in
     * place rather than replace the objects.
     */
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();

    /**
     * Final and created with the activity, so this and the two other final holders below exist
     * before any callback runs and are never null.
     */
    private final AppSettings effectConfig = new AppSettings();
    /**
     * Starts null; unlike the final fields, this field and the view and buffer fields below must
     * be assigned before anything dereferences them.
     */
    private ImageSlot adController = null;
    private int screenState = 0;
    private boolean busy = false;
    private int busyFlags = 0;
    private final Layers previewBuffer = new Layers();
    private final PieceSet cropState = new PieceSet();
    /**
     * rootLayout and bottomBar4 have package access rather than private, so other classes in this
     * package can read or replace them directly.
     */
    FrameLayout rootLayout = null;
    PieceListView bottomBar4 = null;
    private ToolPanel cameraFragment = null;
    private View overlayView = null;
    private CropView overlay = null;
    private ProgressDialog progressDialog = null;
    private ImageBuffer primaryLayer = null;
    private ImageBuffer scratchB = null;
    /**
     * Runs applyInBackground on a worker thread, then applyEditResult on the UI thread; the value
     * returned from the background step is not passed on.
     */
    static final class ApplyTask extends AsyncTask{

        /**
         * Assigned once in the constructor; being weak, it lets the activity be garbage-collected
         * while the task is still queued or running.
         */
        private WeakReference<MainActivity> activityRef=null;

        ApplyTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        /**
         * The reference is copied into a local first, so the activity cannot be collected between
         * the null check and the call.
         */
        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.applyInBackground();

            // Reached only when the activity is gone; -1 is autoboxed to an Integer and becomes
            // the argument onPostExecute receives.
            return -1;
        }

        /**
         * Runs on the UI thread after doInBackground returns; the result object is ignored, and
         * nothing happens if the activity has been collected.
         */
        @Override
        protected final void onPostExecute(Object obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.applyEditResult();

        }
    }
    /**
     * Same pattern: loadInBackground runs off the UI thread, then hideLoading runs on it.
     */
    static final class LoadTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        LoadTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.loadInBackground();

            return -1;
        }

        /**
         * The background result is discarded here; only hideLoading is called, and only while the
         * activity is still reachable.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.hideLoading();

        }
    }
    /**
     * Unlike the tasks that drop their result, this one hands the value from countInBackground to
     * onCountFinished.
     */
    static final class CountTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        CountTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.countInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj){

            // The cast succeeds only if countInBackground returns an Integer; the -1 fallback
            // already is one. If the activity was gone in the background step, result is -1 here,
            // but the lookup below also finds null, so -1 is never delivered.
            Integer result=(Integer)obj;

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onCountFinished(result);

        }
    }

    /**
     * Runs refreshInBackground off the UI thread, then onRefreshFinished on it, ignoring the
     * returned value.
     */
    static final class RefreshTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        RefreshTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.refreshInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onRefreshFinished();

        }
    }

    /**
     * Runs setupInBackground off the UI thread, then onSetupFinished on it; the background result
     * is not used.
     */
    static final class SetupTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        SetupTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.setupInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onSetupFinished();

        }
    }

    /**
     * Runs updateInBackground off the UI thread, then finishLoad on the UI thread.
     */
    static final class UpdateTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        UpdateTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.updateInBackground();

            return -1;
        }

        /**
         * The background result is ignored; finishLoad is called only if the activity is still
         * reachable.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null) {

                activity.finishLoad();
            }
        }

    }

    /**
     * Like CountTask, this forwards the background Integer result, here from processInBackground
     * to onProcessFinished.
     */
    static final class ProcessTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        ProcessTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.processInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj){

            // The same cast rule applies: processInBackground must return an Integer, or the cast
            // throws on the UI thread before the activity lookup.
            Integer result=(Integer)obj;

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onProcessFinished(result);

        }
    }































}
