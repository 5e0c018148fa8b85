/*
 * Runs an image-editing screen. The activity receives callbacks from many widgets and holds the
 * editing state objects and pixel buffers. Three AsyncTask subclasses each call a static worker
 * method of the activity off the UI thread, then a matching finish method on the UI thread. Each
 * task holds the activity only through a WeakReference, so a task never keeps the activity alive.
 * Static helpers reset the camera view or tear the menu down, and closeMenu ends by calling
 * exitEditMode, which clears the edit overlay, resets activeMode and turns touch handling off.
 */
package jp.eltabex.android.wataamecamera;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ToolPanels;

/**
 * Implements listener interfaces from the gesture, page, layout, board and filter packages, so
 * this one object can receive all of their callbacks.
 */
public class MainActivity extends Activity implements View.OnTouchListener,
        jp.eltabex.android.gesture.PieceView.Listener,
        jp.eltabex.android.page.PageView.OnPageClickListener,
        jp.eltabex.android.layout.ActionPanel.ActionListener,
        jp.eltabex.android.layout.SwatchPalette.SwatchListener,
        jp.eltabex.android.layout.ActionCellView.ActionCellListener,
        jp.eltabex.android.layout.SliderBar.SliderListener,
        ResetBar.ResetListener,
        SelectionFrame.SelectionListener,
        PieceListView.ItemClickListener,
        jp.eltabex.android.ui.board.HandView.HandListener,
        jp.eltabex.android.ui.board.PieceBoardView.BoardListener,
        jp.eltabex.android.ui.board.StepperButtons.RepeatListener,
        jp.eltabex.android.ui.board.BoardPanel.Callback,
        jp.eltabex.android.filter.MenuSlider.PanelListener,
        jp.eltabex.android.filter.ToolPanel.ToolListener {

    /**
     * Gesture view that resetCamera resets and exitEditMode disables.
     */
    private jp.eltabex.android.gesture.PieceView camera;
    private boolean active = true;

    // 画面サイズ
    private final Point screenSizeA = new Point();
    private final Point screenSize2 = new Point();
    private final jp.eltabex.android.filter.LayoutCalculator layoutInfo = new jp.eltabex.android.filter.LayoutCalculator();
    private int mode = 0;
    private int mode2 = 0;
    private boolean check = false;

    // 背景処理の排他用
    private final Semaphore sem1 = new Semaphore(1);

    // 現在の編集モード
    int activeMode = 0;

    private final jp.eltabex.android.filter.ColorAdjustment currentState = new jp.eltabex.android.filter.ColorAdjustment();
    private final jp.eltabex.android.filter.ColorAdjustment mSecondaryState = new jp.eltabex.android.filter.ColorAdjustment();
    /**
     * Holds 21 references that all start as null, because creating the array allocates no Segment
     * objects.
     */
    private final jp.eltabex.android.filter.Segment[] filterStates = new jp.eltabex.android.filter.Segment[21];
    private final jp.eltabex.android.filter.Segment baseState = new jp.eltabex.android.filter.Segment();
    private final jp.eltabex.android.draw.shape.Layers previewBuffer = new jp.eltabex.android.draw.shape.Layers();
    private final jp.eltabex.android.draw.shape.Layers rectFirst = new jp.eltabex.android.draw.shape.Layers();
    private final PieceSet pieceSet = new PieceSet();
    private final jp.eltabex.android.filter.Brush handleA = new jp.eltabex.android.filter.Brush();
    private final jp.eltabex.android.filter.Brush handleB = new jp.eltabex.android.filter.Brush();
    private final jp.eltabex.android.filter.Brush cropRegion = new jp.eltabex.android.filter.Brush();
    /**
     * Stays null until assigned, so readers must check it before use.
     */
    private Gradient[] effectSettings = null;
    private final PanelState cursor = new PanelState();
    private final PanelState colorState = new PanelState();
    /**
     * Three slots, each null until filled.
     */
    jp.eltabex.android.filter.Vec3[] backupSlots = new jp.eltabex.android.filter.Vec3[3];

    private ProgressDialog progressDialog = null; // プログレスダイアログ

    // 画像操作
    private jp.eltabex.android.drawing.PixelBuffer bgImage = null;
    private jp.eltabex.android.drawing.PixelBuffer currentPreset = null;
    private jp.eltabex.android.drawing.PixelBuffer resultA = null;
    private jp.eltabex.android.drawing.PixelBuffer resultB = null;
    private jp.eltabex.android.drawing.PixelBuffer primaryLayer = null;
    private jp.eltabex.android.drawing.PixelBuffer scratchB = null;
    private jp.eltabex.android.drawing.PixelBuffer maskA = null;
    private jp.eltabex.android.drawing.PixelBuffer maskB = null;
    /**
     * Created up front, unlike the pixel buffers above, which start as null.
     */
    private jp.eltabex.android.filter.SettingsState cacheA = new jp.eltabex.android.filter.SettingsState();
    private jp.eltabex.android.filter.SettingsState cacheB = new jp.eltabex.android.filter.SettingsState();

    /**
     * Runs loadInBackground on a worker thread, then finishLoad on the UI thread.
     */
    static final class UpdateTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            // The reference is set in the constructor, so the real guard is the get() below, which
            // returns null once the activity has been collected.
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.loadInBackground(activity);
                }
            }
            // Returned when the activity is gone; onPostExecute never reads the result, so this
            // value only ends the task.
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            // Whatever loadInBackground returned, finishLoad runs whenever the activity is still
            // reachable.
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }



    /**
     * Same pattern as UpdateTask, pairing applyTextureInBackground with finishTextureEdit.
     */
    static final class TextureApplyTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        TextureApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.applyTextureInBackground(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishTextureEdit();
                }
            }
        }
    }

    /**
     * Same pattern again, pairing applyEffectInBackground with onEffectApplied.
     */
    static final class EffectApplyTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        EffectApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.applyEffectInBackground(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onEffectApplied();
                }
            }
        }
    }



    /**
     * Static entry point so code holding only the activity reference can reset the gesture view.
     */
    static void resetCamera(MainActivity activity) {
        activity.camera.reset();
    }


    /**
     * Resets offset and opacity before removing the menu views, so the views leave the container
     * at translation 0 and full opacity.
     */
    static void closeMenu(MainActivity activity) {
        activity.menuContainer.setTranslationX(0.0F);
        activity.menuBar.setAlpha(1.0F);
        activity.menuLabel.setAlpha(1.0F);
        activity.menuIcon.setAlpha(1.0F);
        LayoutHelper.removeChild((ViewGroup) activity.menuContainer, (View) activity.menuBar);
        LayoutHelper.removeChild((ViewGroup) activity.menuContainer, (View) activity.menuLabel);
        LayoutHelper.removeChild((ViewGroup) activity.menuContainer, (View) activity.menuIcon);
        // The null check makes a second call skip this block instead of failing. Clearing owner
        // and the field drops both links between the activity and the slider.
        if (activity.sliderBar != null) {
            activity.sliderBar.setItems(null);
            LayoutHelper.detachFromParent(activity.sliderBar);
            activity.sliderBar.owner = null;
            activity.sliderBar = null;
        }
        // Recycles the menu bitmap and then nulls the field, so no later code draws from a
        // recycled bitmap.
        jp.eltabex.android.settings.BitmapUtils.recycleBitmap(activity.menuBitmap);
        activity.menuBitmap = null;
        // Detaches the swatch panel and clears its listener, so a detached panel cannot call back
        // into this activity.
        if (activity.swatchPanel != null) {
            LayoutHelper.detachFromParent(activity.swatchPanel);
            activity.swatchPanel.listener = null;
            activity.swatchPanel = null;
        }
        // Set here and again inside exitEditMode, so the mode is 0 once closeMenu returns.
        activity.activeMode = 0;
        activity.exitEditMode();
    }


    /**
     * Always returns null, after clearing the swatch panel field.
     */
    static jp.eltabex.android.layout.SwatchPalette clearSwatchPanel(MainActivity activity) {
        activity.swatchPanel = null;
        return null;
    }

    /**
     * Removes the edit overlay from the main back view and detaches the three menu views.
     * Detaching a view that closeMenu has already removed is repeated safely here.
     */
    final void exitEditMode() {
        LayoutHelper.removeChild((ViewGroup) (FrameLayout) findViewById(jp.eltabex.android.wataamecamera.R.id.mainBackView), (View) editOverlayView);
        LayoutHelper.detachFromParent(menuIcon);
        LayoutHelper.detachFromParent(menuLabel);
        LayoutHelper.detachFromParent(menuBar);
        // Preset 0 is reapplied only when a theme had been applied. Clearing appliedTheme first
        // means a second call skips this step.
        if (appliedTheme != null) {
            appliedTheme = null;
            PanelState.applyPreset(this, EffectTables.getPreset(0));
        }
        activeMode = 0;
        // Disables the gesture view and touch handling last, after the overlay and menu are gone.
        LayoutHelper.setEnabledState(camera, false);
        setTouchEnabled(false);
    }

















}
