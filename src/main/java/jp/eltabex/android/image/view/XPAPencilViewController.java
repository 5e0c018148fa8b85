/*
 * Runs an editing screen where pencil strokes are drawn over a loaded image shown in a two-layer
 * GL canvas. Layer 0 holds the fitted image and layer 1 an overlay that is re-rendered into a
 * bitmap after each change. Touch phases build StrokePath point lists inside StrokeLayer objects
 * that carry pencil settings, and finished strokes and clears push HistoryItem entries that undo
 * and redo move between two stacks. The preset panel and toolbar feed width, preset and undo/redo
 * input back in. Loading, saving and restoring run in background tasks that call back in, and
 * session files are named from the identifier extra.
 */
package jp.eltabex.android.image.view;

import gl.AppConstants;
import gl.CanvasGLView;
import gl.ControllerListener;

import shape.Bounds;
import shape.ColorValue;
import shape.DrawContext;
import shape.PageInfo;
import shape.PointD;
import shape.Rgba;
import shape.StrokeMath;
import shape.StrokeShape;

import brush.BrushGroup;
import brush.BrushStyle;
import brush.HistoryItem;
import brush.PencilSettings;
import brush.PresetPencil;
import brush.PresetRecentItem;
import brush.RecentList;
import brush.StrokeLayer;
import brush.StrokePath;

import tasks.DelayedRunnable;
import tasks.ExitDialogListener;
import tasks.LoadTask;
import tasks.PostRunnable;
import tasks.RestoreTask;
import tasks.SaveTask;
import tasks.TimerTaskRunnable;

import mosaic.MosaicSettings;
import mosaic.MosaicView;
import mosaic.ResultParams;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialog.BusyDialog;
import dialog.DialogState;

import base.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import jp.eltabex.android.a.AnalyticsLogger;

import widget.ControlPanelView;
import widget.LayerLabel;
import widget.LayerView;
import widget.PageDots;
import widget.PageIndicator;
import widget.ThemeColors;

import loader.ImportTask;
import loader.PageItemTask;

import store.RecentStore;

import preset.PresetItemView;
import preset.PresetPanel;
import preset.PresetPreview;

import source.ProgressTask;
import source.ViewportLayout;

import bitmap.BitmapUtil;

import paint.GraphicsUtil;

import metrics.AppSettings;
import metrics.ScreenMetrics;

import ui.ViewUtil;

import res.ResourceUtil;

import common.DialogAction;
import common.ObjectHolder;
import common.Registry;

import buffer.IconImage;
import buffer.ImageBuffer;

import collection.ItemList;

import work.MosaicPair;

import exec.TaskRunner;

import text.Percent;

/**
 * The overridden callbacks drive this activity: the canvas reports touch phases through
 * onTouchAction and onTouchMove, and the preset panel reports through onPresetChanged and
 * onPresetAction. onTouch only turns an up event on toolbar views into a click. Most state lives
 * in public fields, and tasks and runnables are handed this activity either directly or through a
 * WeakReference.
 */
public class XPAPencilViewController extends BaseActivity implements View.OnTouchListener, ControllerListener {
    public static final int DEFAULT_STATE = 0;
    public CanvasGLView canvasView;
    /**
     * Index into layers of the layer that receives new strokes. pushLayer, undo and redo set it to
     * layers.size() - 1. A clear sets it to 0 even though the list is then empty, and in that case
     * currentLayer returns null.
     */
    public int currentIndex;
    /**
     * Sizing and viewport state. configure sets its maxSize, and fit derives fittedSize, workSize
     * and the zoom values from the oriented image. computeLayout fills its layout with the screen
     * areas that loadBitmap fits the image into.
     */
    public final MosaicSettings settings = new MosaicSettings();
    /**
     * Set in onCreate only when the identifier, input and output extras are all present. The first
     * window focus consumes it to load inputPath once.
     */
    public boolean pendingLoad = false;
    /**
     * When set, filePath(0) returns it instead of an identifier-based name. Its presence also
     * turns on the editing controls and the back-key confirmation.
     */
    public String inputPath = null;
    /**
     * When set, filePath(9) returns it and resetSession does not delete that file. confirmExit
     * hands it back in the result intent.
     */
    public String outputPath = null;
    /**
     * Upper bound taken from the max-image-size extra. On load it is lowered to the mosaic maxSize
     * when that is smaller, and it stays 0 when the extra is absent.
     */
    public int maxSize = 0;
    public ProgressTask progressTask = null;
    /**
     * Single permit. waitAndUndo and waitAndRedo both acquire it around one history step, so a
     * repeat-timer tick that arrives while a step runs finds no permit and is skipped rather than
     * queued. waitUndoIdle reads its permit count.
     */
    public final Semaphore undoLock = new Semaphore(1);
    /**
     * Single permit whose count waitRedoIdle reads to decide whether redo input has settled.
     */
    public final Semaphore redoLock = new Semaphore(1);
    /**
     * Bit 1 marks layer 0 and bit 2 marks layer 1 as needing to be written. persistState writes
     * filePath(5) and filePath(6) for the set bits and then clears the whole value. Loading sets
     * both bits with |= 3.
     */
    public int dirtyLayers = 0;
    /**
     * Bits 1 and 2 are set together while a page load runs and cleared by resetSession or
     * showErrorAndReset. A restore in onResume sets bit 1 alone. Any set bit makes startPageLoad
     * defer, and bit 1 makes onPresetAction ignore input.
     */
    public int busyFlags = 0;
    /**
     * Repeating timer that fires every 100 ms while an undo or redo button is held. Every path
     * that stops repetition cancels it and sets it back to null, and the wait-idle checks treat a
     * non-null value as still busy.
     */
    public Timer repeatTimer = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stream extra read in onCreate. processSharedUri copies it into the files directory, imports
     * it, and clears it so the import starts only once.
     */
    public Uri sharedUri = null;
    /**
     * Bit 2 records that the first window focus already laid out the views. Bit 8 survives
     * onCreate and instance-state restore, while the other bits are dropped there. onPause and
     * onResume act on the saved session only when bit 2 is set and bit 8 is clear, and a finished
     * page task clears bit 8.
     */
    public int stateFlags = 0;
    /**
     * finishLoad sets it to 2. onPresetChanged applies preset changes only in state 2, and onPause
     * persists the layers only in state 0 or 2.
     */
    public int editorState = 0;
    public final RecentStore recentStore = new RecentStore();
    public LinearLayout topPanel = null;
    public FrameLayout canvasContainer = null;
    public MosaicView mosaicView = null;
    public FrameLayout panelContainer = null;
    public PresetPanel presetPanel = null;
    /**
     * Mirrored into pencil.mode by setToolMode. Preset action 2 switches to mode 1, and any later
     * preset change switches back to 0 first.
     */
    public int toolMode = 0;
    public ImportTask importTask = null;
    public PageItemTask pageTask = null;
    public final ImageBuffer previewBuffer;
    public String identifier;
    /**
     * StrokeLayer objects in drawing order. New strokes only go into the last one, which is the
     * only layer currentLayer will return.
     */
    public final ItemList layers;
    /**
     * Point list that currentPoints is pointed at once a stroke ends. Move events that arrive
     * after the end therefore write into this throwaway list instead of the finished path. It is
     * cleared at each stroke start and end.
     */
    public final ItemList spareBuffer;
    /**
     * During a stroke this is the same list object as the points of the newest StrokePath.
     * addPoint and the last-point replacement in onTouchMove therefore edit the path directly.
     */
    public ItemList currentPoints;
    /**
     * Offscreen drawing target whose bitmap matches the size of canvas layer 1. loadBitmap
     * releases and recreates it for each image, and renderLayers wraps the same bitmap in a fresh
     * DrawContext on every render.
     */
    public DrawContext drawContext;
    /**
     * Snapshot of the last rendered preview. While it is non-null, drawLayers paints it and then
     * only the newest layer instead of all layers. pushLayer refreshes it; undo, redo and clear
     * null it to force a full redraw.
     */
    public Bitmap baseBitmap;
    /**
     * Both preview fields receive each result of renderLayers, and pushLayer copies this one into
     * baseBitmap.
     */
    public Bitmap previewBitmap;
    public Bitmap previewResult;
    /**
     * Background drawn when no baseBitmap exists; it is loaded from an earlier output file at
     * start. A clear snapshots it into a type 2 history item, and undo or redo of that item
     * restores a copy of the saved one.
     */
    public Bitmap fallbackBitmap;
    public final PencilSettings pencil;
    /**
     * A value of -1 means the next stroke start opens a new layer, and a finished stroke sets it
     * to 0 so later strokes join the same layer. Width, tool-mode, preset and history changes
     * reset it to -1, so strokes drawn after a settings change never share a layer with earlier
     * ones.
     */
    public int strokeState;
    /**
     * Fixed at 1.0. Stroke points and render bounds are multiplied by it.
     */
    public final float initialScale;
    /**
     * Overlay scale, taken from the mosaic workScale when an image loads.
     */
    public float currentScale;
    /**
     * HistoryItem stack with the newest entry last. Undo and redo treat type 0 as a stroke that
     * opened its own layer, type 1 as a stroke added to the top layer, and type 2 as a snapshot of
     * the whole layer list plus the fallback bitmap. Each new stroke or clear empties redoStack.
     */
    public final ItemList undoStack;
    public final ItemList redoStack;

    public XPAPencilViewController() {
        new PointF();
        new Point();
        new Point();
        new ImageBuffer();
        previewBuffer = new ImageBuffer();
        identifier = "";
        layers = new ItemList(7);
        spareBuffer = new ItemList(4);
        currentPoints = new ItemList(4);
        drawContext = null;
        baseBitmap = null;
        previewBitmap = null;
        previewResult = null;
        fallbackBitmap = null;
        pencil = new PencilSettings();
        // Starts at -1 so the very first stroke pushes a layer.
        strokeState = -1;
        initialScale = 1.0F;
        currentScale = 1.0F;
        undoStack = new ItemList(11);
        redoStack = new ItemList(11);
    }

    /**
     * Each element goes through a HistoryItem cast and a getClass call before the list is emptied.
     * A null entry therefore throws NullPointerException and an entry of another type throws
     * ClassCastException instead of being dropped silently.
     */
    public static void clearItems(ItemList items) {
        for (int i = 0; i < items.size(); i++) {
            ((HistoryItem) items.get(i)).getClass();
        }
        items.clear();
    }

