/*
 * Runs a mosaic photo editor screen. It turns touch drags into brush or eraser strokes, and turns
 * finished strokes into undo records. It re-renders the mosaic on background threads, guarded by
 * single-permit semaphores and the bits of taskFlags. A picked image is copied into app storage
 * and loaded. The edit buffer is resized from canvas layer 0, and display buffers are scaled from
 * it. Mosaic results are copied into their target only if still current. The update schedulers
 * read tileQueue counters, updateTimer and the locks, and re-post themselves to the main thread
 * every 100 ms until those are idle.
 */
package jp.eltabex.android.image.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.renderscript.Toolkit;

import base.BaseEditorActivity;

import brush.BrushStroke;

import buffer.ImageBuffer;
import buffer.MosaicPattern;

import canvas.CanvasConfig;
import canvas.CanvasGLView;
import canvas.ControllerListener;

import display.AppClock;
import display.DisplayInfo;

import editor.EditorPanel;
import editor.ImageEditor;

import exec.TaskRunnable;

import gallery.PhotoListView;

import gesture.GestureHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import mosaic.BottomBarView;
import mosaic.ClipState;
import mosaic.EditorOptions;
import mosaic.ImageMetrics;
import mosaic.MosaicUtils;
import mosaic.MosaicView;

import option.MosaicOption;

import overlay.OverlayRenderer;

import pair.MosaicPair;

import photo.MosaicBitmapHolder;
import photo.PhotoItem;

import queue.ProgressTask;
import queue.RenderQueue;
import queue.TileQueue;

import runner.TaskRunner;

import settings.ImageSettings;

import state.CursorState;

import task.ControllerRunnable;
import task.MosaicTask;
import task.MosaicTaskWeak;
import task.UpdateTimerTask;

import zoom.ZoomState;

