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
 * Activity that owns the editing session: it receives every view, panel and board callback and
 * keeps the mode and dirty-state fields those callbacks read and update.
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

    private final Point downPoint = new Point();

    private final AppSettings appSettings = new AppSettings();
    private final jp.eltabex.android.filter.LayoutCalculator calculatedLayouts =
            new jp.eltabex.android.filter.LayoutCalculator();

    private jp.eltabex.android.crop.ImageSlot imageSlot = null;

    private int mode = 0;

    private int remoconFlag = 0;

    private boolean requestStoreFlag = false;

    private final jp.eltabex.android.filter.PanelState colorState = new jp.eltabex.android.filter.PanelState();
    private final jp.eltabex.android.draw.shape.Layers currentState =
            new jp.eltabex.android.draw.shape.Layers();
    private final jp.eltabex.android.draw.shape.Layers defaultState =
            new jp.eltabex.android.draw.shape.Layers();
    private final PieceSet currentPieces = new PieceSet();
    private final PieceSet defaultPieces = new PieceSet();
    private jp.eltabex.android.ui.board.BoardPanel activeView = null;
    private final ShapeSelection editSelection = new ShapeSelection();

    /**
     * Runs an access method off the UI thread and then calls onStateTaskDone on the UI thread. It
     * holds the activity only through a WeakReference, so a pending task does not keep a destroyed
     * activity alive.
     */
    static final class StateTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        StateTask(MainActivity act) {
            // Context参照
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The background step returns -1 when the activity has already been collected, so
            // callers must not assume the access method ran.
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return MainActivity.access$7000(act);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object value) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    // This callback is skipped when the activity is gone, so no completion work
                    // happens after the activity is collected.
                    act.onStateTaskDone();
                }
            }
        }
    }

    /**
     * Same weak-reference pattern as StateTask: the background call goes through an access method
     * and completion goes to onImageTaskDone.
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
     * Loads in the background and hands the Integer result to an access method on the UI thread.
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
            // The background step returns either the loadInBackground result or -1 when the
            // activity is gone, so the value is always an Integer here.
            Integer ret = (Integer) value;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    // The result is passed even when it is the -1 sentinel, so the receiver has to
                    // treat -1 as "not loaded".
                    MainActivity.access$9000(act, ret);
                }
            }
        }
    }

    /**
     * Runs prepareInBackground off the UI thread and then calls an access method without the
     * result, so that method cannot tell a sentinel -1 from a real result.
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
                    MainActivity.access$5300(act);
                }
            }
        }
    }

    /**
     * Runs the reset work through an access method and then calls onResetTaskDone on the UI thread
     * if the activity still exists.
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
     * Runs the apply work through an access method and then calls onApplyTaskDone on the UI thread
     * if the activity still exists.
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
     * Runs restoreInBackground and hands its Integer result, or -1 when the activity is gone, to
     * an access method on the UI thread.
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
            Integer ret = (Integer) value;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    MainActivity.access$8800(act, ret);
                }
            }
        }
    }

    /**
     * Resets the current edit for the given mode back to its defaults. Mode 5 restores layer
     * values and mode 6 restores the selected piece; any other mode does nothing.
     */
    private void applyModeChange(int newMode) {
        new ToolParams();
        switch (newMode) {
            case 5:
                // Layer defaults are copied at the default level from defaultState into
                // currentState before the mode refresh, so the refreshed views show the reset
                // values.
                ToolParams.copyShapeParams(EffectTables.getDefaultLevel(), currentState, defaultState);
                refreshMode(newMode);
                setRefreshPending(false);
                break;
            case 6:
                // In mode 6 the reset only applies while the board view is in mode 1; otherwise
                // nothing is copied or refreshed.
                if (activeView.mode != 1) {
                    break;
                }
                ToolParams.copyShapeRectParams(editSelection.shapeIndex, currentPieces, defaultPieces);
                refreshMode(newMode);
                // Bit 4 of remoconFlag marks a piece change, the same bit set by the other piece
                // edits in onPieceChosen, onResetBarClick and onChanged.
                remoconFlag |= 4;
                setDirty(false);
                break;
            default:
                break;
        }
    }

    /**
     * Writes three files in order: the full editing state to file 3, a second store to file 1, and
     * then the app settings with the current device class to file 0.
     */
    private void saveState() {
        jp.eltabex.android.filter.StateStore.save(this, EffectTables.getFileName(3), calculatedLayouts, selection,
                colorState, frames, pieceState, tintParams, shapeParams, anchors);
        jp.eltabex.android.filter.StateStore.save(this, EffectTables.getFileName(1));
        new jp.eltabex.android.util.DeviceInfo();
        // The device class is read fresh before every save, so the stored settings match the
        // device that wrote them.
        appSettings.deviceClass = jp.eltabex.android.util.DeviceInfo.getDeviceClass(this);
        appSettings.save(this, EffectTables.getFileName(0));
    }

    /**
     * Results -1 and 0 both bind the camera settings; only result 0 also sets the camera state and
     * refreshes it. Any other result leaves the camera untouched.
     */
    private void applyCameraSettings(int result) {
        switch (result) {
            case -1:
            case 0:
                jp.eltabex.android.filter.CameraBinder.bind(camera, cameraSettings);
                if (result == 0) {
                    camera.setState(1, 2);
                    camera.refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the preview from the restored state, attaches it to the main back view, and removes
     * the header, footer and main menu before animating.
     */
    private void showPreview(int source) {
        setViewsEnabled(false);
        new PreviewFactory();
        // restoreState must run before PreviewFactory.create because its result is passed into the
        // preview.
        boolean restored = restoreState();
        previewView = PreviewFactory.create(this, LayoutHelper.getWidth(mainPanel), LayoutHelper.getHeight(mainPanel),
                restored);
        LayoutHelper.attach((FrameLayout) findViewById(jp.eltabex.android.wataamecamera.R.id.mainBackView),
                previewView, 0);
        LayoutHelper.detachFromParent(headerBar);
        LayoutHelper.detachFromParent(footerBar);
        LayoutHelper.detachFromParent(mainMenu);
        // When source is nonzero, the main panel and action cell slide right by the menu area
        // width over 300 ms, and the camera and views stay disabled until the listener runs.
        if (source != 0) {
            LayoutHelper.setViewEnabled(camera, false);
            setViewsEnabled(false);
            float width = LayoutHelper.getWidth(menuArea);
            ObjectAnimator animator = ObjectAnimator.ofFloat(mainPanel, "translationX", new float[]{0.0F, width});
            animator.setDuration(300L);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(actionCell, "translationX", new float[]{0.0F, width});
            animator2.setDuration(300L);
            List<Animator> list = new ArrayList<>();
            list.add(animator);
            list.add(animator2);
            AnimatorSet set = new AnimatorSet();
            set.addListener(new MainActivity$37(this));
            set.playTogether(list);
            set.start();
            return;
        }
        // When source is 0, the open menu slider is animated out instead, starting from the
        // panel's current offset rather than 0 so a partly open panel does not jump.
        jp.eltabex.android.filter.MenuSlider slider = this.menuSlider;
        float translationX = slider.panel.getTranslationX();
        float width = LayoutHelper.getWidth(slider.container);
        ObjectAnimator animator = ObjectAnimator.ofFloat(slider.panel, "translationX",
                new float[]{translationX, width});
        animator.setDuration(300L);
        // The shadow keeps its fixed shadowOffset behind the panel. For example, a start of 40, an
        // end of 360 and an offset of 8 animate the shadow from 32 to 352.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(slider.shadow, "translationX",
                new float[]{translationX - slider.shadowOffset, width - slider.shadowOffset});
        animator2.setDuration(300L);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(slider.handle, "translationX", new float[]{0.0F, width});
        // The handle moves in 250 ms against 300 ms for the panel, so it reaches the edge first.
        animator4.setDuration(250L);
        List<Animator> list = new ArrayList<>();
        list.add(animator);
        list.add(animator2);
        list.add(animator4);
        AnimatorSet set = new AnimatorSet();
        set.addListener(new MenuSlider$5(slider));
        set.playTogether(list);
        set.start();
    }

    /**
     * Any exception while loading is swallowed and treated as a failed restore, and
     * onRestoreFailed runs for both a false result and a thrown exception.
     */
    private boolean restoreState() {
        boolean restored = false;
        try {
            restored = jp.eltabex.android.filter.StateStore.load(this, EffectTables.getFileName(3), null,
                    calculatedLayouts, selection, colorState, frames, pieceState, tintParams, shapeParams, anchors);
        } catch (Exception e) {}
        if (!restored) {
            onRestoreFailed();
        }
        return restored;
    }

    /**
     * Resets everything to defaults first, so a failed load still leaves a complete default state
     * behind, and then overlays the saved state from file 3 when it loads.
     */
    private boolean loadState() {
        jp.eltabex.android.drawing.ImageSize sourceSize = new jp.eltabex.android.drawing.ImageSize();
        jp.eltabex.android.drawing.ImageSize imageSize = new jp.eltabex.android.drawing.ImageSize();
        jp.eltabex.android.drawing.ImageSize outputSize = new jp.eltabex.android.drawing.ImageSize();
        initDefaults();
        jp.eltabex.android.drawing.ImageSize savedSize = new jp.eltabex.android.drawing.ImageSize();
        boolean loaded = jp.eltabex.android.filter.StateStore.load(this, EffectTables.getFileName(3), savedSize,
                calculatedLayouts, selection, colorState, frames, pieceState, tintParams, shapeParams, anchors);
        if (loaded) {
            // Source, image and output sizes are rebuilt from the loaded layout and then fitted
            // against the size stored in the file.
            sourceSize.set(calculatedLayouts.originalSize.x, calculatedLayouts.originalSize.y, 4);
            imageSize.width = calculatedLayouts.imageSize.x;
            imageSize.height = calculatedLayouts.imageSize.y;
            outputSize.width = calculatedLayouts.imageSize.x;
            outputSize.height = calculatedLayouts.imageSize.y;
            jp.eltabex.android.drawing.SizeCalculator.fit(this, sourceSize, savedSize);
            new jp.eltabex.android.filter.ColorTables();
            PieceSet pieces;
            PieceSet copy = pieces = new PieceSet();
            pieceState.copyTo(copy);
            // The working copy is reset to scale 1.0 so the render setup does not apply the saved
            // piece scale a second time; pieceState itself keeps its scale.
            copy.style.scale = 1.0F;
            // Flags combine the color state with the selected frame's flags, always set 0x8000 and
            // always clear 0x20. For example, flags of 0x21 and 0x100 give 0x8101.
            int flags = (colorState.getFlags() | frameStyles[selection.frameIndex].flags | 0x8000) & ~0x20;
            int[] frameColors = jp.eltabex.android.filter.ColorTables.buildPalette(tintParams,
                    frameStyles[selection.frameIndex]);
            int[] shapeColors = jp.eltabex.android.filter.ColorTables.buildPalette(shapeParams);
            int shapeType;
            int type = shapeType = EffectTables.getShapeType(shapeParams.index);
            // The same calculatedLayouts.scale value is passed for both the horizontal and
            // vertical scale, so rendering keeps the aspect ratio.
            jp.eltabex.android.filter.RenderSetup.setup(this, sourceSize, imageSize, outputSize, selection.frameIndex,
                    flags, colorState, frames[selection.frameIndex], frameStyles[selection.frameIndex], tintParams,
                    frameColors, selection.shapeIndex, pieces, shapeColors, shapeParams,
                    EffectTables.getFrameOffsetX(selection.frameIndex),
                    EffectTables.getFrameOffsetY(selection.frameIndex),
                    EffectTables.getShapeOffsetX(shapeParams.index), EffectTables.getShapeOffsetY(shapeParams.index),
                    shapeType, selectAnchor(type, anchors), calculatedLayouts.scale, calculatedLayouts.scale,
                    renderOptions, renderFlags);
            applySizes(sourceSize, imageSize, outputSize);
            // The camera is bound after applySizes, so it receives the new sizes. Frame and color
            // state are bound on slot 0, and the pieces on the selected shape slot.
            jp.eltabex.android.filter.CameraBinder.bind(camera, 0, frameStyles[selection.frameIndex], colorState,
                    frames[selection.frameIndex]);
            jp.eltabex.android.filter.CameraBinder.bind(camera, selection.shapeIndex, pieceState, shapeParams);
            applyShapeIndex(EffectTables.getShapeId(selection.shapeIndex));
        }
        if (loaded) {
            onStateLoaded();
        }
        return loaded;
    }

    /**
     * Fills every editable value with its default, sized from the image's long side. Layer and
     * piece sizes are the long side divided by 2.5, so a 4000 by 3000 image gives 1600.
     */
    private void initDefaults() {
        new jp.eltabex.android.filter.Defaults();
        selection.colorIndex = 0;
        int width = calculatedLayouts.imageSize.x;
        int height = calculatedLayouts.imageSize.y;
        Math.max(calculatedLayouts.imageSize.x, calculatedLayouts.imageSize.y);
        float longSide = Math.max(width, height);
        Math.max(calculatedLayouts.displaySize.x, calculatedLayouts.displaySize.y);
        Math.max(calculatedLayouts.viewSize.x, calculatedLayouts.viewSize.y);
        layerSize = longSide / 2.5F;
        pieceSize = layerSize;
        jp.eltabex.android.filter.Defaults.init(defaultState, width, height, layerSize);
        defaultState.copyTo(activeLayers);
        jp.eltabex.android.filter.Defaults.init(defaultPieces, width, height, pieceSize);
        defaultPieces.copyTo(pieceState);
        jp.eltabex.android.filter.Defaults.init(frameDefaults, longSide);
        for (int i = 0; i < frames.length; i++) {
            frameDefaults[i].copyTo(frames[i]);
        }
        jp.eltabex.android.filter.Defaults.init(colorState);
        // All three anchors start at the center, 0.5 by 0.5 in relative coordinates.
        for (int i = 0; i < 3; i++) {
            anchors[i].x = 0.5F;
            anchors[i].y = 0.5F;
        }
        tintParams.minRatio = 0.3F;
        tintParams.maxRatio = 0.8F;
        // Tint and shape effects share the same center, the middle of the image. For example, a
        // 4000 by 3000 image gives a center of 2000 by 1500.
        float centerX = tintParams.centerX = width * 0.5F;
        float centerY = tintParams.centerY = height * 0.5F;
        shapeParams.minRatio = 0.2F;
        shapeParams.maxRatio = 0.8F;
        shapeParams.centerX = centerX;
        shapeParams.centerY = centerY;
        selection.shapeIndex = 0;
        shapeParams.index = 0;
        shapeParams.variant = 5;
        shapeParams.angle = 45.0F;
        shapeParams.flags = 0;
        selection.frameIndex = EffectTables.getDefaultFrameIndex();
        tintParams.index = 0;
        tintParams.variant = 4;
        tintParams.angle = 45.0F;
        shapeParams.flags = 0;
    }

    /**
     * Closes whichever panel is open: mode 3 is the color panel and mode 4 is the shape panel.
     * Other modes have nothing to close here.
     */
    private void closeCurrentPanel() {
        switch (currentMode) {
            case 3:
                closeColorPanel();
                break;
            case 4:
                closeShapePanel();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the mode to 1 before building the slider, so callbacks raised while it opens already
     * see the menu mode.
     */
    private void openMenuSlider() {
        currentMode = 1;
        FrameLayout layout = (FrameLayout) findViewById(jp.eltabex.android.wataamecamera.R.id.mainBackView);
        menuSlider = new jp.eltabex.android.filter.MenuSlider(this, layout, mainPanel, appSettings);
        menuSlider.listener = this;
        menuSlider.open(false, true);
    }

    /**
     * While the camera is busy, this re-checks every 100 ms on the main looper instead of
     * blocking. Once the camera is idle it saves state and starts FinishTask.
     */
    private void finishWhenIdle() {
        while (camera.isBusy()) {
            setViewsEnabled(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_finishing));
            // 処理中なら100ms後に再確認
            if (mode != 0) {
                if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.finishWhenIdle();
                    }
                }, 100L)) {
                    // If the retry could not be posted, the loop continues only when WaitPolicy
                    // allows it; otherwise the views are enabled again and finishing is abandoned.
                    if (jp.eltabex.android.util.WaitPolicy.shouldWait()) {
                        continue;
                    }
                    setViewsEnabled(true, null);
                }
                return;
            }
            setViewsEnabled(false);
            LayoutHelper.setViewEnabled(camera, false);
            // State is saved before the finish task starts, while the views and camera are
            // disabled, so no edit can land after the save.
            saveState();
            new FinishTask(this).execute(new Void[]{null, null, null});
            return;
        }
    }

    @Override
    public final void hideOverlays() {
        LayoutHelper.detachFromParent(headerBar);
        LayoutHelper.detachFromParent(mainMenu);
        camera.setTouchEnabled(false);
    }

    @Override
    public final void onItemSelected(int group, int item) {
        applyItemSelection(group, item);
        refreshPreview(true);
    }

    @Override
    public final void onPieceChosen(int group, int item, boolean completed) {
        // Indices outside pieceGroups are ignored, so a stale or out-of-range callback leaves the
        // current pieces unchanged.
        if (group >= 0 && group < pieceGroups.length && item >= 0 && item < pieceGroups[group].length) {
            currentPieces.groupIndex = group;
            currentPieces.itemIndex = item;
            updatePieceItem(item);
            int panelHeight = getBoardPanelHeight(activeView.mode);
            // The board panel sits directly above the sub menu. For example, a screen height of
            // 1920, a panel of 600 and a menu of 160 give a top of 1160.
            LayoutHelper.setVerticalBounds(activeView, screenSize.y - panelHeight - LayoutHelper.getHeight(subMenu),
                    panelHeight);
            if (!completed) {
                selectionBar.showHint(500);
            }
            remoconFlag |= 4;
            setDirty(completed);
        }
    }

    @Override
    public final void onPieceSelected(int index, boolean isDoubleTap) {
        // A double tap on the variant that is already selected is ignored; any other selection is
        // applied and editing finishes.
        if (index != tintParams.variant || !isDoubleTap) {
            tintParams.variant = index;
            updateButtons();
            finishEditing(-1, isDoubleTap);
        }
    }

    @Override
    public final void onActionResult(jp.eltabex.android.layout.ActionPanel panel, int result) {
        // Results that arrive after the panel has been dismissed are dropped.
        if (actionPanel == null) {
            return;
        }
        switch (result) {
            case -3:
                panel.setEnabled(true);
                return;
            case -2:
                {
                    // The previous result is read before the panel is detached. The close hook
                    // runs only when a tag-1 panel closes after a result of 0.
                    int previous = panel.result;
                    LayoutHelper.detachFromParent(actionPanel);
                    actionPanel.listener = null;
                    actionPanel = null;
                    // A tag of 1 marks the session panel, and only that panel reacts to results.
                    if (((Integer) panel.getTag()).intValue() == 1 && previous == 0) {
                        onSessionDialogClosed();
                    }
                    return;
                }
            default:
                if (((Integer) panel.getTag()).intValue() == 1) {
                    panel.result = result;
                    switch (result) {
                        case -1:
                        case 0:
                        case 2:
                            actionPanel.setEnabled(false);
                            actionPanel.setButtonsEnabled(false);
                            break;
                        case 1:
                            showConfirmDialog(getResources()
                                    .getString(jp.eltabex.android.wataamecamera.R.string.session_msg_remove_title),
                                    getResources()
                                    .getString(jp.eltabex.android.wataamecamera.R.string.session_msg_remove),
                                    getResources()
                                    .getString(jp.eltabex.android.wataamecamera.R.string.session_title_remove),
                                    new DialogInterface.OnClickListener() {
                                // Confirming removal clears the session data, the camera and the
                                // preview, then disables the panel so it cannot be used again.
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.clearSessionState();
                                    MainActivity.this.camera.clear();
                                    MainActivity.this.refreshSessionViews();
                                    if (MainActivity.this.previewView != null) {
                                        MainActivity.this.previewView.reset();
                                    }
                                    MainActivity.this.actionPanel.setEnabled(false);
                                    MainActivity.this.actionPanel.setButtonsEnabled(false);
                                }
                            }, getResources().getString(jp.eltabex.android.wataamecamera.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {}
                            });
                            break;
                        default:
                            break;
                    }
                }
                return;
        }
    }

    @Override
    public final void onResetBarClick(ResetBar bar, int index) {
        if (bar == resetBar) {
            switch (currentMode) {
                case 5:
                    switch (index) {
                        case 0:
                            applyModeChange(currentMode);
                            return;
                        case 1:
                            {
                                EffectTables.getDefaultLevel();
                                EffectTables.getDefaultLevel();
                                handleAdjustResult(currentMode, layerOption, editSelection.colorIndex);
                                setRefreshPending(false);
                                return;
                            }
                        default:
                            return;
                    }
                case 6:
                    switch (index) {
                        case 0:
                            applyModeChange(currentMode);
                            return;
                        case 1:
                            {
                                // 表示状態を切り替え
                                int state = currentPieces.getState(editSelection.shapeIndex) != 0 ? 0 : 1;
                                currentPieces.setState(state, editSelection.shapeIndex);
                                handleAdjustResult(currentMode, pieceOption, editSelection.shapeIndex);
                                remoconFlag |= 4;
                                setDirty(false);
                                return;
                            }
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public final void onChanged(SelectionFrame bar, boolean completed) {
        switch (currentMode) {
            case 5:
                applyCropRect(currentMode, bar.bounds, bar.rotation);
                setRefreshPending(completed);
                break;
            case 6:
                // Board mode 0 sets change bit 2 and board mode 1 sets change bit 4, so the two
                // kinds of crop change are tracked separately.
                switch (activeView.mode) {
                    case 0:
                        applyCropRect(currentMode, bar.bounds, bar.rotation);
                        remoconFlag |= 2;
                        setDirty(completed);
                        return;
                    case 1:
                        applyCropRect(currentMode, bar.bounds, bar.rotation);
                        remoconFlag |= 4;
                        setDirty(completed);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public final void onItemClick(PieceListView bar, int index) {
        // Bit 1 of taskFlags blocks all list clicks while a task is running.
        if ((taskFlags & 1) != 0) {
            return;
        }
        if (bar == mainMenu) {
            switch (index) {
                case 0:
                    {
                        int current = this.currentMode;
                        // Opening a different panel while another is open only records pendingMode
                        // and closes the current one; the new panel is opened later from that
                        // pending value.
                        if (current != 0 && current != 3) {
                            pendingMode = 3;
                            closeCurrentPanel();
                            return;
                        }
                        if (colorPanel.getParent() == null) {
                            openColorPanel();
                            return;
                        }
                        closeColorPanel();
                        break;
                    }
                case 1:
                    {
                        int current = this.currentMode;
                        if (current != 0 && current != 4) {
                            pendingMode = 4;
                            closeCurrentPanel();
                            return;
                        }
                        if (shapePanel.getParent() == null) {
                            openShapePanel();
                            return;
                        }
                        closeShapePanel();
                        return;
                    }
                case 2:
                    {
                        int current = this.currentMode;
                        if (current != 0 && current != 6) {
                            pendingMode = 6;
                            closeCurrentPanel();
                            break;
                        }
                        if (colorPanel.getParent() == null) {
                            openBoardPanel();
                            return;
                        }
                        break;
                    }
                case 3:
                    // Bit 2 of taskFlags blocks starting a capture on its own, without blocking
                    // other clicks.
                    if ((taskFlags & 2) != 0) {
                        return;
                    }
                    if (this.currentMode != 0) {
                        pendingMode = 7;
                        closeCurrentPanel();
                        return;
                    }
                    startCapture();
                    return;
                default:
                    break;
            }
            return;
        }
        if (bar == subMenu) {
            switch (this.currentMode) {
                case 5:
                    if (index != 3) {
                        switch (index) {
                            case 0:
                                commitLayerEdit();
                                return;
                            case 1:
                                {
                                    EffectTables.getDefaultLevel();
                                    handleModeChange(this.currentMode, index);
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    cancelLayerEdit();
                    break;
                case 6:
                    switch (index) {
                        case 0:
                            commitBoardEdit();
                            return;
                        case 1:
                            {
                                activeView.setMode(1);
                                int panelHeight = getBoardPanelHeight(1);
                                LayoutHelper.setVerticalBounds(activeView,
                                        screenSize.y - panelHeight - LayoutHelper.getHeight(subMenu), panelHeight);
                                handleModeChange(this.currentMode, index);
                                return;
                            }
                        case 2:
                            // Color editing needs a real shape; a shape id of -1 shows a message
                            // instead of switching the board mode.
                            if (EffectTables.getShapeId(editSelection.shapeIndex) != -1) {
                                activeView.setMode(0);
                                int panelHeight = getBoardPanelHeight(0);
                                LayoutHelper.setVerticalBounds(activeView,
                                        screenSize.y - panelHeight - LayoutHelper.getHeight(subMenu), panelHeight);
                                handleModeChange(this.currentMode, index);
                                return;
                            }
                            Toast.makeText(this,
                                    getString(jp.eltabex.android.wataamecamera.R.string.msg_shape_detail_shape_none_cannot_use_color),
                                    0).show();
                            return;
                        case 3:
                            cancelBoardEdit();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean onMenuCommand(int command) {
        switch (command) {
            case 2:
                {
                    int current = this.currentMode;
                    break;
                }
            case 3:
                handleCommand(0);
                break;
            case 6:
                switch (this.currentMode) {
                    case 3:
                        closeColorPanel();
                        return true;
                    case 4:
                        closeShapePanel();
                        return true;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    /**
     * A drag hides the menus, the reset bar and the footer, plus whichever edit panel the current
     * mode shows, so the preview stays unobstructed.
     */
    @Override
    public final void onDragStart() {
        LayoutHelper.detachFromParent(subMenu);
        LayoutHelper.detachFromParent(resetBar);
        LayoutHelper.detachFromParent(footerBar);
        switch (currentMode) {
            case 5:
                LayoutHelper.detachFromParent(layerPanel);
                break;
            case 6:
                LayoutHelper.detachFromParent(activeView);
                break;
            default:
                break;
        }
    }
}