    /**
     * Gives the item its own mutable copy of bitmap after recycling any bitmap it held before.
     * With a null bitmap the item keeps whatever it already had.
     */
    public static void replaceBitmap(HistoryItem item, Bitmap bitmap) {
        if (bitmap != null) {
            BitmapUtil.recycle(item.bitmap);
            item.bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
    }

    /**
     * Returns the largest scale that fits itemW x itemH inside the container while keeping the
     * aspect ratio. It first matches the longer side (width when strictly wider, else height),
     * then shrinks further if the other side still overflows. Example: 400x300 into 200x100 gives
     * 0.5; 300 * 0.5 = 150 > 100, so the result is 100 / 150 * 0.5 ≈ 0.333. Float division means a
     * zero item side yields an infinite or NaN scale instead of throwing.
     */
    public static float fitScale(int itemW, int itemH, int containerW, int containerH) {
        if (itemW > itemH) {
            float scale = (float) containerW / itemW;
            float scaled = itemH * scale;
            float limit = containerH;
            if (scaled > limit) {
                return limit / scaled * scale;
            }
            return scale;
        }
        float scale = (float) containerH / itemH;
        float scaled = itemW * scale;
        float limit = containerW;
        if (scaled > limit) {
            return limit / scaled * scale;
        }
        return scale;
    }

    /**
     * Applies a gauge change. For gauge 0 the width becomes maxWidth * (delta + minPercent) / 100,
     * where minPercent is the minimum width as a rounded-up percentage of the maximum. Example:
     * minWidth 2 and maxWidth 40 give minPercent ceil(5) = 5; delta 45 then gives 50, width 20 and
     * gauge text built from 50 and "%". Other indexes change nothing. A width change resets
     * strokeState so the next stroke opens a layer with the new width.
     */
    public final void updateProgress(int index, float delta) {
        PencilSettings pen = pencil;
        float minWidth = pen.minWidth;
        float maxWidth = pen.maxWidth;
        float minPercent = 0.0F;
        // A zero maxWidth leaves minPercent at 0 instead of dividing by zero.
        if (maxWidth != 0.0F) {
            minPercent = (float) Math.ceil(minWidth / maxWidth * 100.0F);
        }
        String text;
        if (index != 0) {
            text = null;
        } else {
            float max = pen.maxWidth;
            float percent = delta + minPercent;
            pen.width = max * percent * 0.01F;
            text = Percent.format(percent, new StringBuilder(), "%");
        }
        if (text != null) {
            presetPanel.setGaugeText(index, text);
        }
        if (index == 0) {
            strokeState = -1;
            canvasView.dirty = true;
        }
    }

    /**
     * Switches the toolbar, canvas touch handling, panel container and preset panel together, so
     * no input arrives while a history step or load runs. On enabling, the undo and redo buttons
     * follow the stack sizes, and an empty stack also cancels the repeat timer. This is what stops
     * a held button once its stack runs out, because waitAndUndo and waitAndRedo re-enable the
     * controls after each step.
     */
    public final void setControlsEnabled(boolean enabled) {
        MosaicView toolbar = this.mosaicView;
        toolbar.setEnabled(enabled);
        toolbar.panel.setButtonsEnabled(enabled);
        canvasView.touchHandler.enabled = enabled;
        ViewUtil.setEnabledRecursive(panelContainer, enabled);
        presetPanel.setEnabled(enabled);
        // Disabling leaves the button states alone; they are recomputed when the controls come
        // back.
        if (enabled) {
            if (undoStack.size() > 0) {
                this.mosaicView.setUndoEnabled(true);
            } else {
                this.mosaicView.setUndoEnabled(false);
                Timer timer = this.repeatTimer;
                if (timer != null) {
                    timer.cancel();
                    this.repeatTimer = null;
                }
            }
            if (redoStack.size() > 0) {
                this.mosaicView.setRedoEnabled(true);
                return;
            }
            this.mosaicView.setRedoEnabled(false);
            Timer timer = this.repeatTimer;
            if (timer != null) {
                timer.cancel();
                this.repeatTimer = null;
            }
        }
    }

    /**
     * Rebuilds the width gauge from the pencil settings, as the inverse of updateProgress. The
     * gauge runs from 0 to 100 - minPercent, and its value is the width percentage shifted down by
     * minPercent. Example: width 20, maxWidth 40 and minPercent 5 give 20 / 40 * 100 + 0.5 - 5 =
     * 45.5, and negative values clamp to 0. The gauge view is sized to the clamped screen width,
     * centred, re-added to the container, and the panel is moved to its computed top offset.
     */
    public final void updatePresetPanel(boolean adjust) {
        ColorValue[] gauges = new ColorValue[2];
        String[] titles = new String[2];
        String[] texts = new String[2];
        // Two gauge slots are prepared, but only slot 0 is filled and shown.
        for (int i = 0; i < 2; i++) {
            gauges[i] = new ColorValue();
        }
        PencilSettings pen = pencil;
        float minWidth = pen.minWidth;
        float maxWidth = pen.maxWidth;
        float minPercent;
        if (maxWidth == 0.0F) {
            minPercent = 0.0F;
        } else {
            minPercent = (float) Math.ceil(minWidth / maxWidth * 100.0F);
        }
        ColorValue gauge = gauges[0];
        gauge.max = 100.0F - minPercent;
        float width = pen.width;
        float max = pen.maxWidth;
        float value;
        if (max == 0.0F) {
            value = 0.0F;
        } else {
            value = width / max * 100.0F + 0.5F - minPercent;
        }
        gauge.value = value;
        gauge.value = Math.max(value, 0.0F);
        gauges[0].getClass();
        titles[0] = getString(2131689953);
        StringBuilder builder = new StringBuilder();
        texts[0] = Percent.formatSum(gauges[0].value, minPercent, "%", builder);
        PresetPanel panel = this.presetPanel;
        int viewWidth = contentSize.x;
        panel.getClass();
        int gaugeWidth = ScreenMetrics.gaugeWidth;
        int gaugeHeight = ScreenMetrics.gaugeHeight;
        int clamped = ScreenMetrics.clampWidth(viewWidth, gaugeWidth);
        if (clamped > viewWidth) {
            clamped = viewWidth;
        }
        // Centres the gauge: with viewWidth 1080 and clamped 900 it starts at (1080 - 900) * 0.5 =
        // 90.
        int left = (int) ((viewWidth - clamped) * 0.5F);
        int i = 0;
        ArrayList gaugeViews;
        // Detaches the first three gauges and labels from their parents so that only gauge 0 is
        // added back. The panel must hold at least three of each, or get throws.
        while (true) {
            ArrayList labels = panel.gaugeLabels;
            gaugeViews = panel.gauges;
            if (i >= 3) {
                break;
            }
            ViewUtil.removeFromParent((LayerView) gaugeViews.get(i));
            ViewUtil.removeFromParent((LayerLabel) labels.get(i));
            i++;
        }
        LayerView gaugeView = (LayerView) gaugeViews.get(0);
        if (ViewUtil.isAttached(gaugeView.label)) {
            gaugeView.setSize(clamped, gaugeHeight, false);
        } else {
            gaugeView.setSize(clamped, gaugeHeight, false);
        }
        ColorValue first = gauges[0];
        float maxValue = first.max;
        gaugeView.gauge.maxValue = maxValue;
        gaugeView.setValue(first.value, false);
        ViewUtil.setFrame(gaugeView, left, 0, clamped, gaugeHeight);
        ViewUtil.addChild(panel.gaugeContainer, gaugeView);
        panel.scrollable = clamped > viewWidth;
        panel.gaugeContainer.setTranslationX(0.0F);
        if (clamped < viewWidth) {
            ViewUtil.setWidth(panel.gaugeContainer, viewWidth);
        } else {
            ViewUtil.setWidth(panel.gaugeContainer, clamped);
        }
        ViewUtil.heightOf(panel.scroller);
        ViewUtil.heightOf(panel.header);
        ViewUtil.heightOf(panel.footer);
        PresetPanel titledPanel = this.presetPanel;
        String title = titles[0];
        ArrayList titledGauges = titledPanel.gauges;
        if (titledGauges.size() > 0) {
            ((LayerView) titledGauges.get(0)).setTitle(title);
        }
        ArrayList titledLabels = titledPanel.gaugeLabels;
        if (titledLabels.size() > 0) {
            ((LayerLabel) titledLabels.get(0)).text.setText(title);
        }
        this.presetPanel.setGaugeText(0, texts[0]);
        this.presetPanel.setTranslationY(0.0F);
        PresetPanel placedPanel = this.presetPanel;
        ViewUtil.setTopOffset(placedPanel, verticalOffset(placedPanel));
        // With adjust, the current translation is folded into the top offset and the translation
        // reset to 0, so the panel's position lives only in its offset.
        if (adjust) {
            float offset = verticalOffset(this.presetPanel);
            float top = this.presetPanel.getTranslationY() + offset;
            this.presetPanel.setTranslationY(0.0F);
            ViewUtil.setTopOffset(this.presetPanel, (int) top);
        }
    }

    /**
     * Called once an image has been loaded. Controls are off while the pencil settings are pushed
     * into the preset panel and its width gauge. editorState becomes 2 so preset changes start
     * applying, and the controls come back on with undo and redo buttons matching the stacks.
     * Callers treat a false result as a failed load.
     */
    public final boolean finishLoad() {
        setControlsEnabled(false);
        try {
            editorState = 2;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            setControlsEnabled(true);
            return false;
        }
        PresetPanel panel = this.presetPanel;
        PencilSettings pen = pencil;
        panel.applySettings(pen);
        updatePresetPanel(false);
        this.presetPanel.applySettings(pen);
        updatePresetPanel(false);
        PresetPanel selectedPanel = this.presetPanel;
        int selected = selectedPanel.selectedIndex;
        if (selected >= 0) {
            ArrayList pages = selectedPanel.pages;
            if (selected < pages.size()) {
                PresetItemView item = (PresetItemView) pages.get(selectedPanel.selectedIndex);
            }
        }
        updatePresetPanel(true);
        setControlsEnabled(true);
        return true;
    }

    /**
     * Begins loading a page image in the background. When no busy dialog exists it first sets one
     * up through updateBusyDialog. While an earlier load still holds busyFlags, it posts a
     * PostRunnable with code 3 after 100 ms and returns. Otherwise tool state and session are
     * reset first, because resetSession zeroes busyFlags, and only then are bits 1 and 2 set. The
     * PageItemTask gets the output mode and mosaic settings and reports through a PostRunnable
     * with code 4.
     */
    public final void startPageLoad() {
        if (progressDialog == null) {
            updateBusyDialog(false, getString(2131689804), theme.background);
        }
        if (busyFlags != 0) {
            BitmapUtil.postDelayed(100L, new PostRunnable(this, 3));
            return;
        }
        BusyDialog dialog = progressDialog;
        if (dialog != null) {
            String message = getString(2131689805);
            DialogState state = dialog.state;
            state.message = message;
            TextView messageView = state.messageView;
            if (messageView != null) {
                messageView.setText(message);
            }
        }
        resetState();
        resetSession();
        busyFlags |= 3;
        canvasView.reset();
        PageItemTask task = new PageItemTask(this);
        pageTask = task;
        task.mode = recentStore.outputMode;
        task.settings = settings;
        task.start(progressTask, new PostRunnable(this, 4));
    }

    /**
     * Handles the two steps of a page load. Step 1 places the decoded bitmap on the canvas and
     * persists both layers; on failure it records -3 for out of memory or -1 otherwise in the task
     * and recycles the task bitmap. Step 2 waits for the renderer, then finishes the load when the
     * task result is 0 and shows the matching error otherwise. It always clears stateFlags bit 8,
     * drops the task, releases the progress task and deletes temp files. Other step values do
     * nothing.
     */
    public final void onPageTaskStep(int step) {
        if (step != 1) {
            if (step == 2) {
                boolean failed = false;
                try {
                    try {
                        // Polls up to 50 times at 100 ms, about 5 seconds, for the renderer to go
                        // idle. If it stays busy, the code carries on after the last attempt, and
                        // an exception during the wait ends the loop early.
                        if (canvasView.renderer.busy) {
                            int[] ready = {0};
                            int attempt = 0;
                            while (attempt < 50) {
                                try {
                                    if (!canvasView.renderer.busy) {
                                        ready[0] = 1;
                                    }
                                    if (ready[0] == 0) {
                                        Thread.sleep(100L);
                                        attempt++;
                                        continue;
                                    }
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace(System.err);
                                    ready[0] = -1;
                                    break;
                                }
                            }
                        }
                        // A non-zero result, set in step 1 or by the task itself, routes to
                        // showErrorAndReset with that code.
                        int result = this.pageTask.result;
                        if (result == 0) {
                            try {
                                onLoadReady();
                                if (!finishLoad()) {
                                    failed = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace(System.err);
                            }
                        } else {
                            failed = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                        failed = true;
                    }
                } finally {
                    // Runs in the finally so bit 8 is cleared whether the load succeeded or threw.
                    stateFlags &= ~8;
                }
                if (failed) {
                    showErrorAndReset(this.pageTask.result);
                }
                if (this.pageTask != null) {
                    this.pageTask = null;
                }
                ProgressTask task = progressTask;
                if (task != null) {
                    task.release();
                    progressTask = null;
                }
                deleteTempFiles();
            }
        } else {
            // result stays -1 unless every step succeeds. OutOfMemoryError is caught separately
            // because loadBitmap rethrows it unchanged.
            int result = -1;
            try {
                int orientation = progressTask.orientation;
                PageItemTask task = this.pageTask;
                loadBitmap(task.scale, orientation, task.bitmap);
                dirtyLayers |= 3;
                persistState();
                result = 0;
            } catch (OutOfMemoryError e) {
                e.printStackTrace(System.err);
                result = -3;
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            if (result != 0) {
                PageItemTask task = this.pageTask;
                task.result = result;
                BitmapUtil.recycle(task.bitmap);
            }
        }
    }

    /**
     * Re-enables the controls and the canvas, zeroes the stored brush size, and calls
     * updateBusyDialog with true, the same call that ends the error path.
     */
    public final void onLoadReady() {
        setControlsEnabled(true);
        canvasView.setEnabled(true);
        recentStore.brushSize = 0;
        updateBusyDialog(true, null, theme.background);
    }

    /**
     * Copies a shared stream into the files directory under the name built from code 10 and the
     * identifier. It then switches to a file URI for that copy, or to null when the copy fails.
     * Finally it starts an ImportTask in share mode that reports through a PostRunnable with code
     * 2. deleteTempFiles later removes that same file.
     */
    @Override
    public final void processSharedUri() {
        if (this.sharedUri != null) {
            Context applicationContext = getApplicationContext();
            float density = ScreenMetrics.density;
            String path = applicationContext.getFilesDir().getAbsolutePath() + "/"
                    + android.support.v4.media.session.b_2.Z(10, identifier);
            if (ViewUtil.copyUriToFile(this, this.sharedUri, path)) {
                this.sharedUri = Uri.parse("file://" + path);
            } else {
                this.sharedUri = null;
            }
            Uri uri = this.sharedUri;
            showProgressMessage(getString(2131689805));
            ImportTask task = new ImportTask(this, uri);
            importTask = task;
            task.shareMode = true;
            task.start(new PostRunnable(this, 2));
            // Cleared right after starting so a second call does not import the same stream again.
            this.sharedUri = null;
        }
    }

    /**
     * Ends a failed load. Busy bits 1 and 2 are cleared so a new load can start, the tasks and
     * progress task are dropped, and temp files are deleted. The alert message depends on code:
     * -4, -3, -2 and -1 each pick their own string, and any other code keeps the default one.
     * onPageTaskStep stores -3 for out of memory and -1 for other failures.
     */
    public final void showErrorAndReset(int code) {
        busyFlags &= ~3;
        if (importTask != null) {
            importTask = null;
        }
        if (pageTask != null) {
            pageTask = null;
        }
        ProgressTask task = progressTask;
        if (task != null) {
            task.release();
            progressTask = null;
        }
        deleteTempFiles();
        String title = getString(2131689685);
        String message = getString(2131689803);
        if (code != -4) {
            if (code != -3) {
                if (code != -2) {
                    if (code == -1) {
                        message = getString(2131689807);
                    }
                } else {
                    message = getString(2131689801);
                }
            } else {
                message = getString(2131689802);
            }
        } else {
            message = getString(2131689800);
        }
        showAlert(title, message);
        updateBusyDialog(true, null, theme.background);
    }

    /**
     * Adjusts the top panel height for the inset mode; mode 0 caps it at maxPanelSize.y. It then
     * defers a layout pass by posting a DelayedRunnable with code 0 after 100 ms.
     * Handler.postDelayed returns false only when the message could not be queued, typically
     * because the looper is exiting. In that case the layout is updated right away if the canvas
     * container size differs from contentSize.
     */
    @Override
    public final void onInsetsChanged(int mode) {
        if (mode != 0) {
            ViewUtil.setHeight(topPanel, -1);
        } else {
            int height = topPanel.getHeight();
            int maxHeight = maxPanelSize.y;
            if (height > maxHeight) {
                ViewUtil.setHeight(topPanel, maxHeight);
            }
        }
        if (!new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 0), 100L)) {
            Point size = contentSize;
            if (size.x != canvasContainer.getWidth() || size.y != canvasContainer.getHeight()) {
                updateLayout();
            }
        }
    }

    /**
     * Releases only when no permit is left, so calling it without a matching acquire never raises
     * the count above 1.
     */
    public final void releaseUndoLock() {
        Semaphore semaphore = undoLock;
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }

    /**
     * Turns undo-button phases into steps. pressed starts a timer whose TimerTaskRunnable with
     * code 0 fires at once and then every 100 ms. cancel stops the timer and waits for idle. A
     * release (neither flag) performs one more undo, stops the timer and, if undo entries remain,
     * waits for idle. onPresetAction maps state 0 to pressed, 10000 to release and any other state
     * to cancel.
     */
    public final void handleUndoInput(boolean pressed, boolean cancel) {
        if (cancel) {
            Timer timer = this.repeatTimer;
            if (timer != null) {
                timer.cancel();
                this.repeatTimer = null;
            }
            waitUndoIdle();
            return;
        }
        if (pressed) {
            (this.repeatTimer = new Timer()).schedule(new TimerTaskRunnable(this, 0), 0L, 100L);
            return;
        }
        waitAndUndo();
        Timer timer = this.repeatTimer;
        if (timer != null) {
            timer.cancel();
            this.repeatTimer = null;
        }
        if (undoStack.size() > 0) {
            waitUndoIdle();
        }
    }

    @Override
    public final void onSecondaryAction() {}

    /**
     * Returns at once when the redo lock is free and no timer runs. Otherwise it posts a
     * DelayedRunnable with code 2 to run after 100 ms.
     */
    public final void waitRedoIdle() {
        if (redoLock.availablePermits() == 1 && repeatTimer == null) {
            redoStack.size();
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 2), 100L);
    }

    /**
     * Same check for undo: it posts a DelayedRunnable with code 1 when the lock is taken or the
     * timer still runs.
     */
    public final void waitUndoIdle() {
        if (undoLock.availablePermits() == 1 && repeatTimer == null) {
            undoStack.size();
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 1), 100L);
    }