public class XPAMosaicViewController extends BaseEditorActivity
        implements View.OnTouchListener, ControllerListener {
    public CanvasGLView canvasView;
    public String imagePath = null;
    public String outputPath = null;
    public ProgressTask progressTask = null;
    /**
     * Bit value 1 is set when a full MosaicTask is submitted. Bit value 2 is set with the
     * mosaicLock permit for a MosaicTaskWeak. applyTileResult drops results while bit 1 is set.
     */
    public int taskFlags = 0;
    /**
     * All four locks start with one permit. The schedulers treat availablePermits() == 1 as
     * meaning no update of that kind is in progress.
     */
    public final Semaphore loadLock = new Semaphore(1);
    public final Semaphore mosaicLock = new Semaphore(1);
    public final Semaphore partialUpdateLock = new Semaphore(1);
    public final Semaphore fullUpdateLock = new Semaphore(1);
    public int changeFlags = 0;
    /**
     * Its pendingPartial and pendingFull counts decide whether the schedulers request a mosaic
     * update at all.
     */
    public final TileQueue tileQueue = new TileQueue();
    /**
     * Non-null only while the periodic UpdateTimerTask runs. Both schedulers keep re-posting
     * themselves until it is cleared.
     */
    public Timer updateTimer = null;
    /**
     * runPendingAction acts on modes 4, 9 and 10, and onDrag ignores drags while the mode is 3.
     */
    public int editMode = 0;
    /**
     * Read and reset to 0 by finishMode, which dispatches on it once.
     */
    public int pendingAction = 0;
    public final ClipState clipState = new ClipState();
    public final ClipState altClipState = new ClipState();
    public final ClipState backupClipState = new ClipState();
    public final MosaicPair patternTable;
    public final MosaicPair extraPatternTable;
    public Uri pendingImageUri;
    public final EditorOptions editorOptions;
    public LinearLayout panelLayout;
    public FrameLayout canvasContainer;
    public BottomBarView bottomBar;
    public MosaicView mosaicView;
    public FrameLayout toolContainer;
    public PhotoListView photoListView;
    public MosaicBitmapHolder cursorView;
    public final PointF touchPoint;
    public GestureHelper gestureHelper;
    public TaskRunner taskRunner;
    public ImageEditor imageEditor;
    public EditorPanel editorPanel;
    public int toolType;
    public final CursorState brushOffset;
    /**
     * Zero means no stroke is open, so commitStroke returns at once. onDrag sets it to 2 while a
     * stroke is open.
     */
    public int strokeState;
    /**
     * Set instead of starting an update when toolType is 1, so eraser strokes do not trigger
     * rendering directly.
     */
    public boolean updateDeferred;
    public final ZoomState zoomState;
    public BrushStroke brushStroke;
    public BrushStroke eraserStroke;
    public final RenderQueue renderQueue;
    public float cursorOffset;
    public boolean canvasReady;
    public ImageBuffer displayBuffer;
    public ImageBuffer editBuffer;
    public final ImageBuffer previewBuffer;
    public final ImageBuffer sourceBuffer;
    public final ImageBuffer maskBuffer;
    public OverlayRenderer overlayRenderer;
    public boolean freehandMode;
    public int moveCount;
    /**
     * Must be nonzero, because onDrag takes moveCount modulo this value.
     */
    public int moveInterval;
    public int brushSize;
    public PointF lastDrawPoint;
    /**
     * Corner points of the freehand stroke's extent. An x of 999999 in strokeMin means nothing was
     * drawn.
     */
    public final Point strokeMin;
    public final Point strokeMax;
    public Bitmap previewBitmap;
    public boolean previewUpdated;
    public boolean moved;
    public boolean layoutReady;
    public final ImageBuffer resultBuffer;
    public String basePath;
    public int savedWidth;
    public int savedHeight;
    public int savedState;
    public final ImageSettings imageSettings;
    public final AtomicBoolean finishing;

    /**
     * Returns to the caller with the output path and a canceled result.
     */
    public final void finishWithOutputPath() {
        String outputPath = this.outputPath;
        Intent intent = getIntent();
        // The extra goes on the intent that launched this activity, which is then handed back as
        // the result data.
        intent.putExtra("extra_output_path_string", outputPath);
        setResult(0, intent);
        finish();
    }

    /**
     * Releasing only when the permit is taken keeps the count at most one, so two partial updates
     * cannot both see the lock free.
     */
    public final void releasePartialUpdateLock() {
        Semaphore lock = this.partialUpdateLock;
        if (lock.availablePermits() == 0) {
            lock.release();
        }
    }

    @Override
    public final void onImageImported() {
        if (pendingImageUri != null) {
            // copy the picked image into app storage and load it from there
            String path = getFilesDirPath() + "/" + MosaicUtils.buildPath(10, basePath);
            if (EditorUtils.copyUriToFile(this, pendingImageUri, path)) {
                pendingImageUri = Uri.parse("file://" + path);
            } else {
                // A failed copy leaves the URI null before loadImage is called. The field is
                // cleared afterwards either way, so a second call does nothing.
                pendingImageUri = null;
            }
            loadImage(pendingImageUri);
            pendingImageUri = null;
        }
    }

    /**
     * Requires editBuffer to be set, normally by prepareEditBuffer. Both target sizes and scales
     * come from imageMetrics, and one scaleInto call fills both targets. Only the display buffer
     * is kept in a field.
     */
    public final void prepareDisplayBuffers() {
        ImageMetrics metrics = this.imageMetrics;
        ImageBuffer screenBuffer = new ImageBuffer();
        Point displaySize = metrics.displaySize;
        screenBuffer.width = displaySize.x;
        screenBuffer.height = displaySize.y;
        screenBuffer.scale = metrics.displayScale;
        this.displayBuffer = screenBuffer;
        ImageBuffer thumbnail = new ImageBuffer();
        Point thumbnailSize = metrics.thumbnailSize;
        thumbnail.width = thumbnailSize.x;
        thumbnail.height = thumbnailSize.y;
        thumbnail.scale = metrics.thumbnailScale;
        ImageBuffer display = this.displayBuffer;
        EditorUtils.scaleInto(editBuffer, new ImageBuffer[]{display, thumbnail});
    }

    /**
     * finish stops the timer and then schedules a partial update, which can now pass its
     * updateTimer == null check. start begins UpdateTimerTask with no delay, repeating every 100
     * ms. With neither flag set, pending tiles are flushed, the timer is stopped, and a partial
     * update runs only if tiles are still pending.
     */
    public final void updateRenderTimer(boolean start, boolean finish) {
        if (finish) {
            Timer timer = this.updateTimer;
            if (timer != null) {
                timer.cancel();
                // Clearing the reference matters, because the schedulers keep retrying for as long
                // as updateTimer is non-null.
                this.updateTimer = null;
            }
            schedulePartialUpdate();
            return;
        }
        if (start) {
            (this.updateTimer = new Timer()).schedule(new UpdateTimerTask(this, 1), 0L, 100L);
            return;
        }
        flushPendingTiles();
        Timer timer = this.updateTimer;
        if (timer != null) {
            timer.cancel();
            this.updateTimer = null;
        }
        if (tileQueue.pendingPartial > 0) {
            schedulePartialUpdate();
        }
    }

    @Override
    public final void onPanelModeChanged(int mode) {
        if (mode != 0) {
            // Any nonzero mode sets the panel height to -1. Mode 0 only shrinks the panel when it
            // exceeds maxPanelSize.y.
            EditorUtils.setHeight(panelLayout, -1);
        } else {
            int height = panelLayout.getHeight();
            int maxHeight = maxPanelSize.y;
            if (height > maxHeight) {
                EditorUtils.setHeight(panelLayout, maxHeight);
            }
        }
        // postDelayed returns false when the message could not be queued. In that case the canvas
        // is relaid out at once, but only if the container size has changed.
        if (!new Handler(Looper.getMainLooper()).postDelayed(new ControllerRunnable(this, 2), 100L)) {
            Point size = containerSize;
            if (size.x != canvasContainer.getWidth() || size.y != canvasContainer.getHeight()) {
                relayoutCanvas();
            }
        }
    }

    /**
     * A supplied buffer is adopted as is and only gets the edit scale. Otherwise canvas layer 0 is
     * resized as 4-byte pixels to editSize; for example, a 4000x3000 layer becomes 2000x1500 if
     * editSize is 2000x1500.
     */
    public final void prepareEditBuffer(ImageBuffer buffer) {
        ImageMetrics metrics = this.imageMetrics;
        if (buffer != null) {
            this.editBuffer = buffer;
            buffer.scale = metrics.editScale;
            return;
        }
        ImageBuffer source = canvasView.getLayer(0).image;
        ImageBuffer edit = new ImageBuffer();
        Point editSize = metrics.editSize;
        int width = edit.width = editSize.x;
        int height = edit.height = editSize.y;
        edit.scale = metrics.editScale;
        this.editBuffer = edit;
        byte[] pixels;
        try {
            pixels = Toolkit.INSTANCE.resize(source.pixels, 4, source.width, source.height, width, height);
        } catch (LinkageError | OutOfMemoryError | Exception e) {
            e.printStackTrace(System.err);
            pixels = null;
        }
        try {
            edit.setPixels(edit.width, edit.height, pixels);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // Any exception from setPixels is reported through the load-error alert, which also
            // resets the cursor type and the selection.
            handleLoadError();
        }
    }

    public final void startMosaicTasks() {
        // The weak task is used only when neither loading nor the mosaic lock is busy. Otherwise
        // control falls through to the full MosaicTask path.
        if (loadLock.availablePermits() != 0) {
            Semaphore lock = this.mosaicLock;
            if (lock.availablePermits() != 0) {
                try {
                    lock.acquire();
                    this.taskFlags |= 2;
                    MosaicTaskWeak task = new MosaicTaskWeak();
                    // Tasks hold the controller through a WeakReference, so a running task does
                    // not keep the activity reachable.
                    task.controllerRef = new WeakReference<>(this);
                    Executors.newSingleThreadExecutor().submit(new TaskRunnable(task));
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace(System.err);
                    // An interrupted acquire clears bit 2 and returns without falling back to a
                    // full task.
                    this.taskFlags &= ~2;
                    if (lock.availablePermits() == 0) {
                        lock.release();
                    }
                    return;
                }
            }
        }
        int flags = this.taskFlags;
        // Bit 1 keeps a second full task from being submitted while the bit stays set.
        if ((flags & 1) == 0) {
            this.taskFlags = flags | 1;
            MosaicTask task = new MosaicTask();
            task.controllerRef = new WeakReference<>(this);
            Executors.newSingleThreadExecutor().submit(new TaskRunnable(task, (byte) 0));
        }
    }

    /**
     * Ends the current stroke and records the changed region for undo.
     */
    public final void commitStroke() {
        if (strokeState == 0) {
            return;
        }
        // Freehand strokes take their undo region from strokeMin and strokeMax. Brush and eraser
        // strokes use their own bounds instead.
        boolean freehand = this.freehandMode;
        ImageBuffer source = sourceBuffer;
        if (freehand) {
            brushStroke.closePath();
            brushStroke.bounds.setEmpty();
            Point strokeMin = this.strokeMin;
            // 999999 marks an empty stroke
            if (strokeMin.x != 999999) {
                changeFlags |= 2;
                Rect rect = new Rect();
                rect.left = strokeMin.x;
                rect.top = strokeMin.y;
                Point strokeMax = this.strokeMax;
                rect.right = strokeMax.x;
                rect.bottom = strokeMax.y;
                float size = brushSize;
                // The rectangle is padded by half of this value, because >> 1 halves it. For
                // example, if b_2.A returns 40, every side grows by 20.
                int margin = (int) android.support.v4.media.session.b_2.A(0.0F, 0.0F, size, size) >> 1;
                rect.left -= margin;
                rect.top -= margin;
                rect.right += margin;
                rect.bottom += margin;
                ImageBuffer region = new ImageBuffer();
                // When copyRegion fails, no undo record is pushed, although changeFlags already
                // marks a change.
                if (MosaicUtils.copyRegion(region, source, rect)) {
                    byte[] data = MosaicUtils.encodeRegion(6, region, rect);
                    region.release();
                    pushUndoState(data);
                }
            }
        } else {
            int tool = toolType;
            // Tool 0 uses brushStroke and tool 1 uses eraserStroke. Any other value records
            // nothing, but still reaches the update check below.
            if (tool != 0) {
                if (tool == 1) {
                    BrushStroke stroke = eraserStroke;
                    ImageBuffer mask = stroke.mask;
                    Rect bounds = stroke.bounds;
                    if (mask == null) {
                        bounds.setEmpty();
                    } else {
                        // clamp the bounds to the mask size
                        if (bounds.left < 0) {
                            bounds.left = 0;
                        }
                        if (bounds.top < 0) {
                            bounds.top = 0;
                        }
                        int right = bounds.right;
                        int maskWidth = mask.width;
                        if (right > maskWidth) {
                            bounds.right = maskWidth;
                        }
                        int bottom = bounds.bottom;
                        int maskHeight = mask.height;
                        if (bottom > maskHeight) {
                            bounds.bottom = maskHeight;
                        }
                    }
                    // The bounds are copied before being cleared, so the next stroke starts from
                    // empty bounds while this one is still recorded.
                    Rect rect = new Rect(eraserStroke.bounds);
                    eraserStroke.bounds.setEmpty();
                    // A zero-width or zero-height rectangle means nothing changed, so no undo
                    // record is made.
                    if (rect.width() > 0 && rect.height() > 0) {
                        changeFlags |= 2;
                        ImageBuffer region = new ImageBuffer();
                        if (MosaicUtils.copyRegion(region, source, rect)) {
                            byte[] data = MosaicUtils.encodeRegion(6, region, rect);
                            region.release();
                            pushUndoState(data);
                        }
                    }
                }
            } else {
                brushStroke.closePath();
                Rect rect = new Rect(brushStroke.bounds);
                brushStroke.bounds.setEmpty();
                if (rect.width() > 0 && rect.height() > 0) {
                    changeFlags |= 2;
                    ImageBuffer region = new ImageBuffer();
                    if (MosaicUtils.copyRegion(region, source, rect)) {
                        byte[] data = MosaicUtils.encodeRegion(6, region, rect);
                        region.release();
                        pushUndoState(data);
                    }
                }
            }
            int type = brushOffset.type;
            // Types outside 0..61 count as flags 0. Only types whose flag has the low bit set
            // start a mosaic update after a stroke.
            if (((type >= 0 && type < 62 ? MosaicUtils.TYPE_FLAGS[type] : 0) & 1) != 0) {
                if (toolType != 1) {
                    requestMosaicUpdate();
                } else {
                    updateDeferred = true;
                }
            }
        }
        // Resetting here makes a second commitStroke call for the same stroke do nothing.
        strokeState = 0;
    }

    /**
     * Mirrors schedulePartialUpdate, but uses fullUpdateLock, pendingFull and runnable code 5. It
     * retries every 100 ms while the lock is held or the timer is running.
     */
    public final void scheduleFullUpdate() {
        if (fullUpdateLock.availablePermits() == 1 && updateTimer == null) {
            if (tileQueue.pendingFull > 0) {
                if (toolType != 1) {
                    requestMosaicUpdate();
                    return;
                }
                updateDeferred = true;
            }
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new ControllerRunnable(this, 5), 100L);
    }

    @Override
    public final void onViewReset() {
        redrawCanvas();
    }

    public final void runPendingAction() {
        // Modes other than 4, 9 and 10 are ignored.
        switch (this.editMode) {
            case 4:
                this.finishMode();
                break;
            case 9:
                this.resetEditor();
                break;
            case 10:
                this.commitEdit();
        }

    }

    public final void schedulePartialUpdate() {
        // When idle with nothing pending, it simply returns. When busy, it posts runnable code 4
        // to retry after 100 ms, as many times as needed.
        if (partialUpdateLock.availablePermits() == 1 && updateTimer == null) {
            if (tileQueue.pendingPartial > 0) {
                if (toolType != 1) {
                    requestMosaicUpdate();
                    return;
                }
                updateDeferred = true;
            }
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new ControllerRunnable(this, 4), 100L);
    }

    /**
     * The pending action is cleared before it is dispatched, so nested calls see 0. Action 0 saves
     * with false, 4 saves with true, 2 requests a save, 8 opens the stamp panel, 5 performs action
     * 1005, and other values do nothing.
     */
    public final void finishMode() {
        setControlsEnabled(false);
        displayBuffer = null;
        editMode = 0;
        setControlsEnabled(true);
        updateProgress(true, null, ProgressStyle.NORMAL);
        int action = this.pendingAction;
        this.pendingAction = 0;
        if (action == 0) {
            trySave(false);
        } else if (action == 2) {
            requestSave(pendingExit);
        } else if (action == 8) {
            openStampPanel();
        } else if (action == 4) {
            trySave(true);
        } else if (action == 5) {
            performAction(1005);
        }
    }

    /**
     * Returns the absolute path of the app's internal files directory, which onImageImported uses
     * as the copy target.
     */
    public final String getFilesDirPath() {
        Context applicationContext = getApplicationContext();
        float density = DisplayInfo.density;
        return applicationContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Resets the cursor type and variant to 0 and clears the selection before showing the alert,
     * so the canvas no longer shows a half-loaded mosaic.
     */
    public final void handleLoadError() {
        CursorState offset = brushOffset;
        offset.type = 0;
        offset.variant = 0;
        resetSelection();
        canvasView.refresh();
        showAlert(getString(2131689685), getString(2131689808));
    }

    /**
     * Renders the mosaic of the given type into a new buffer; on failure the buffer is left blank.
     */
    public final ImageBuffer createMosaicBuffer(int type, ImageBuffer source, ClipState state, MosaicPair pattern, float size, float strength, float zoom) {
        Context applicationContext = getApplicationContext();
        ImageBuffer result = new ImageBuffer();
        result.allocate(source.width, source.height, 4);
        Point editSize = imageMetrics.editSize;
        int maxWidth = editSize.x;
        int maxHeight = editSize.y;
        try {
            MosaicUtils.renderMosaic(applicationContext, type, result, source, state, pattern, size, strength, zoom, maxWidth, maxHeight);
            return result;
        } catch (OutOfMemoryError e) {
            e.printStackTrace(System.err);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        result.release();
        result.allocate(source.width, source.height, 4);
        return result;
    }

    public final void showBusyState() {
        updateProgress(true, null, ProgressStyle.NORMAL);
    }

    /**
     * Disables the controls and shows progress before refreshing imageMetrics, then submits a full
     * MosaicTask. onRenderFinished undoes these UI changes.
     */
    public final void beginRendering() {
        canvasView.setControlState(0, true);
        updateClearButton(true, brushOffset.type, clipState);
        updateProgress(false, getString(2131689805), ProgressStyle.NORMAL);
        disableControls();
        long startTime = AppClock.startTime;
        int renderMode = CanvasConfig.renderMode;
        int quality = editorOptions.quality;
        imageMetrics.update(renderMode, quality, startTime);
        MosaicTask task = new MosaicTask();
        task.controllerRef = new WeakReference<>(this);
        Executors.newSingleThreadExecutor().submit(new TaskRunnable(task));
    }

    public final void showSaveError(int errorCode) {
        // Error code 2 selects its own message string; every other code shares one message.
        showAlert(getString(2131689685), errorCode != 2 ? getString(2131689803) : getString(2131689806));
        CursorState offset = brushOffset;
        offset.type = 0;
        offset.variant = 0;
        resetSelection();
        canvasView.refresh();
    }

    /**
     * Re-enables the canvas and controls, sets the clear button from the current clip, sets status
     * to 1 and then tries to save.
     */
    public final void onRenderFinished() {
        updateToolbar();
        setControlsEnabled(true);
        canvasView.setEnabled(true);
        canvasView.setControlState(0, false);
        updateClearButton(false, brushOffset.type, clipState);
        canvasView.refresh();
        editorOptions.status = 1;
        updateProgress(true, null, ProgressStyle.NORMAL);
        trySave(true);
    }

    public final void requestMosaicUpdate() {
        // No mosaic update is started in freehand mode.
        if (freehandMode) {
            return;
        }
        startMosaicTasks();
    }

    public final void applyTileResult(int type, ImageBuffer source, ImageBuffer target, ClipState state, MosaicPair pattern, float size, float strength, float zoom) {
        ImageBuffer result = createMosaicBuffer(type, source, state, pattern, size, strength, zoom);
        // The result takes the source's scale before any copy, so the target keeps matching
        // coordinates.
        result.scale = source.scale;
        // skip stale results once a new task is running or the type changed
        if ((taskFlags & 1) == 0 && type == brushOffset.type) {
            target.copyFrom(result);
        }
    }

    /**
     * Type 0 prefers imagePath and type 8 prefers outputPath. Those cases fall back to defaultPath
     * when the field is null, and so does every other type.
     */
    public final String getPathForType(int type) {
        if (type != 0) {
            if (type == 8) {
                String outputPath = this.outputPath;
                if (outputPath != null) {
                    return outputPath;
                }
            }
        } else {
            String imagePath = this.imagePath;
            if (imagePath != null) {
                return imagePath;
            }
        }
        return MosaicUtils.defaultPath(type, basePath);
    }

    public final MosaicPair getPatternPair(int type, int source) {
        // Source 7 reads options from altClipState. All other sources read from clipState.
        MosaicOption option = source != 7 ? clipState.getOption(type) : altClipState.getOption(type);
        int kind = MosaicUtils.getPatternKind(type);
        int index = option.getIndex();
        MosaicPair table = patternTable;
        // Kind 17 indexes the cursor-state table and then picks the pattern by that entry's type.
        // Kind 18 indexes the pattern table directly; for example, index 2 gives primary[2] with a
        // fresh CursorState. The index must pass b_2.u against the last array position.
        if (kind == 17) {
            if (android.support.v4.media.session.b_2.u(index, 0, ((CursorState[]) table.secondary).length - 1)) {
                MosaicPair pair = new MosaicPair(12);
                CursorState entry = ((CursorState[]) table.secondary)[index];
                pair.primary = ((MosaicPattern[]) table.primary)[entry.type];
                pair.secondary = entry;
                return pair;
            }
        } else if (kind == 18) {
            if (android.support.v4.media.session.b_2.u(index, 0, ((MosaicPattern[]) table.primary).length - 1)) {
                MosaicPair pair = new MosaicPair(12);
                pair.primary = ((MosaicPattern[]) table.primary)[index];
                pair.secondary = new CursorState();
                return pair;
            }
        }
        // Unknown kinds and rejected indexes get a pair with an empty pattern and cursor state, so
        // the result is never null.
        MosaicPair pair = new MosaicPair(12);
        pair.primary = new MosaicPattern();
        pair.secondary = new CursorState();
        return pair;
    }

    @Override
    public final String getScreenTitle() {
        return this.getResources().getString(2131689776);
    }

    /**
     * Offsets are measured from container and layout heights. For example, with a container height
     * of 1800, a menu of 200 and a tool container of 400, the tool container, image editor and
     * editor panel all get 1200. Views not listed get 0.
     */
    public final int computeViewHeightOffset(View view) {
        if (bottomBar == view) {
            return (int) (DisplayInfo.toolbarHeight * 0.5F);
        }
        MosaicView menu = mosaicView;
        Point size = containerSize;
        if (menu == view) {
            return size.y - EditorUtils.layoutHeight(menu);
        }
        FrameLayout container = toolContainer;
        if (container == view) {
            return size.y - EditorUtils.layoutHeight(menu) - EditorUtils.layoutHeight(toolContainer);
        }
        if (photoListView == view) {
            return EditorUtils.layoutHeight(container) - EditorUtils.layoutHeight(photoListView);
        }
        if (imageEditor == view) {
            return size.y - EditorUtils.layoutHeight(menu) - EditorUtils.layoutHeight(toolContainer);
        }
        if (editorPanel == view) {
            return size.y - EditorUtils.layoutHeight(menu) - EditorUtils.layoutHeight(toolContainer);
        }
        return 0;
    }

    public final void applySelectedPhoto() {
        PhotoListView listView = photoListView;
        int selected = listView.selectedIndex;
        if (selected >= 0) {
            ArrayList items = listView.items;
            // Only an index within the list is applied, but the stamp panel is shown and controls
            // are re-enabled in every case.
            if (selected < items.size()) {
                PhotoItem item = (PhotoItem) items.get(listView.selectedIndex);
                EditorUtils.applyPhotoItem(listView.owner, listView.target, item, true);
            }
        }
        setStampPanelVisible(true);
        setControlsEnabled(true);
    }

    public final void updateClearButton(boolean force, int type, ClipState state) {
        if (force) {
            canvasView.setControlState(1, force);
            return;
        }
        // Without force, control 1 is enabled only when the clip differs from the default for this
        // type.
        canvasView.setControlState(1, !isDefaultClip(type, state));
    }

    @Override
    public final boolean onDrag(float x, float y) {
        // Drags in edit mode 3 move nothing and return false.
        if (editMode != 3) {
            if (freehandMode) {
                // draw only every few move events
                if (++moveCount % moveInterval == 0) {
                    moved = true;
                    CanvasGLView view = canvasView;
                    view.dragging = true;
                    PointF point = view.toImagePoint(x, y);
                    drawAt(point);
                    lastDrawPoint = point;
                }
            } else {
                moved = true;
            }
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cursorView.getLayoutParams();
            // Centres the cursor view on the touch point, lifted by cursorOffset so the finger
            // does not cover it.
            EditorUtils.moveTo(cursorView, (int) (x - layoutParams.width * 0.5F), (int) (y - layoutParams.height * 0.5F - cursorOffset));
            // Returns true only while a stroke is open, and marks the stroke as moved with state
            // 2.
            if (strokeState != 0) {
                strokeState = 2;
                return true;
            }
        }
        return false;
    }
}