    /**
     * Runs one redo step under undoLock. With no permit free it returns without doing anything,
     * which drops repeat ticks that overlap a running step. Controls stay disabled during the
     * step, and the permit is returned in finally even on interruption. Re-enabling then refreshes
     * the buttons and cancels the repeat timer once a stack is empty.
     */
    public final void waitAndRedo() {
        Semaphore semaphore = undoLock;
        if (semaphore.availablePermits() <= 0) {
            return;
        }
        setControlsEnabled(false);
        try {
            semaphore.acquire();
            redo();
        } catch (InterruptedException e) {
            e.printStackTrace(System.err);
        } finally {
            releaseUndoLock();
        }
        setControlsEnabled(true);
    }

    /**
     * Undo counterpart of waitAndRedo. It uses the same lock, so undo and redo steps never
     * overlap.
     */
    public final void waitAndUndo() {
        Semaphore semaphore = undoLock;
        if (semaphore.availablePermits() <= 0) {
            return;
        }
        setControlsEnabled(false);
        try {
            semaphore.acquire();
            undo();
        } catch (InterruptedException e) {
            e.printStackTrace(System.err);
        } finally {
            releaseUndoLock();
        }
        setControlsEnabled(true);
    }

    /**
     * Paints the whole preview into context at bounds size. It draws the background first
     * (baseBitmap if present, else fallbackBitmap), then each stroke layer with a BrushStyle built
     * from that layer's own settings. Each layer's drawing sits between GraphicsUtil.save and
     * restore. The canvas is restored to its starting save count at the end, so no state leaks
     * into the next render.
     */
    public final void drawLayers(DrawContext context, Bounds bounds, float scale) {
        PencilSettings pen = pencil;
        int color = pen.color.toArgb();
        float width = pen.width;
        GraphicsUtil.setSize(context, bounds.dims().width, bounds.dims().height);
        context.paint.setColor(color);
        context.paint.setStrokeWidth(width * scale);
        Paint.Cap cap = Paint.Cap.ROUND;
        context.paint.setStrokeCap(cap);
        new Paint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        int save = context.canvas.save();
        bounds.dims();
        int strokeColor = pen.color.toArgb();
        float strokeWidth = pen.width;
        GraphicsUtil.setSize(context, bounds.dims().width, bounds.dims().height);
        context.paint.setColor(strokeColor);
        context.paint.setStrokeWidth(strokeWidth * scale);
        context.paint.setStrokeCap(cap);
        Bitmap base = this.baseBitmap;
        if (base != null) {
            GraphicsUtil.drawBitmap(context, bounds, base, 1);
        } else {
            Bitmap fallback = fallbackBitmap;
            if (fallback != null) {
                GraphicsUtil.drawBitmap(context, bounds, fallback, 1);
            }
        }
        bounds.dims();
        Bitmap layerBitmap = BitmapUtil.createBitmap(context.canvas.getWidth(), context.canvas.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Scratch bitmap the size of the canvas. It is handed to the shape drawer as the target
        // for layers drawn through a saved alpha layer and recycled once all layers are done.
        ObjectHolder layerHolder = new ObjectHolder(6);
        layerHolder.value = layerBitmap;
        Bitmap currentBase = this.baseBitmap;
        ItemList layerList = this.layers;
        // with a base bitmap only the newest layer still has to be drawn
        for (int i = currentBase != null ? layerList.size() - 1 : 0; i < layerList.size(); i++) {
            StrokeLayer layer = (StrokeLayer) layerList.get(i);
            ObjectHolder target = null;
            BrushStyle style = new BrushStyle();
            style.apply(layer.settings);
            GraphicsUtil.save(context);
            android.support.v4.media.session.b_2.o(context, style, scale);
            GraphicsUtil.setBlendMode(context, style.blendMode);
            // For any blend mode except CLEAR, the layer is drawn into an offscreen layer whose
            // alpha is the smallest of the stroke, edge and fill alphas. Those alphas are then
            // forced to 1, so overlapping strokes inside one layer do not stack transparency and
            // the whole layer is composited once. Example: alphas 0.5, 1 and 0.75 give
            // saveLayerAlpha with (int) (0.5 * 255) = 127.
            if (style.blendMode != PorterDuff.Mode.CLEAR) {
                float min = Math.min(Math.min(style.strokeColor.alpha, style.edgeColor.alpha), style.fillColor.alpha);
                Bounds layerBounds = new Bounds(0.0F, 0.0F, context.canvas.getWidth(), context.canvas.getHeight());
                context.canvas.saveLayerAlpha(layerBounds, (int) (min * 255.0F));
                style.strokeColor.alpha = 1.0F;
                style.edgeColor.alpha = 1.0F;
                style.fillColor.alpha = 1.0F;
                target = layerHolder;
            }
            android.support.v4.media.session.b_2.q(context, style.effect, style.fillColor);
            // When GraphicsUtil.compare returns 0 for type 1012, strokes are outlined as fill and
            // edge shapes. Without separateStrokes, all strokes of the layer are merged into one
            // pair and drawn in a single call; otherwise each stroke gets its own pair.
            int comparison = GraphicsUtil.compare(style.type, 1012);
            ItemList strokes = layer.strokes;
            if (comparison == 0) {
                if (!style.separateStrokes) {
                    StrokeShape fillShape = new StrokeShape();
                    StrokeShape edgeShape = new StrokeShape();
                    if (strokes.size() > 0) {
                        for (int j = 0; j < strokes.size(); j++) {
                            StrokePath path = (StrokePath) strokes.get(j);
                            android.support.v4.media.session.b_2.i(fillShape, edgeShape, path.points, path, style);
                        }
                    }
                    android.support.v4.media.session.b_2.e(context, target, style, scale, fillShape, edgeShape, 1.0F);
                } else {
                    for (int j = 0; j < strokes.size(); j++) {
                        StrokePath path = (StrokePath) strokes.get(j);
                        ItemList points = path.points;
                        StrokeShape fillShape = new StrokeShape();
                        StrokeShape edgeShape = new StrokeShape();
                        android.support.v4.media.session.b_2.i(fillShape, edgeShape, points, path, style);
                        android.support.v4.media.session.b_2.g(context, fillShape);
                        android.support.v4.media.session.b_2.f(context, edgeShape);
                    }
                }
            } else {
                int type = style.type;
                // Types 2000, 2001, 3001 and 3002 build one shape per stroke from its points. No
                // stroke shapes are built here for other types.
                if (type == 2000 || type == 2001 || type == 3001 || type == 3002) {
                    for (int j = 0; j < strokes.size(); j++) {
                        ItemList points = ((StrokePath) strokes.get(j)).points;
                        StrokeShape shape = new StrokeShape();
                        int kind = style.type;
                        if (kind != 2000) {
                            if (kind != 2001) {
                                if (kind != 3002) {
                                    android.support.v4.media.session.b_2.p(shape, points);
                                } else {
                                    android.support.v4.media.session.b_2.n(shape, points);
                                }
                            } else {
                                // Type 2001 passes the value B computes from the first and last
                                // point, capped at style.size * 5 (size 4 caps it at 20). A path
                                // with fewer than two points passes 0.
                                int precision = StrokeMath.precision;
                                android.support.v4.media.session.b_2.h(shape, points,
                                        Math.min(2 <= points.size()
                                        ? android.support.v4.media.session.b_2.B(((PointD) points.get(0)).x,
                                        ((PointD) points.get(0)).y, ((PointD) points.get(points.size() - 1)).x,
                                        ((PointD) points.get(points.size() - 1)).y) : 0.0F, style.size * 5.0F));
                            }
                        } else {
                            android.support.v4.media.session.b_2.m(shape, points);
                        }
                        android.support.v4.media.session.b_2.e(context, target, style, scale, shape, null, 1.0F);
                    }
                    GraphicsUtil.flush(context);
                }
            }
            GraphicsUtil.restore(context);
        }
        BitmapUtil.recycle((Bitmap) layerHolder.value);
        layerHolder.value = null;
        context.canvas.restoreToCount(save);
    }

    /**
     * Opens a new top layer carrying a copy of the current pencil settings and makes it current.
     * baseBitmap becomes a copy of the last preview, so drawLayers only has to paint the new layer
     * over it. Unless the panel is in mode 1, the preset's style mode (1 when the preset is
     * unknown) and the brush type move to the end of the panel's recent list. An older duplicate
     * is dropped and the oldest entries beyond 20 are trimmed.
     */
    public final void pushLayer() {
        StrokeLayer layer = new StrokeLayer();
        copyPencilSettings(layer);
        ItemList layerList = this.layers;
        layerList.add(layer);
        int size = layerList.size();
        int styleMode = 1;
        currentIndex = size - 1;
        BitmapUtil.recycle(baseBitmap);
        baseBitmap = null;
        Bitmap preview = this.previewBitmap;
        if (preview != null) {
            baseBitmap = preview.copy(preview.getConfig(), true);
        }
        PresetPanel panel = this.presetPanel;
        PencilSettings pen = pencil;
        int presetId = pen.presetId;
        int brushType = pen.brushType;
        if (panel.mode != 1) {
            PresetPencil preset = PresetPencil.find(presetId);
            if (preset != null) {
                styleMode = preset.style.mode;
            }
            RecentList recent = panel.recentItems;
            int count = recent.size();
            int found = 0;
            while (true) {
                if (found >= count) {
                    found = -1;
                    break;
                }
                PresetRecentItem item = (PresetRecentItem) recent.get(found);
                if (item.styleMode == styleMode && item.brushType == brushType) {
                    break;
                }
                found++;
            }
            if (found >= 0) {
                recent.remove(found);
            }
            PresetRecentItem item = new PresetRecentItem();
            item.styleMode = styleMode;
            item.brushType = brushType;
            recent.add(item);
            // Keeps only the newest 20: with 21 entries, removeRange(0, 1) drops the first and
            // oldest one.
            if (20 < recent.size()) {
                recent.removeRange(0, recent.size() - 20);
            }
            return;
        }
    }

    /**
     * Renders into a new DrawContext wrapped around the existing surface bitmap, so the same
     * pixels are reused. It returns null when there is no context, the context bitmap is missing
     * or recycled, or drawing throws any Error or Exception, OutOfMemoryError included. Callers
     * store that null as the preview.
     */
    public final Bitmap renderLayers(Bounds bounds, float scale) {
        try {
            DrawContext context = this.drawContext;
            if (context != null) {
                Bitmap surface = context.bitmap;
                if (surface != null && !BitmapUtil.isRecycled(surface)) {
                    DrawContext fresh = new DrawContext(surface);
                    this.drawContext = fresh;
                    drawLayers(fresh, bounds, scale);
                    return fresh.bitmap;
                }
            }
        } catch (Error | Exception e) {
            e.printStackTrace(System.err);
        }
        return null;
    }

    /**
     * Re-renders all layers at initialScale, stores the bitmap in both preview fields and pushes
     * it into canvas layer 1. The render request is needed because the GL view draws only on
     * request.
     */
    public final void updatePreview() {
        float scale = initialScale;
        previewBitmap = previewResult = renderLayers(canvasBounds(scale), scale);
        canvasView.layer(1).buffer.setBitmap(previewResult);
        canvasView.invalidateLayer(1, 2);
        canvasView.requestRender();
    }

    /**
     * Returns the current layer only when currentIndex points at the last entry, so undo and redo
     * only ever modify the top layer. Example: with 3 layers and currentIndex 2 it returns
     * layers[2]. After a clear the list is empty and currentIndex 0 differs from -1, so it returns
     * null.
     */
    public final StrokeLayer currentLayer() {
        int index = this.currentIndex;
        ItemList layerList = this.layers;
        if (GraphicsUtil.compare(index, layerList.size() - 1) == 0) {
            return (StrokeLayer) layerList.get(this.currentIndex);
        }
        return null;
    }

    /**
     * Builds bounds whose right and bottom lie width * scale and height * scale past the left and
     * top of a new Bounds, using the size of canvas layer 1. An 800 x 600 buffer at scale 1 gives
     * an 800 x 600 rectangle.
     */
    public final Bounds canvasBounds(float scale) {
        ImageBuffer buffer = canvasView.layer(1).buffer;
        Bounds bounds = new Bounds();
        float width = buffer.width;
        float height = buffer.height;
        bounds.right = bounds.left + width * scale;
        bounds.bottom = bounds.top + height * scale;
        return bounds;
    }

    /**
     * Fills the layer's settings from the pencil field by field, so later pencil edits go to the
     * pencil object and not to this layer's settings. In mode 1 the brush type is stored as 0
     * instead of the pencil's.
     */
    public final void copyPencilSettings(StrokeLayer layer) {
        PencilSettings target = layer.settings;
        PencilSettings pen = pencil;
        target.mode = pen.mode;
        target.presetId = pen.presetId;
        target.width = pen.width;
        target.maxWidth = pen.maxWidth;
        if (pen.mode != 1) {
            target.brushType = pen.brushType;
        } else {
            target.brushType = 0;
        }
        target.color.copyFrom(pen.color);
    }

    /**
     * Extends the active stroke with a moved pointer. For brush type 1012 every move appends a
     * point, giving a freehand path. For other types the last point is replaced, so the path stays
     * a start point plus one end point that follows the finger, because stroke start added the
     * first point twice. Nothing changes when currentIndex names no layer, but the move is still
     * reported as handled.
     */
    @Override
    public final boolean onTouchMove(float x, float y) {
        PointF mapped = canvasView.toCanvas(x, y);
        PointD point = new PointD(mapped.x, mapped.y);
        int index = this.currentIndex;
        ItemList layerList = this.layers;
        int size = layerList.size();
        if (index >= 0 && size > index) {
            int comparison = GraphicsUtil.compare(((StrokeLayer) layerList.get(this.currentIndex)).settings.brushType, 1012);
            float scale = initialScale;
            if (comparison == 0) {
                addPoint(point, scale);
                updatePreview();
                return true;
            }
            point.x *= scale;
            point.y *= scale;
            ItemList points = this.currentPoints;
            points.set(points.size() - 1, point);
            updatePreview();
        }
        return true;
    }

    /**
     * Scales the point in place and stores that same object, so the caller must not reuse it for
     * another point.
     */
    public final void addPoint(PointD point, float scale) {
        point.x *= scale;
        point.y *= scale;
        currentPoints.add(point);
    }

    @Override
    public final boolean isTouchBlocked() {
        return false;
    }

    /**
     * Reapplies the newest redo entry and, when it can be applied, pushes a matching undo entry.
     * Type 0 opens a fresh layer through pushLayer and gives it the saved settings and stroke.
     * Type 1 appends the stroke to the top layer. Type 2 snapshots the current layers and fallback
     * bitmap for undo, then restores the saved list and a copy of its bitmap. The entry is removed
     * and the preview re-rendered in every case, and the buttons are refreshed even when the stack
     * was empty.
     */
    public final void redo() {
        ItemList redoItems = redoStack;
        if (!redoItems.isEmpty()) {
            HistoryItem item = (HistoryItem) redoItems.get(redoItems.size() - 1);
            // Cleared so the next render paints every layer. In type 0, pushLayer then refills it
            // from the current preview, so only the restored layer is drawn on top.
            baseBitmap = null;
            int type = item.type;
            ItemList undoItems = undoStack;
            if (type != 0) {
                if (type != 1) {
                    if (type == 2) {
                        HistoryItem snapshot = new HistoryItem();
                        snapshot.type = 2;
                        ItemList layerList = this.layers;
                        snapshot.layers = new ItemList(layerList);
                        replaceBitmap(snapshot, fallbackBitmap);
                        undoItems.add(snapshot);
                        Bitmap saved = item.bitmap;
                        fallbackBitmap = saved != null ? saved.copy(saved.getConfig(), true) : null;
                        baseBitmap = null;
                        layerList.clear();
                        layerList.addAll(item.layers);
                        currentIndex = layerList.size() - 1;
                        strokeState = -1;
                    }
                } else {
                    StrokeLayer layer = currentLayer();
                    if (layer != null) {
                        HistoryItem entry = new HistoryItem();
                        entry.type = 1;
                        entry.stroke = item.stroke;
                        undoItems.add(entry);
                        StrokePath stroke = item.stroke;
                        layer.strokes.add(stroke);
                    }
                }
            } else {
                strokeState = -1;
                pushLayer();
                StrokeLayer layer = currentLayer();
                if (layer != null) {
                    layer.settings = item.layer.settings;
                    layer.strokes.add(item.stroke);
                    HistoryItem entry = new HistoryItem();
                    entry.type = 0;
                    entry.stroke = item.stroke;
                    entry.layer.settings = layer.settings;
                    undoItems.add(entry);
                }
            }
            redoItems.remove(redoItems.size() - 1);
            updatePreview();
        }
        refreshStackButtons();
    }

    /**
     * Reverts the newest undo entry and records how to redo it. Type 0 removes the top layer and
     * saves its settings and last stroke as a type 0 redo entry. Type 1 pops the last stroke of
     * the top layer into a redo entry. Type 2 snapshots the current layers and fallback bitmap for
     * redo and restores the saved list. For types 0 and 1, nothing happens and the entry stays
     * when currentLayer returns null; type 2 and other types are always removed.
     */
    public final void undo() {
        ItemList undoItems = undoStack;
        if (!undoItems.isEmpty()) {
            HistoryItem item = (HistoryItem) undoItems.get(undoItems.size() - 1);
            baseBitmap = null;
            int type = item.type;
            ItemList redoItems = redoStack;
            ItemList layerList = this.layers;
            if (type != 0) {
                if (type != 1) {
                    if (type == 2) {
                        HistoryItem snapshot = new HistoryItem();
                        snapshot.type = 2;
                        snapshot.layers = new ItemList(layerList);
                        replaceBitmap(snapshot, fallbackBitmap);
                        redoItems.add(snapshot);
                        Bitmap saved = item.bitmap;
                        fallbackBitmap = saved != null ? saved.copy(saved.getConfig(), true) : null;
                        baseBitmap = null;
                        layerList.clear();
                        layerList.addAll(item.layers);
                        currentIndex = layerList.size() - 1;
                        strokeState = -1;
                    }
                    undoItems.remove(undoItems.size() - 1);
                    updatePreview();
                } else {
                    StrokeLayer layer = currentLayer();
                    if (layer != null) {
                        HistoryItem entry = new HistoryItem();
                        ItemList strokes = layer.strokes;
                        // The last stroke is read before it is removed, so redo can re-add the
                        // same StrokePath object.
                        if (!strokes.isEmpty()) {
                            entry.stroke = (StrokePath) strokes.get(strokes.size() - 1);
                        }
                        redoItems.add(entry);
                        if (!strokes.isEmpty()) {
                            strokes.remove(strokes.size() - 1);
                        }
                        undoItems.remove(undoItems.size() - 1);
                        updatePreview();
                    }
                }
            } else {
                StrokeLayer layer = currentLayer();
                if (layer != null) {
                    HistoryItem entry = new HistoryItem();
                    entry.type = 0;
                    entry.layer.settings = layer.settings;
                    ItemList strokes = layer.strokes;
                    if (!strokes.isEmpty()) {
                        entry.stroke = (StrokePath) strokes.get(strokes.size() - 1);
                    }
                    redoItems.add(entry);
                    if (!layerList.isEmpty()) {
                        layerList.remove(layerList.size() - 1);
                        currentIndex = layerList.size() - 1;
                    }
                    // The next stroke must open a new layer, because the layer it would have
                    // joined is gone.
                    strokeState = -1;
                    undoItems.remove(undoItems.size() - 1);
                    updatePreview();
                }
            }
        }
        refreshStackButtons();
    }

    /**
     * Each button follows whether its stack has entries.
     */
    public final void refreshStackButtons() {
        boolean canUndo = undoStack.size() > 0;
        mosaicView.setUndoEnabled(canUndo);
        boolean canRedo = redoStack.size() > 0;
        mosaicView.setRedoEnabled(canRedo);
    }

    /**
     * Handles canvas touch phases. Action 3 shows the toolbar and both panels again, action 4
     * starts a stroke and action 5 ends it; other actions change nothing.
     */
    @Override
    public final void onTouchAction(int action, float x, float y) {
        if (action != 2) {
            if (action != 3) {
                ItemList spare = this.spareBuffer;
                float scale = initialScale;
                ItemList layerList = this.layers;
                if (action != 4) {
                    if (action != 5) {
                        return;
                    }
                    // stroke finished
                    PointF mapped = canvasView.toCanvas(x, y);
                    // For brushes other than 1012, the release point becomes the final end point,
                    // matching the last onTouchMove.
                    PointF point = new PointD(mapped.x, mapped.y);
                    int index = this.currentIndex;
                    int size = layerList.size();
                    if (index >= 0 && size > index) {
                        if (GraphicsUtil.compare(((StrokeLayer) layerList.get(this.currentIndex)).settings.brushType, 1012) != 0) {
                            point.x *= scale;
                            point.y *= scale;
                            ItemList points = this.currentPoints;
                            points.set(points.size() - 1, point);
                        }
                        StrokeLayer layer = (StrokeLayer) layerList.get(this.currentIndex);
                        ItemList strokes = layer.strokes;
                        StrokePath path = (StrokePath) strokes.get(strokes.size() - 1);
                        ItemList pathPoints = path.points;
                        BrushStyle style = new BrushStyle();
                        style.reset();
                        style.apply(layer.settings);
                        // Stores the path length and trims both ends by the smaller of that length
                        // and half of five times the style size. Size 4 gives 10, so a path of
                        // length 6 is trimmed with 6. The trim helpers report an index through
                        // one-element arrays, which is kept as startIndex and endIndex.
                        float min = Math.min(path.length = StrokeMath.length(pathPoints), style.size * 5.0F * 0.5F);
                        int[] startIndex = {-1};
                        int[] endIndex = {-1};
                        path.startTrim = StrokeMath.trimStart(pathPoints, min, startIndex);
                        path.endTrim = StrokeMath.trimEnd(pathPoints, min, endIndex);
                        path.startIndex = startIndex[0];
                        path.endIndex = endIndex[0];
                        // The finished stroke is rendered before history is recorded.
                        previewBitmap = previewResult = renderLayers(canvasBounds(scale), scale);
                        canvasView.layer(1).buffer.setBitmap(previewBitmap);
                        canvasView.invalidateLayer(1, 2);
                        canvasView.requestRender();
                        // Points currentPoints at the cleared spare list so late move events
                        // cannot edit the finished path.
                        spare.clear();
                        this.currentPoints = spare;
                        int state = strokeState;
                        ItemList redoItems = redoStack;
                        ItemList undoItems = undoStack;
                        // A strokeState other than 0 means this stroke opened its layer. The type
                        // 0 entry then gets a copy of the layer below the current one, or a fresh
                        // layer with the current pencil settings when the current layer is the
                        // first, plus a copy of the stroke. Otherwise the entry carries only the
                        // stroke copy and keeps HistoryItem's default type. Either way the redo
                        // stack is emptied, since its entries no longer follow from the new state.
                        if (state != 0) {
                            StrokeLayer previous = new StrokeLayer();
                            copyPencilSettings(previous);
                            int current = this.currentIndex;
                            if (current > 0) {
                                previous = (StrokeLayer) layerList.get(current - 1);
                            }
                            StrokeLayer last = currentLayer();
                            if (last != null) {
                                ItemList lastStrokes = last.strokes;
                                if (!lastStrokes.isEmpty()) {
                                    StrokePath lastPath = (StrokePath) lastStrokes.get(lastStrokes.size() - 1);
                                    HistoryItem item = new HistoryItem();
                                    item.type = 0;
                                    if (previous != null) {
                                        item.layer = new StrokeLayer(previous);
                                    }
                                    item.stroke = new StrokePath(lastPath);
                                    undoItems.add(item);
                                }
                                clearItems(redoItems);
                                refreshStackButtons();
                            }
                        } else {
                            StrokeLayer last = currentLayer();
                            if (last != null) {
                                ItemList lastStrokes = last.strokes;
                                if (!lastStrokes.isEmpty()) {
                                    StrokePath lastPath = (StrokePath) lastStrokes.get(lastStrokes.size() - 1);
                                    HistoryItem item = new HistoryItem();
                                    item.stroke = new StrokePath(lastPath);
                                    undoItems.add(item);
                                }
                                clearItems(redoItems);
                                refreshStackButtons();
                            }
                        }
                    }
                    // Later strokes join this layer until a settings or history change resets the
                    // state.
                    strokeState = 0;
                    canvasView.getClass();
                    return;
                }
                // stroke started
                PointF mapped = canvasView.toCanvas(x, y);
                PointD point = new PointD(mapped.x, mapped.y);
                // A new layer is needed when strokeState is not 0. It is also needed when no layer
                // exists even though strokeState is 0, as after a clear.
                if (strokeState != 0 || layerList.isEmpty()) {
                    pushLayer();
                }
                // The new StrokePath is appended to the current layer, and currentPoints is
                // pointed at the path's own point list so points land directly in the path.
                spare.clear();
                ItemList strokes = ((StrokeLayer) layerList.get(this.currentIndex)).strokes;
                StrokePath path = new StrokePath();
                path.reset();
                strokes.add(path);
                (this.currentPoints = ((StrokePath) strokes.get(strokes.size() - 1)).points).clear();
                int index = this.currentIndex;
                int size = layerList.size();
                if (index < 0) {
                    return;
                }
                if (size <= index) {
                    return;
                }
                if (GraphicsUtil.compare(((StrokeLayer) layerList.get(this.currentIndex)).settings.brushType, 1012) == 0) {
                    addPoint(point, scale);
                    updatePreview();
                    return;
                }
                // Brushes other than 1012 start with the point added twice: the first entry stays
                // as the anchor and the second is the end that onTouchMove replaces.
                addPoint(point, scale);
                addPoint(point, scale);
                updatePreview();
                return;
            }
            mosaicView.setVisibility(0);
            panelContainer.setVisibility(0);
            presetPanel.setVisibility(0);
            return;
        }
        boolean dirty = canvasView.dirty;
    }

    /**
     * Applies preset panel changes. Leaving tool mode 1 comes first. Then, only once loading has
     * finished (editorState 2), action 0 selects a preset id, action 2 enters tool mode 1, and
     * action 3 copies colour and brush type from the panel's current preset. Each of these changes
     * makes the next stroke open a new layer.
     */
    public final void onPresetChanged(PresetPanel panel, int action, int presetId) {
        if (toolMode == 1) {
            setToolMode(0);
        }
        if (editorState == 2) {
            PencilSettings pen = pencil;
            if (action == 0) {
                pen.presetId = presetId;
                strokeState = -1;
                return;
            }
            if (action == 2) {
                setToolMode(1);
                return;
            }
            if (action == 3) {
                pen.color.copyFrom(panel.currentPreset.color);
                pen.brushType = panel.currentPreset.brushType;
                strokeState = -1;
                return;
            }
        }
    }

    /**
     * Dispatches toolbar actions unless busyFlags bit 1 is set. Action 0 asks to exit, and actions
     * 1 and 2 forward undo and redo button phases. Action 3 clears all layers as one undoable
     * step. Action 4 calls updateBusyDialog with a message and posts a PostRunnable with code 0
     * after 100 ms.
     */
    public final void onPresetAction(int action, int state) {
        if ((busyFlags & 1) == 0) {
            if (action == 0) {
                confirmExit();
                return;
            }
            if (action == 1) {
                // State 0 means pressed, 10000 means released, and any other state means
                // cancelled.
                if (state != 0) {
                    if (state != 10000) {
                        handleUndoInput(false, true);
                        return;
                    }
                    handleUndoInput(false, false);
                    return;
                }
                handleUndoInput(true, false);
                return;
            }
            if (action == 2) {
                if (state != 0) {
                    if (state != 10000) {
                        handleRedoInput(false, true);
                        return;
                    }
                    handleRedoInput(false, false);
                    return;
                }
                handleRedoInput(true, false);
                return;
            }
            // A clear saves the layer list and a copy of the fallback bitmap as a type 2 entry,
            // then empties layers and both background bitmaps, so undo can restore everything in
            // one step. The redo stack is emptied afterwards.
            if (action == 3) {
                ItemList layerList = this.layers;
                boolean empty = layerList.isEmpty();
                ItemList undoItems = undoStack;
                if (!empty) {
                    HistoryItem item = new HistoryItem();
                    item.type = 2;
                    item.layers = new ItemList(layerList);
                    replaceBitmap(item, fallbackBitmap);
                    undoItems.add(item);
                    layerList.clear();
                    currentIndex = 0;
                    fallbackBitmap = null;
                    baseBitmap = null;
                    updatePreview();
                } else {
                    HistoryItem item = new HistoryItem();
                    item.type = 2;
                    item.layers = new ItemList(layerList);
                    replaceBitmap(item, fallbackBitmap);
                    undoItems.add(item);
                    layerList.clear();
                    currentIndex = 0;
                    fallbackBitmap = null;
                    baseBitmap = null;
                    updatePreview();
                }
                clearItems(redoStack);
                refreshStackButtons();
                return;
            }
            if (action == 4) {
                updateBusyDialog(false, getString(2131689816), theme.background);
                BitmapUtil.postDelayed(100L, new PostRunnable(this, 0));
                return;
            }
        }
    }

    /**
     * Writes each layer flagged in dirtyLayers to its file (layer 0 to filePath(5), layer 1 to
     * filePath(6)) and clears the flags. It then saves a fresh timestamp in the recent store under
     * the identifier-based name. onResume compares that stored timestamp with the in-memory one to
     * choose between restoring and saving.
     */
    public final void persistState() {
        if ((dirtyLayers & 1) != 0) {
            BitmapUtil.saveImage(this, canvasView.layer(0).buffer, filePath(5));
        }
        if ((dirtyLayers & 2) != 0) {
            BitmapUtil.saveImage(this, canvasView.layer(1).buffer, filePath(6));
        }
        dirtyLayers = 0;
        String timestamp = android.support.v4.media.session.b_2.a0(this);
        RecentStore store = this.recentStore;
        store.timestamp = timestamp;
        store.save(this, android.support.v4.media.session.b_2.Z(0, identifier));
    }

    /**
     * Drops the session. Flags are zeroed, the canvas cleared and its transform reset, the stored
     * timestamp set to "-", and the session's files deleted. The output file is kept whenever an
     * outputPath was supplied. Tool mode is then reapplied and both history buttons disabled; an
     * exception there is only logged.
     */
    public final void resetSession() {
        busyFlags = 0;
        settings.getClass();
        dirtyLayers = 0;
        canvasView.clear();
        canvasView.setTransform(1.0F, 0, 0);
        previewBuffer.clear();
        RecentStore store = this.recentStore;
        store.timestamp = "-";
        store.save(this, android.support.v4.media.session.b_2.Z(0, identifier));
        deleteFile(android.support.v4.media.session.b_2.Z(3, identifier));
        deleteFile(android.support.v4.media.session.b_2.Z(4, identifier));
        deleteFile(android.support.v4.media.session.b_2.Z(6, identifier));
        deleteFile(android.support.v4.media.session.b_2.Z(7, identifier));
        String inputFile = filePath(0);
        String input = inputPath;
        if (input != null && input.compareTo(inputFile) != 0) {
            deleteFile(inputFile);
        }
        deleteFile(filePath(1));
        deleteFile(filePath(3));
        deleteFile(filePath(4));
        deleteFile(filePath(5));
        deleteFile(filePath(6));
        if (outputPath == null) {
            deleteFile(filePath(9));
        }
        deleteFile(filePath(11));
        try {
            setToolMode(toolMode);
            mosaicView.setUndoEnabled(false);
            mosaicView.setRedoEnabled(false);
            return;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return;
        }
    }

    /**
     * Removes the two per-identifier temporary files named by codes 9 and 10 from the files
     * directory when they exist; the code 10 file is the copy made by processSharedUri.
     * Context.deleteFile takes a bare name inside that directory, hence getName().
     */
    public final void deleteTempFiles() {
        Context applicationContext = getApplicationContext();
        float density = ScreenMetrics.density;
        String absolutePath = applicationContext.getFilesDir().getAbsolutePath();
        File dir = new File(absolutePath);
        String name = android.support.v4.media.session.b_2.Z(9, identifier);
        File file = new File(dir, name);
        if (file.exists()) {
            deleteFile(file.getName());
        }
        String otherPath = getApplicationContext().getFilesDir().getAbsolutePath();
        File otherDir = new File(otherPath);
        String otherName = android.support.v4.media.session.b_2.Z(10, identifier);
        File otherFile = new File(otherDir, otherName);
        if (otherFile.exists()) {
            deleteFile(otherFile.getName());
        }
    }

    /**
     * Deletes every regular file ending in .dat directly inside the files directory. listFiles
     * returns null when the directory cannot be listed, and then nothing is deleted. Runs at
     * creation and on every stop.
     */
    public final void deleteDatFiles() {
        Context applicationContext = getApplicationContext();
        float density = ScreenMetrics.density;
        String absolutePath = applicationContext.getFilesDir().getAbsolutePath();
        File[] files = new File(absolutePath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".dat")) {
                    deleteFile(file.getName());
                }
            }
        }
    }

    /**
     * With both history stacks empty, it saves the pencil settings and recent presets and finishes
     * at once, returning result code 0 with the output-path extra. Otherwise it shows a
     * confirmation dialog whose style follows ThemeColors.style, using an ExitDialogListener with
     * code 2 and a DialogAction with code 3.
     */
    public final void confirmExit() {
        if (undoStack.size() <= 0 && redoStack.size() <= 0) {
            writeRecentPresets();
            String path = outputPath;
            Intent intent = getIntent();
            intent.putExtra("extra_output_path_string", path);
            setResult(0, intent);
            finish();
            return;
        }
        String title = getResources().getString(2131689661);
        String message = getResources().getString(2131689660);
        String cancelText = getResources().getString(2131689628);
        ExitDialogListener listener = new ExitDialogListener(this, 2);
        String confirmText = getResources().getString(2131689658);
        DialogAction cancelAction = new DialogAction(3);
        ViewUtil.showConfirmDialog(this, ThemeColors.style == 1 ? 2131755368 : 2131755369, title, message,
                confirmText, cancelText, cancelAction, listener);
    }

    /**
     * Saves the pencil settings and recent presets in a fixed layout: int 1 at offset 0, then the
     * settings written by writeSettings, the item count at 40, and eight bytes per item (style
     * mode, then brush type) from offset 44. ByteBuffer writes big-endian by default, and the
     * absolute puts never move the position, so only the first offset bytes of the backing array
     * are written. Example: 3 items end at 44 + 3 * 8 = 68 bytes. onWindowFocusChanged reads the
     * same layout back.
     */
    public final void writeRecentPresets() {
        String fileName = android.support.v4.media.session.b_2.Z(1, identifier);
        PencilSettings pen = pencil;
        RecentList presetRecentlyItemVectorRef = presetPanel.getPresetRecentlyItemVectorRef();
        BufferedOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = openFileOutput(fileName, 0);
            out = new BufferedOutputStream(fileOut);
            // 4096 bytes leave room for (4096 - 44) / 8 = 506 items. pushLayer trims the list to
            // 20 entries, which ends at 204 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            buffer.putInt(0, 1);
            BitmapUtil.writeSettings(buffer, pen);
            int size = presetRecentlyItemVectorRef.size();
            buffer.putInt(40, size);
            int offset = 44;
            for (int i = 0; i < size; i++) {
                PresetRecentItem item = (PresetRecentItem) presetRecentlyItemVectorRef.get(i);
                buffer.putInt(offset, item.styleMode);
                buffer.putInt(offset + 4, item.brushType);
                offset += 8;
            }
            out.write(buffer.array(), 0, offset);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        } finally {
            // The buffered stream is flushed and closed before the file stream, and each close
            // failure is only logged.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Starts saving. Layer 0 is hidden, the busy dialog updated, tool state reset, and the mosaic
     * settings reconfigured for the texture limit, output mode and install time. A SaveTask then
     * runs on a new single-thread executor and reaches this activity only through a WeakReference.
     */
    public final void startSaveTask() {
        canvasView.setLayerHidden(0, true);
        updateBusyDialog(false, getString(2131689805), theme.background);
        resetState();
        long installTime = AppSettings.installTime;
        int textureLimit = AppConstants.textureLimit;
        int mode = recentStore.outputMode;
        settings.configure(textureLimit, mode, installTime);
        SaveTask task = new SaveTask();
        ((XPAPencilViewController) (task.owner = new WeakReference<>(this)).get()).getClass();
        Executors.newSingleThreadExecutor().submit(new TaskRunner(task, '\0'));
    }

    /**
     * Builds the screen and the static tables. It reads the launch extras (identifier, input and
     * output paths, max image size). With identifier, input and output all present it prepares to
     * load the input on first focus; otherwise it registers itself and its recent store globally.
     * It then refills the static preset, group and style tables, creates the GL canvas, toolbar,
     * panel container and preset panel, applies theme colours, and keeps any shared stream for
     * processSharedUri.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427356);
        AppSettings.load();
        ScreenMetrics.init(this);
        ThemeColors.style = 1;
        // Two static string tables filled from resources. b[0] names the recent store record and
        // b[2] names the marker file used when reading saved settings.
        android.support.v4.media.session.b_2.a = new String[]{getString(2131689703), getString(2131689709),
                getString(2131689710), getString(2131689711), getString(2131689712), getString(2131689700),
                getString(2131689701), getString(2131689702), getString(2131689697), getString(2131689698),
                getString(2131689694), getString(2131689707), getString(2131689693)};
        android.support.v4.media.session.b_2.b = new String[]{getString(2131689691), getString(2131689689),
                getString(2131689690), getString(2131689704), getString(2131689705), getString(2131689706),
                getString(2131689708), getString(2131689699), getString(2131689692), getString(2131689695),
                getString(2131689696)};
        // RecentStore.defaultKey depends on whether the install time is below 1500000000.
        if (AppSettings.installTime < 1500000000L) {
            RecentStore.defaultKey = android.support.v4.media.session.b_2.X(0, 0);
        } else {
            RecentStore.defaultKey = android.support.v4.media.session.b_2.X(1, 0);
        }
        AnalyticsLogger.log(0);
        Intent intent = getIntent();
        String id = (String) android.support.v4.media.session.b_2.Y(intent.getExtras(), "extra_identifier_string");
        String input = (String) android.support.v4.media.session.b_2.Y(intent.getExtras(), "extra_input_path_string");
        String output = (String) android.support.v4.media.session.b_2.Y(intent.getExtras(), "extra_output_path_string");
        Integer maxImageSize = (Integer) android.support.v4.media.session.b_2.Y(intent.getExtras(),
                "extra_output_path_max_image_size");
        inputPath = input;
        outputPath = output;
        if (maxImageSize != null) {
            maxSize = maxImageSize;
        }
        RecentStore store = this.recentStore;
        // All three extras are needed. The identifier then names the session files, and the files
        // directory is created if missing.
        if (id != null && inputPath != null && outputPath != null) {
            identifier = id;
            pendingLoad = true;
            File dir = new File(getApplicationContext().getFilesDir().getAbsolutePath());
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (SecurityException e) {
                    e.printStackTrace(System.err);
                }
            }
        } else {
            (ObjectHolder.instance = new ObjectHolder(0)).value = this;
            // Without them, the activity is stored in the global ObjectHolder and its store in
            // Registry, and the store is named after b[0].
            Registry.recentStore = store;
            store.name = android.support.v4.media.session.b_2.b[0];
        }
        // Keeps only bit 8, so the first-focus layout always runs for this instance.
        stateFlags &= 8;
        store.getClass();
        int brushSize = (int) ScreenMetrics.dimension(this);
        if (!store.load(this, android.support.v4.media.session.b_2.b[0])) {
            store.brushSize = brushSize;
        } else {
            store.brushSize = brushSize;
        }
        store.save(this, android.support.v4.media.session.b_2.b[0]);
        // Any input path forces output mode 2.
        if (inputPath != null) {
            store.outputMode = 2;
        }
        ItemList presetList = PresetPencil.presets;
        AbstractCollection groups = BrushGroup.groups;
        HashMap styleMap = StrokeLayer.styleMap;
        AbstractCollection presets = PresetPencil.presets;
        // The preset, group and style tables are static, so they are cleared before refilling;
        // otherwise each new activity instance would append another copy.
        presets.clear();
        groups.clear();
        styleMap.clear();
        PresetPencil current = PresetPencil.current;
        current.style.reset();
        current.variant = 0;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_OVER;
        Paint.Cap cap = Paint.Cap.ROUND;
        Paint.Join join = Paint.Join.ROUND;
        float ratio = GraphicsUtil.ratio(0.125F, 0.375F);
        Rgba white = Rgba.white();
        Rgba black = Rgba.black();
        Rgba shadow = new Rgba(0.0F, 0.0F, 0.0F, 0.75F);
        float blur = ratio * 2.0F * 0.375F;
        // 48 presets are listed, and subList(0, 48) keeps all of them.
        presets.addAll(Arrays.asList(new PresetPencil[]{new PresetPencil(1, false, 0, black, 0.0F, black, 0, black, 0, 0),
                new PresetPencil(11, false, 0, black, 1.0F, white, 0, black, 0, 0),
                new PresetPencil(201, false, 0, white, 0.0F, white, 260, white, 100, 0),
                new PresetPencil(211, false, 0, white, blur, white, 260, white, 100, 0),
                new PresetPencil(10212, false, 0, white, blur, white, 260, white, 200, 0),
                new PresetPencil(20213, false, 0, black, blur, black, 260, black, 200, 0),
                new PresetPencil(2, true, 0, shadow, 0.0F, black, 0, black, 0, 0),
                new PresetPencil(3, true, 0, shadow, 0.5F, black, 0, black, 0, 0),
                new PresetPencil(1001, false, 1, black, 0.0F, black, 0, black, 0, 0),
                new PresetPencil(1011, false, 1, black, 0.5F, white, 0, black, 0, 0),
                new PresetPencil(1201, false, 1, white, 0.0F, white, 260, white, 100, 0),
                new PresetPencil(1211, false, 1, white, blur, white, 260, white, 100, 0),
                new PresetPencil(10011, false, 0, white, 2.0F, white, 0, white, 200, 1),
                new PresetPencil(10101, false, 0, white, 0.0F, white, 256, white, 0, 1),
                new PresetPencil(10111, false, 0, white, 2.0F, white, 256, white, 0, 1),
                new PresetPencil(10102, false, 0, white, 0.0F, white, 256, white, 100, 1),
                new PresetPencil(10112, false, 0, white, 2.0F, white, 256, white, 100, 1),
                new PresetPencil(10301, false, 0, white, 0.0F, white, 258, white, 0, 1),
                new PresetPencil(10311, false, 0, white, 2.0F, white, 258, white, 0, 1),
                new PresetPencil(10302, false, 0, white, 0.0F, white, 258, white, 100, 1),
                new PresetPencil(10312, false, 0, white, 2.0F, white, 258, white, 100, 1),
                new PresetPencil(11011, false, 1, white, 2.0F, white, 0, white, 200, 1),
                new PresetPencil(11101, false, 1, white, 0.0F, white, 256, white, 0, 1),
                new PresetPencil(11111, false, 1, white, 2.0F, white, 256, white, 0, 1),
                new PresetPencil(11102, false, 1, white, 0.0F, white, 256, white, 100, 1),
                new PresetPencil(11112, false, 1, white, 2.0F, white, 256, white, 100, 1),
                new PresetPencil(11301, false, 1, white, 0.0F, white, 258, white, 0, 1),
                new PresetPencil(11311, false, 1, white, 2.0F, white, 258, white, 0, 1),
                new PresetPencil(11302, false, 1, white, 0.0F, white, 258, white, 100, 1),
                new PresetPencil(11312, false, 1, white, 2.0F, white, 258, white, 100, 1),
                new PresetPencil(20011, false, 0, black, 2.0F, black, 0, black, 200, 2),
                new PresetPencil(20101, false, 0, black, 0.0F, black, 256, black, 0, 2),
                new PresetPencil(20111, false, 0, black, 2.0F, black, 256, black, 0, 2),
                new PresetPencil(20102, false, 0, black, 0.0F, black, 256, black, 100, 2),
                new PresetPencil(20112, false, 0, black, 2.0F, black, 256, black, 100, 2),
                new PresetPencil(20301, false, 0, black, 0.0F, black, 258, black, 0, 2),
                new PresetPencil(20311, false, 0, black, 2.0F, black, 258, black, 0, 2),
                new PresetPencil(20302, false, 0, black, 0.0F, black, 258, black, 100, 2),
                new PresetPencil(20312, false, 0, black, 2.0F, black, 258, black, 100, 2),
                new PresetPencil(21011, false, 1, black, 2.0F, black, 0, black, 200, 2),
                new PresetPencil(21101, false, 1, black, 0.0F, black, 256, black, 0, 2),
                new PresetPencil(21111, false, 1, black, 2.0F, black, 256, black, 0, 2),
                new PresetPencil(21102, false, 1, black, 0.0F, black, 256, black, 100, 2),
                new PresetPencil(21112, false, 1, black, 2.0F, black, 256, black, 100, 2),
                new PresetPencil(21301, false, 1, black, 0.0F, black, 258, black, 0, 2),
                new PresetPencil(21311, false, 1, black, 2.0F, black, 258, black, 0, 2),
                new PresetPencil(21312, false, 1, black, 2.0F, black, 258, black, 100, 2),
                new PresetPencil(21302, false, 1, black, 0.0F, black, 258, black, 100, 2)}).subList(0, 48));
        // Five groups. BrushGroup.at(i) supplies the type and page count for each of the five
        // preset pages built below.
        groups.addAll(Arrays.asList(new BrushGroup[]{new BrushGroup(100000, 2), new BrushGroup(0, 2),
                new BrushGroup(1000, 3), new BrushGroup(1010, 3), new BrushGroup(2000, 2)}).subList(0, 5));
        // Maps brush types to style indices; types 2000, 3001 and 3002 share style 0, and types 1
        // and 2001 share style 4. StrokeLayer.styleFor supplies each preview's mappedType below.
        styleMap.put(100000, 100000);
        styleMap.put(100001, 100001);
        styleMap.put(100002, 100002);
        styleMap.put(0, 0);
        styleMap.put(2000, 0);
        styleMap.put(3001, 0);
        styleMap.put(3002, 0);
        styleMap.put(1, 4);
        styleMap.put(2001, 4);
        styleMap.put(1000, 7);
        styleMap.put(1001, 2);
        styleMap.put(1002, 5);
        styleMap.put(1010, 8);
        styleMap.put(1011, 3);
        styleMap.put(1012, 6);
        topPanel = (LinearLayout) findViewById(2131230806);
        canvasContainer = (FrameLayout) findViewById(2131230966);
        LinearLayout layout = (LinearLayout) findViewById(2131230789);
        initWindow();
        applyWindowInsets(topPanel);
        CanvasGLView glView = new CanvasGLView(this);
        // Render mode 0 is GLSurfaceView.RENDERMODE_WHEN_DIRTY, so the canvas redraws only when
        // requestRender is called.
        glView.setRenderMode(0);
        glView.setBackgroundColor(0);
        glView.listener = this;
        glView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Two layers: 0 for the loaded image and 1 for the stroke overlay.
        glView.setLayers(new int[]{0, 1});
        this.canvasView = glView;
        ViewUtil.addChild(canvasContainer, glView);
        // Stale .dat files from an earlier run are removed before anything is read.
        deleteDatFiles();
        int toolbarHeight = ScreenMetrics.toolbarHeight;
        int buttonSize = ScreenMetrics.buttonSize;
        int margin = ScreenMetrics.buttonMargin;
        computeLayout();
        Point size = contentSize;
        int width = size.x;
        if (this.mosaicView == null) {
            MosaicView toolbar = new MosaicView(this, 1);
            toolbar.listener = null;
            toolbar.undoButton = null;
            toolbar.redoButton = null;
            toolbar.panel = null;
            toolbar.active = false;
            // Five toolbar items, each 1.5 times 95 % of the button size wide. With buttonSize 100
            // each item is (int) (95 * 1.5) = 142, the total is 710 and the inset is (0 - 710) *
            // 0.5 = -355.
            int itemSize = (int) (ScreenMetrics.buttonSize * 0.95F);
            ControlPanelView panel = new ControlPanelView(this);
            panel.owner = toolbar;
            panel.setBackgroundColor(ScreenMetrics.defaultTheme.background);
            panel.setLayoutParams(ViewUtil.frameParams(0, 0, 0, 0));
            int[] widths = new int[5];
            int[] iconIds = {18, 3, 4, 5, 21};
            IconImage[] icons = ResourceUtil.iconsFor(5, iconIds);
            String[] labels = ResourceUtil.labelsFor(this, 5, iconIds);
            int total = 0;
            for (int i = 0; i < 5; i++) {
                total += widths[i] = (int) (itemSize * 1.5F);
            }
            panel.setItems(icons, labels, widths, ScreenMetrics.textSize);
            int inset = (int) ((0 - total) * 0.5F);
            panel.setInsets(0, inset, inset, itemSize);
            panel.setListener(1, toolbar);
            panel.setListener(2, toolbar);
            toolbar.panel = panel;
            // Items 1 and 2 become the undo and redo buttons.
            toolbar.undoButton = panel.item(1);
            toolbar.redoButton = toolbar.panel.item(2);
            toolbar.listener = this;
            toolbar.setBackgroundColor(0);
            toolbar.setLayoutParams(ViewUtil.frameParams(0, 0, width, toolbarHeight));
            toolbar.layoutButtons(width, margin, margin, buttonSize);
            this.mosaicView = toolbar;
            toolbar.setOnTouchListener(this);
            MosaicView placedToolbar = this.mosaicView;
            ViewUtil.setTopOffset(placedToolbar, verticalOffset(placedToolbar));
        }
        (panelContainer = new FrameLayout(this)).setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        panelContainer.setBackgroundColor(-16777216);
        float minSide = Math.min(size.x, size.y);
        // Pencil width limits are derived from the shorter content side.
        pencil.initSize(minSide);
        if (this.presetPanel == null) {
            float screenHeight = AppSettings.current().screenHeight;
            // The panel is 205 dp tall when GraphicsUtil.ratio of 235 dp to the screen height
            // exceeds 0.3, and 235 dp otherwise. computeLayout reserves the same height.
            int panelHeight = (int) ((0.3F < GraphicsUtil.ratio((int) (235 * ScreenMetrics.density), screenHeight) ? 205 : 235)
                    * ScreenMetrics.density);
            int panelWidth = size.x;
            PresetPanel panel = new PresetPanel(this);
            panel.listener = this;
            ThemeColors defaultTheme = ScreenMetrics.defaultTheme;
            panel.setBackgroundColor(defaultTheme.background);
            panel.applyTheme(defaultTheme, ScreenMetrics.accentTheme);
            panel.setLayoutParams(ViewUtil.frameParams(0, 0, panelWidth, panelHeight));
            if (panel.layoutMode != 1) {
                panel.layoutMode = 1;
                ViewUtil.removeFromParent(panel.leftArrow);
                ViewUtil.setGone(panel.leftArrow, false);
                ViewUtil.removeFromParent(panel.rightArrow);
                ViewUtil.setGone(panel.rightArrow, false);
                panel.select(panel.selectedIndex, false);
            }
            this.presetPanel = panel;
            panel.selectPage(0);
            ItemList panelPresets = panel.presets;
            panelPresets.clear();
            AbstractCollection pageInfos = panel.pageInfos;
            pageInfos.clear();
            float baseSize = ScreenMetrics.baseSize + ScreenMetrics.extraSize;
            PresetPencil template = new PresetPencil();
            BrushStyle style = template.style;
            style.size = baseSize * 0.05F;
            style.strokeColor = new Rgba(panel.palette.primary);
            style.type = 0;
            ArrayList list = new ArrayList<>();
            // One preset preview per group. Each copies the template size and colour and takes the
            // group's type and mapped style, and the page dots show the group's page count.
            for (int i = 0; i < 5; i++) {
                int type = style.type;
                PageInfo info = new PageInfo();
                BrushGroup group = BrushGroup.at(i);
                if (group != null) {
                    info.page = 0;
                    info.pageCount = group.pageCount;
                    type = group.type;
                } else {
                    info.page = 0;
                    info.pageCount = 1;
                }
                PageDots dots = (PageDots) panel.indicators.get(i);
                dots.setSelectPage(0);
                dots.setNumberOfPages(group.pageCount);
                dots.invalidate();
                PresetPencil preset = new PresetPencil(template);
                BrushStyle presetStyle = preset.style;
                presetStyle.mode = 0;
                presetStyle.type = type;
                presetStyle.mappedType = StrokeLayer.styleFor(type);
                pageInfos.add(info);
                panelPresets.add(preset);
                list.add("");
            }
            int i = 0;
            while (true) {
                ArrayList items = panel.items;
                if (i >= items.size()) {
                    break;
                }
                PresetPreview preview = (PresetPreview) ((PresetItemView) items.get(i)).preview;
                PresetPencil preset = (PresetPencil) panelPresets.get(i);
                preview.pencil = new PresetPencil(preset);
                preview.invalidate();
                i++;
            }
            panel.rebuild();
            PresetPanel placedPanel = this.presetPanel;
            ViewUtil.setTopOffset(placedPanel, verticalOffset(placedPanel));
            updatePresetPanel(false);
        }
        // Without an input path, the first and last toolbar buttons are hidden and the remaining
        // ones laid out again.
        if (inputPath == null) {
            PageIndicator firstButton = this.mosaicView.panel.button(0);
            PageIndicator lastButton = this.mosaicView.panel.button(4);
            ViewUtil.setGone(firstButton, true);
            ViewUtil.setGone(lastButton, true);
            this.mosaicView.layoutButtons(size.x, margin, margin, toolbarHeight);
        }
        setToolMode(toolMode);
        // Editing controls start enabled only when an input image will be loaded.
        setControlsEnabled(inputPath != null);
        int themeIndex = store.themeIndex;
        int primaryHue = store.primaryHue;
        int secondaryHue = store.secondaryHue;
        float brightness = 1.0F;
        // Primary hues 3 to 26 map to 15-degree steps going backwards around the colour circle: 5
        // becomes 2 and -30, which wraps to 330. Shifted values 13 to 22 use brightness 0.8.
        if (primaryHue != 0 && (primaryHue != 1 && primaryHue != 2 && primaryHue > 1 && primaryHue < 27)) {
            primaryHue -= 3;
            byte[] colors = new byte[9];
            float hue = primaryHue * -15.0F;
            if (hue < 0.0F) {
                hue += 360.0F;
            }
            float value;
            if (13 <= primaryHue && primaryHue <= 22) {
                value = 0.8F;
            } else {
                value = 1.0F;
            }
            jp.eltabex.android.a.b_2.a(colors, new float[]{hue, 0.5F, value, hue, 0.8F, value, hue, 0.9F, value}, 3);
        }
        // Secondary hues 1 to 26 shift down by one and use the same mapping; for example, 3
        // becomes 2 and hue 330.
        if (secondaryHue != 0 && secondaryHue > 0 && secondaryHue < 27) {
            secondaryHue--;
            byte[] colors = new byte[9];
            float hue = secondaryHue * -15.0F;
            if (hue < 0.0F) {
                hue += 360.0F;
            }
            if (13 <= secondaryHue && secondaryHue <= 22) {
                brightness = 0.8F;
            }
            jp.eltabex.android.a.b_2.a(colors,
                    new float[]{hue, 0.5F, brightness, hue, 0.9F, brightness, hue, 0.9F, brightness}, 3);
        }
        ThemeColors currentTheme = ScreenMetrics.themes.current();
        theme = currentTheme;
        MosaicView toolbar = this.mosaicView;
        if (toolbar != null) {
            int foreground = currentTheme.foreground;
            int background = currentTheme.background;
            toolbar.panel.setColors(background, foreground);
            toolbar.panel.setButtonColor(0, -32897, -32897, -32897);
            toolbar.panel.setButtonColor(4, -16745729, -16745729, -16745729);
        }
        PresetPanel panel = this.presetPanel;
        if (panel != null) {
            ThemeColors panelTheme = theme;
            panel.applyTheme(panelTheme, panelTheme);
        }
        setToolMode(toolMode);
        // The GL clear colour follows the theme background as RGBA floats, followed by a render
        // request.
        if (this.canvasView != null) {
            float[] rgba = new float[4];
            ResourceUtil.toRgba(rgba, theme.background);
            CanvasGLView view = this.canvasView;
            float[] clearColor = view.renderer.clearColor;
            clearColor[0] = rgba[0];
            clearColor[1] = rgba[1];
            clearColor[2] = rgba[2];
            clearColor[3] = rgba[3];
            view.requestRender();
        }
        Uri uri;
        // A stream extra, if any, becomes sharedUri; a failure while reading it leaves sharedUri
        // null.
        try {
            Intent startIntent = getIntent();
            if (startIntent != null && startIntent.getExtras() != null) {
                Object stream = android.support.v4.media.session.b_2.Y(startIntent.getExtras(),
                        "android.intent.extra.STREAM");
                if (stream != null) {
                    uri = Uri.parse(stream.toString());
                } else {
                    uri = null;
                }
            } else {
                uri = null;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            uri = null;
        }
        sharedUri = uri;
    }

    /**
     * When the activity was started with an input path, all session files for the identifier are
     * deleted. Then the preset views are detached, the canvas reset and the session dropped, with
     * exceptions only logged.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (inputPath != null) {
            String id = this.identifier;
            deleteFile(android.support.v4.media.session.b_2.Z(3, id));
            deleteFile(android.support.v4.media.session.b_2.Z(4, id));
            deleteFile(android.support.v4.media.session.b_2.Z(6, id));
            deleteFile(android.support.v4.media.session.b_2.Z(7, id));
            deleteFile(android.support.v4.media.session.b_2.b0(0, id));
            deleteFile(android.support.v4.media.session.b_2.b0(1, id));
            deleteFile(android.support.v4.media.session.b_2.b0(3, id));
            deleteFile(android.support.v4.media.session.b_2.b0(4, id));
            deleteFile(android.support.v4.media.session.b_2.b0(5, id));
            deleteFile(android.support.v4.media.session.b_2.b0(6, id));
            deleteFile(android.support.v4.media.session.b_2.b0(9, id));
            deleteFile(android.support.v4.media.session.b_2.b0(11, id));
        }
        try {
            PresetPanel panel = this.presetPanel;
            ArrayList items = panel.items;
            for (int i = items.size() - 1; i >= 0; i--) {
                ViewUtil.removeFromParent((PresetItemView) items.get(i));
            }
            items.clear();
            ArrayList pages = panel.pages;
            for (int i = pages.size() - 1; i >= 0; i--) {
                ViewUtil.removeFromParent((PresetItemView) pages.get(i));
            }
            pages.clear();
            canvasView.reset();
            resetSession();
            return;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return;
        }
    }

    /**
     * When an input image is being edited and any history exists, the back key opens the exit
     * confirmation instead of leaving. Otherwise default handling applies.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && inputPath != null && (undoStack.size() > 0 || redoStack.size() > 0)) {
            confirmExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the GL surface. If the canvas is ready, it then stops rendering and waits up to ten
     * 100 ms sleeps for a frame in progress to finish. Layers are persisted when layer 0 holds
     * image data and editorState is 0 or 2. The files for codes 1, 3 and 4 are deleted when bit 2
     * is set and bit 8 is clear.
     */
    @Override
    public final void onPause() {
        super.onPause();
        GLSurfaceView surface = this.canvasView;
        if (surface != null) {
            surface.onPause();
            if (this.canvasView.isReady()) {
                CanvasGLView glView = this.canvasView;
                if (glView.rendering) {
                    glView.rendering = false;
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.sleep(100L);
                            if (!this.canvasView.drawing) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace(System.err);
                        }
                    }
                    boolean drawing = this.canvasView.drawing;
                }
                if (this.canvasView.layer(0).buffer.data != null) {
                    int state = this.editorState;
                    if (state == 0 || state == 2) {
                        persistState();
                    }
                }
                int flags = this.stateFlags;
                if ((flags & 8) == 0 && (flags & 2) != 0) {
                    deleteFile(filePath(1));
                    deleteFile(filePath(3));
                    deleteFile(filePath(4));
                }
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    /**
     * Restores the saved URI and keeps only bit 8 of the flags, so bit 2 is clear and the next
     * window focus lays out the views again.
     */
    @Override
    public final void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        savedUri = (Uri) android.support.v4.media.session.b_2.Y(bundle, "ss01");
        stateFlags = ((Integer) android.support.v4.media.session.b_2.Y(bundle, "ss02")).intValue() & 8;
    }

    /**
     * Resumes the GL view. Once the first layout has happened (bit 2 set, bit 8 clear), it
     * compares the stored session record with the in-memory timestamp. A missing or different
     * record clears the canvas and starts a save. A match sets busyFlags bit 1, restores in the
     * background through RestoreTask, and then invalidates and refreshes both canvas layers.
     * Exceptions are only logged.
     */
    @Override
    public final void onResume() {
        super.onResume();
        try {
            AnalyticsLogger.log(0);
            int mode = this.toolMode;
            if (mode == 0 || mode == 1) {
                AnalyticsLogger.logEvent(1, 1);
            }
            canvasView.reset();
            canvasView.refresh();
            canvasView.onResume();
            if (canvasView.isReady()) {
                int flags = this.stateFlags;
                if ((flags & 8) == 0 && (flags & 2) != 0) {
                    RecentStore saved = new RecentStore();
                    boolean loaded = saved.load(this, android.support.v4.media.session.b_2.Z(0, identifier));
                    if (!loaded || recentStore.timestamp.compareTo(saved.timestamp) != 0) {
                        canvasView.clear();
                        startSaveTask();
                        return;
                    }
                    busyFlags |= 1;
                    RestoreTask task = new RestoreTask();
                    ((XPAPencilViewController) (task.owner = new WeakReference<>(this)).get()).getClass();
                    Executors.newSingleThreadExecutor().submit(new LoadTask(task));
                }
                canvasView.invalidateLayer(0, 1);
                canvasView.invalidateLayer(1, 1);
                canvasView.refresh();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Saves the URI and flags under the keys that onRestoreInstanceState reads.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("ss01", savedUri);
        bundle.putInt("ss02", stateFlags);
    }

    /**
     * Removes .dat files each time the activity stops.
     */
    @Override
    public final void onStop() {
        super.onStop();
        deleteDatFiles();
    }

    /**
     * MotionEvent.ACTION_UP is 1: an up event on a view without click listeners triggers
     * performClick. Every event is consumed.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == 1 && !view.hasOnClickListeners()) {
            view.performClick();
        }
        return true;
    }

    /**
     * The first focus lays out everything and loads saved settings and the input image; later
     * focus changes only post a PostRunnable with code 1 after 100 ms. Layout sizes contentSize
     * from the canvas container, stacks the toolbar, panel container and preset panel from the
     * bottom, and adds the views. It then reads pencil settings and recent presets, falling back
     * to defaults. When pendingLoad is set, it also loads the input and any earlier output as the
     * background.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        MosaicSettings mosaic = settings;
        super.onWindowFocusChanged(hasFocus);
        int flags = this.stateFlags;
        if ((flags & 2) != 0) {
            BitmapUtil.postDelayed(100L, new PostRunnable(this, 1));
            return;
        }
        // Bit 2 is set before layout, so a focus change arriving during it takes the deferred
        // path.
        this.stateFlags = flags | 2;
        Point size = contentSize;
        size.x = this.canvasContainer.getWidth();
        size.y = this.canvasContainer.getHeight();
        int barHeight = ScreenMetrics.bottomBarHeight;
        int buttonSize = ScreenMetrics.buttonSize;
        int margin = ScreenMetrics.buttonMargin;
        computeLayout();
        int width = size.x;
        MosaicView toolbar = this.mosaicView;
        int loaded = 0;
        toolbar.setLayoutParams(ViewUtil.frameParams(0, 0, width, barHeight));
        toolbar.layoutButtons(width, margin, margin, buttonSize);
        MosaicView placedToolbar = this.mosaicView;
        ViewUtil.setTopOffset(placedToolbar, verticalOffset(placedToolbar));
        int panelHeight = ViewUtil.heightOf(this.presetPanel);
        this.panelContainer.setLayoutParams(ViewUtil.frameParams(0, 0, size.x, panelHeight));
        FrameLayout container = this.panelContainer;
        ViewUtil.setTopOffset(container, verticalOffset(container));
        this.presetPanel.setLayoutParams(ViewUtil.frameParams(0, 0, size.x, panelHeight));
        PresetPanel panel = this.presetPanel;
        ViewUtil.setTopOffset(panel, verticalOffset(panel));
        PresetPanel scrolledPanel = this.presetPanel;
        int panelWidth = size.x;
        scrolledPanel.scroller.setContentWidth(panelWidth, false);
        ViewUtil.setWidth(scrolledPanel.scroller, panelWidth);
        if (this.importTask != null) {
            this.canvasContainer.getWidth();
            this.canvasContainer.getHeight();
        }
        FrameLayout canvasFrame = this.canvasContainer;
        ViewUtil.addAfter(this.panelContainer, canvasFrame, canvasView);
        ViewUtil.addChild(this.panelContainer, this.presetPanel);
        ViewUtil.addChild(this.canvasContainer, this.mosaicView);
        RecentList recent = new RecentList();
        PencilSettings pen = pencil;
        // Width limits derived from the screen are kept aside and written back after reading, so
        // the file cannot override them.
        float minWidth = pen.minWidth;
        float maxWidth = pen.maxWidth;
        String fileName = android.support.v4.media.session.b_2.Z(1, identifier);
        File marker = new File(getFilesDir(), android.support.v4.media.session.b_2.b[2]);
        // the marker file exists while the saved settings are read; a leftover one skips reading them
        if (marker.exists()) {
            deleteFile(android.support.v4.media.session.b_2.b[2]);
        } else {
            int result;
            try {
                // A marker file that cannot be created counts as a failed load, so the defaults
                // apply.
                FileOutputStream markerOut = openFileOutput(android.support.v4.media.session.b_2.b[2], 0);
                if (markerOut != null) {
                    markerOut.close();
                }
                result = 1;
            } catch (IOException e) {
                e.printStackTrace(System.err);
                result = 0;
            }
            if (result != 0) {
                FileInputStream fileIn = null;
                BufferedInputStream in = null;
                try {
                    if (!new File(getFilesDir(), fileName).exists()) {
                        result = 0;
                    } else {
                        byte[] bytes = new byte[4096];
                        fileIn = openFileInput(fileName);
                        in = new BufferedInputStream(fileIn);
                        // Reads the layout that writeRecentPresets writes: settings, count at 40,
                        // and 8-byte items from 44. The count is capped at 20, so a damaged count
                        // cannot read past offset 44 + 20 * 8 = 204, and a negative count reads no
                        // items.
                        in.read(bytes, 0, 4096);
                        ByteBuffer.wrap(bytes, 0, 4).getInt();
                        BitmapUtil.readSettings(pen, bytes);
                        int count = Math.min(ByteBuffer.wrap(bytes, 40, 4).getInt(), 20);
                        int offset = 44;
                        for (int i = 0; i < count; i++) {
                            PresetRecentItem item = new PresetRecentItem();
                            item.styleMode = ByteBuffer.wrap(bytes, offset, 4).getInt();
                            item.brushType = ByteBuffer.wrap(bytes, offset + 4, 4).getInt();
                            offset += 8;
                            recent.add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                    result = 0;
                } finally {
                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (IOException e) {
                            e.printStackTrace(System.err);
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace(System.err);
                        }
                    }
                }
                // The marker is removed once reading has ended, whether it succeeded or not.
                if (marker.exists()) {
                    deleteFile(android.support.v4.media.session.b_2.b[2]);
                }
                loaded = result;
            }
        }
        pen.minWidth = minWidth;
        pen.maxWidth = maxWidth;
        // When nothing was loaded, the pencil is reset to defaults with sizes from the shorter
        // content side, and the recent list is refilled with defaults.
        if (loaded == 0) {
            pen.reset();
            pen.initSize(Math.min(size.x, size.y));
            recent.clear();
            PresetRecentItem.fillDefaults(recent);
        }
        setToolMode(toolMode);
        strokeState = -1;
        this.presetPanel.applySettings(pen);
        this.presetPanel.setPresetRecentlyItemVector(recent);
        // Runs once. It loads the input image at scale 1 with no orientation change, after
        // lowering maxSize to the mosaic limit when needed.
        if (pendingLoad) {
            pendingLoad = false;
            Bitmap bitmap = readImage(inputPath).toBitmap();
            boolean failed;
            try {
                mosaic.getClass();
                int mode = recentStore.outputMode;
                long installTime = AppSettings.installTime;
                mosaic.configure(AppConstants.textureLimit, mode, installTime);
                int limit = mosaic.maxSize;
                if (limit < maxSize) {
                    maxSize = limit;
                }
                loadBitmap(1.0F, 0, bitmap);
                String previewFile = filePath(6);
                String outputFile = filePath(9);
                // An existing output file from an earlier session is copied to the preview path
                // and decoded as fallbackBitmap, so the previous drawing shows under new strokes.
                // An empty decode leaves fallbackBitmap null.
                if (ViewUtil.fileExists(this, outputFile)) {
                    boolean copied = ViewUtil.copyFile(this, outputFile, previewFile);
                    fallbackBitmap = null;
                    if (copied) {
                        ImageBuffer buffer = readImage(filePath(6));
                        if (buffer.length() > 0) {
                            fallbackBitmap = buffer.toBitmap();
                        }
                    }
                    updatePreview();
                }
                dirtyLayers |= 3;
                persistState();
                failed = !finishLoad();
            } catch (Exception e) {
                e.printStackTrace(System.err);
                failed = true;
            }
            // A failed load returns result code 0 and closes the activity.
            if (failed) {
                setResult(0, getIntent());
                finish();
            }
        }
    }

    /**
     * The alert message depends on whether code is 2. The session is then dropped and the canvas
     * refreshed.
     */
    public final void showSaveError(int code) {
        showAlert(getString(2131689685), code != 2 ? getString(2131689803) : getString(2131689806));
        resetSession();
        canvasView.refresh();
    }

    /**
     * Maps a file code to a path. Code 0 is inputPath and code 9 is outputPath when those are set;
     * every other code, or an unset path, uses the identifier-based name from b0. Example:
     * filePath(5) always uses b0(5, identifier).
     */
    public final String filePath(int index) {
        if (index != 0) {
            if (index == 9) {
                String path = outputPath;
                if (path != null) {
                    return path;
                }
            }
        } else {
            String path = inputPath;
            if (path != null) {
                return path;
            }
        }
        return android.support.v4.media.session.b_2.b0(index, identifier);
    }

    /**
     * Top offset for views stacked upward from the bottom of the content. The toolbar ends at the
     * bottom, the panel container sits right above the toolbar, and the preset panel is
     * bottom-aligned inside the container. Example: content height 1000, toolbar 120 and container
     * and panel 400 give 880, 480 and 0. Any other view gets 0.
     */
    public final int verticalOffset(View view) {
        MosaicView toolbar = this.mosaicView;
        Point size = contentSize;
        int top;
        int height;
        if (toolbar == view) {
            top = size.y;
            height = ViewUtil.heightOf(toolbar);
        } else {
            FrameLayout container = this.panelContainer;
            if (container == view) {
                top = size.y - ViewUtil.heightOf(toolbar);
                height = ViewUtil.heightOf(this.panelContainer);
            } else {
                if (presetPanel != view) {
                    return 0;
                }
                top = ViewUtil.heightOf(container);
                height = ViewUtil.heightOf(presetPanel);
            }
        }
        return top - height;
    }

    /**
     * Puts a decoded image on the canvas. It orients and scales the bitmap, converts it to pixel
     * buffers at full, fitted and work sizes, sets layer 0 to the fitted image and layer 1 to the
     * overlay, and recreates the drawing context at overlay size. It then fits the viewport zoom
     * and centre and starts a background job with the fitted and full buffers. Any Throwable is
     * rethrown unchanged through sneakyThrow, so callers still see OutOfMemoryError as such.
     */
    public final void loadBitmap(float scale, int orientation, Bitmap bitmap) {
        try {
            Context applicationContext = getApplicationContext();
            float density = ScreenMetrics.density;
            String absolutePath = applicationContext.getFilesDir().getAbsolutePath();
            File dir = new File(absolutePath);
            boolean ready;
            if (!dir.exists()) {
                try {
                    ready = dir.mkdirs();
                } catch (SecurityException e) {
                    e.printStackTrace(System.err);
                    ready = false;
                }
            } else {
                ready = true;
            }
            if (!ready) {
                throw new Exception("Error");
            }
            ImageBuffer source = new ImageBuffer();
            ImageBuffer fitted = new ImageBuffer();
            ImageBuffer work = new ImageBuffer();
            MosaicSettings mosaic = settings;
            // A scale of 0 or less asks for automatic scaling so the longest side fits
            // mosaic.maxSize. For example, 4000 px with a limit of 2000 gives 0.5; images already
            // within the limit, or with no size, use 1.
            if (scale <= 0.0F) {
                int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (longest > 0) {
                    int limit = mosaic.maxSize;
                    if (limit < longest) {
                        scale = (float) limit / longest;
                    } else {
                        scale = 1.0F;
                    }
                } else {
                    scale = 1.0F;
                }
            }
            Bitmap oriented;
            if (bitmap == null) {
                oriented = null;
            } else {
                Matrix matrix = new Matrix();
                matrix.reset();
                // orientation values follow the EXIF orientation tag
                float rotation;
                float scaleX = 1.0F;
                float scaleY = 1.0F;
                boolean transform = true;
                switch (orientation) {
                    case 1:
                        rotation = 0.0F;
                        break;
                    case 2:
                        rotation = 0.0F;
                        scaleX = -1.0F;
                        break;
                    case 3:
                        rotation = 180.0F;
                        break;
                    case 4:
                        rotation = 0.0F;
                        scaleY = -1.0F;
                        break;
                    case 5:
                        rotation = 90.0F;
                        scaleY = -1.0F;
                        break;
                    case 6:
                        rotation = 90.0F;
                        break;
                    case 7:
                        rotation = 270.0F;
                        scaleY = -1.0F;
                        break;
                    case 8:
                        rotation = 270.0F;
                        break;
                    // Orientations outside 1 to 8 rotate nothing and skip the matrix when no
                    // scaling is needed.
                    default:
                        rotation = 0.0F;
                        transform = scale != 1.0F;
                        break;
                }
                if (transform) {
                    // Scaling and flips are applied before the rotation about the origin, and
                    // createBitmap with filtering then produces the result.
                    matrix.preScale(scaleX * scale, scaleY * scale);
                    matrix.postRotate(rotation, 0.0F, 0.0F);
                }
                oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // createBitmap can return the source itself when nothing changes, so the source is
            // recycled only when a new bitmap was made.
            if (oriented != bitmap) {
                BitmapUtil.recycle(bitmap);
            }
            mosaic.fit(oriented.getWidth(), oriented.getHeight(), AppConstants.textureLimit);
            Point fittedSize = mosaic.fittedSize;
            int fittedWidth = fittedSize.x;
            int fittedHeight = fittedSize.y;
            Point workSize = mosaic.workSize;
            int workWidth = workSize.x;
            int workHeight = workSize.y;
            int width = oriented.getWidth();
            int height = oriented.getHeight();
            int count = width * height;
            int[] pixels;
            // The pixel array needs width * height ints, which is 12 000 000 for a 4000 x 3000
            // image. On OutOfMemoryError the bitmap is recycled before rethrowing.
            try {
                pixels = new int[count];
            } catch (OutOfMemoryError e) {
                BitmapUtil.recycle(oriented);
                throw e;
            }
            oriented.getPixels(pixels, 0, width, 0, 0, width, height);
            BitmapUtil.recycle(oriented);
            source.allocatePixels(width, height, 4);
            jp.eltabex.android.a.b_2.c(source.data, pixels, width, height);
            fitted.allocate(fittedWidth, fittedHeight, null);
            BitmapUtil.scaleInto(fitted, source);
            work.allocate(workWidth, workHeight, null);
            BitmapUtil.scaleInto(work, source);
            int alpha = jp.eltabex.android.a.b_2.ab(source.data, source.width, source.height);
            this.canvasView.renderer.hasAlpha = alpha == 1;
            ImageBuffer overlay = new ImageBuffer();
            overlay.copyFrom(work);
            jp.eltabex.android.a.b_2.m(overlay.data, 0, overlay.width, overlay.height);
            int viewWidth = contentSize.x;
            int fittedX = mosaic.fittedSize.x;
            CanvasGLView glView = this.canvasView;
            float baseZoom = mosaic.baseZoom;
            glView.renderer.setLayer(baseZoom, 0, fitted);
            float workScale = currentScale = mosaic.workScale;
            float workZoom = mosaic.workZoom;
            // When v(workScale, 1) is non-zero, layer 1 gets a blank overlay of the scaled size
            // instead, rounded up: 1000 x 750 at 0.5 gives 500 x 375. The work zoom is adjusted by
            // the same scale.
            if (android.support.v4.media.session.b_2.v(workScale, 1.0F) != 0) {
                float current = currentScale;
                workZoom = GraphicsUtil.ratio(mosaic.workZoom, current);
                double overlayWidth = overlay.width;
                double factor = current;
                int scaledWidth = (int) Math.ceil(overlayWidth * factor);
                int scaledHeight = (int) Math.ceil(overlay.height * factor);
                overlay = new ImageBuffer();
                overlay.allocatePixels(scaledWidth, scaledHeight, 4);
            }
            this.canvasView.renderer.setLayer(workZoom, 1, overlay);
            // The drawing context is rebuilt to match layer 1's buffer size, so strokes render at
            // overlay resolution.
            DrawContext context = this.drawContext;
            if (context != null) {
                context.release();
                this.drawContext = null;
            }
            if (this.drawContext == null) {
                ImageBuffer layerBuffer = this.canvasView.layer(1).buffer;
                Bitmap surface = BitmapUtil.createBitmap(layerBuffer.width, layerBuffer.height, Bitmap.Config.ARGB_8888);
                if (surface != null) {
                    this.drawContext = new DrawContext(surface);
                }
            }
            int margin = ScreenMetrics.buttonMargin;
            Point fitSize = mosaic.fittedSize;
            int fitWidth = fitSize.x;
            int fitHeight = fitSize.y;
            ViewportLayout viewport = mosaic.layout;
            PointF area = viewport.area;
            // Zoom limits derive from the fit scale of the fitted image in the layout area, less
            // the button margin. The minimum is 0.8 * fit; the maximum is 4 / fit, or 6 * fit when
            // 4 / fit is below 2 * fit; and maxScale is 3 * fit. Example: fit 0.5 gives 0.4, 8 and
            // 1.5; fit 2 gives 1.6, 12 and 6.
            float fit = fitScale(fitWidth, fitHeight, (int) area.x, (int) area.y - margin);
            float minZoom = 0.8F * fit;
            this.canvasView.refresh();
            float zoom = 1.0F / fit * 4.0F;
            float maxZoom = zoom < fit * 2.0F ? fit * 3.0F * 2.0F : zoom;
            float tapZoom = 3.0F * fit;
            PointF center = viewport.fullCenter;
            float centerX = center.x;
            float centerY = center.y;
            this.canvasView.renderer.setScale(fit);
            this.canvasView.setCenter(centerX, centerY);
            CanvasGLView view = this.canvasView;
            view.centerX = centerX;
            view.centerY = centerY;
            view.baseScale = fit;
            view.maxScale = tapZoom;
            view.setZoomRange(maxZoom, minZoom);
            this.canvasView.touchHandler.enabled = true;
            Point innerSize = mosaic.fittedSize;
            int innerWidth = innerSize.x;
            int innerHeight = innerSize.y;
            PointF inner = viewport.inner;
            // innerScale fits the same image in the inner area, which excludes the margins and the
            // bottom inset.
            viewport.innerScale = fitScale(innerWidth, innerHeight, (int) inner.x, (int) inner.y);
            this.canvasView.setLayerHidden(0, false);
            this.canvasView.refresh();
            ResultParams params = new ResultParams();
            params.fitted = fitted;
            params.original = source;
            // The fitted and full-size buffers go to a background job that holds this activity
            // through a WeakReference.
            MosaicPair job = new MosaicPair(19, false);
            Reference reference = new WeakReference<>(this);
            job.owner = reference;
            job.params = params;
            ((XPAPencilViewController) reference.get()).getClass();
            Executors.newSingleThreadExecutor().submit(new TaskRunner(job, (byte) 0));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns to tool mode 0 and disables both history buttons; failures are only logged.
     */
    public final void resetState() {
        try {
            toolMode = 0;
            setToolMode(0);
            mosaicView.setUndoEnabled(false);
            mosaicView.setRedoEnabled(false);
            return;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return;
        }
    }

    /**
     * Reads the container's current size into contentSize, recomputes the viewport, and moves the
     * toolbar and preset panel to their offsets. It also resizes the preset scroller to the new
     * width.
     */
    public final void updateLayout() {
        int width = canvasContainer.getWidth();
        Point size = contentSize;
        size.x = width;
        size.y = canvasContainer.getHeight();
        computeLayout();
        MosaicView toolbar = this.mosaicView;
        if (toolbar != null) {
            ViewUtil.setTopOffset(toolbar, verticalOffset(toolbar));
        }
        PresetPanel panel = this.presetPanel;
        if (panel != null) {
            ViewUtil.setTopOffset(panel, verticalOffset(panel));
            PresetPanel scrolledPanel = this.presetPanel;
            int panelWidth = size.x;
            scrolledPanel.scroller.setContentWidth(panelWidth, false);
            ViewUtil.setWidth(scrolledPanel.scroller, panelWidth);
        }
    }

    @Override
    public final void onImageSaved(Uri uri) {
        if (uri != null) {
            savedUri = uri;
            MediaScannerConnection.scanFile(this, new String[]{uri.getPath()}, new String[]{"image/*"}, null);
            Uri saved = savedUri;
            showProgressMessage(getString(2131689805));
            ImportTask task = new ImportTask(this, saved);
            importTask = task;
            task.shareMode = true;
            task.start(new PostRunnable(this, 2));
            savedUri = null;
            return;
        }
        if (canvasView.isReady()) {
            finishLoad();
        }
        setControlsEnabled(canvasView.isReady());
    }

    /**
     * Loads the image once more after 500 ms when the first attempt yields no data. An interrupted
     * wait returns the empty first result.
     */
    public final ImageBuffer readImage(String path) {
        ImageBuffer buffer = BitmapUtil.loadImage(this, path);
        if (buffer.data == null) {
            try {
                Thread.sleep(500L);
                return BitmapUtil.loadImage(this, path);
            } catch (InterruptedException e) {
                e.printStackTrace(System.err);
                return buffer;
            }
        }
        return buffer;
    }

    /**
     * Redo counterpart of handleUndoInput, using TimerTaskRunnable code 1 and waitRedoIdle.
     */
    public final void handleRedoInput(boolean pressed, boolean cancel) {
        if (cancel) {
            Timer timer = this.repeatTimer;
            if (timer != null) {
                timer.cancel();
                this.repeatTimer = null;
            }
            waitRedoIdle();
            return;
        }
        if (pressed) {
            (this.repeatTimer = new Timer()).schedule(new TimerTaskRunnable(this, 1), 0L, 100L);
            return;
        }
        waitAndRedo();
        Timer timer = this.repeatTimer;
        if (timer != null) {
            timer.cancel();
            this.repeatTimer = null;
        }
        if (redoStack.size() > 0) {
            waitRedoIdle();
        }
    }

    /**
     * Ignores the argument and always calls finishSave(true).
     */
    @Override
    public final void onSaveRequested(boolean requested) {
        finishSave(true);
    }

    /**
     * Keeps toolMode and pencil.mode equal and makes the next stroke open a new layer.
     */
    public final void setToolMode(int mode) {
        this.toolMode = mode;
        pencil.mode = mode;
        strokeState = -1;
    }

    /**
     * Splits the content area. The preset panel (205 or 235 dp, as in onCreate) plus the bottom
     * bar are reserved at the bottom, and the rest is the image area. area is that region, margin
     * is 20 x 20, inner is area minus the margin and the bottom inset, and fullCenter is centred
     * on the full width and the area height. Example: 1080 x 1920 content with 855 px reserved
     * gives area 1080 x 1065, centre (540, 532.5) and fullCenter (540, 532.5).
     */
    public final void computeLayout() {
        float screenHeight = AppSettings.current().screenHeight;
        int reserved = (int) ((0.3F < GraphicsUtil.ratio((int) (235 * ScreenMetrics.density), screenHeight) ? 205 : 235)
                * ScreenMetrics.density) + ScreenMetrics.bottomBarHeight;
        Point size = contentSize;
        float width = size.x;
        float height = size.y;
        float reservedHeight = reserved;
        MosaicSettings mosaic = settings;
        mosaic.getClass();
        PointF area = new PointF(width, height - reservedHeight);
        ViewportLayout viewport = mosaic.layout;
        viewport.area = area;
        viewport.margin = new PointF(20.0F, 20.0F);
        PointF currentArea = viewport.area;
        viewport.center = new PointF(currentArea.x * 0.5F, currentArea.y * 0.5F);
        PointF areaCopy = viewport.area;
        PointF inner = new PointF(areaCopy.x, areaCopy.y);
        viewport.inner = inner;
        float innerX = inner.x;
        PointF margin = viewport.margin;
        inner.x = innerX - margin.x;
        inner.y = inner.y - margin.y - ScreenMetrics.bottomInset;
        PointF center = viewport.center;
        viewport.innerCenter = new PointF(center.x, center.y);
        viewport.full = new PointF(width, height);
        PointF full = viewport.full;
        viewport.fullCenter = new PointF(full.x * 0.5F, (full.y - reservedHeight) * 0.5F);
    }

    /**
     * Type erasure makes the cast unchecked, so the original Throwable is thrown as it is, checked
     * or not, without wrapping. The RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
