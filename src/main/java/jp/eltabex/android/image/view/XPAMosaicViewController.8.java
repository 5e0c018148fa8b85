/*
 * Drives an image-editing screen that shows a mosaic on a GL canvas view, with tool, property and
 * bottom panels around it. The first window focus sets bit 2 of busyFlags, sizes the panels to the
 * root layout and restores or defaults the brush settings. When busy3 is set, that same call also
 * loads imagePath, writes the initial state and calls trySave. onResume and onPause do their file
 * work only while bit 2 is set and bit 8 is clear: onPause stops rendering, saves state and backs
 * up the tile journal, and onResume reloads the image if the stored layout signature differs from
 * effectChain. startProcessing2 runs a filter pipeline on a scaled copy of layer 0, fitToView sets
 * up both layers, the zoom limits and the clip, and commitEdit copies gestureRect into layer 1.
 */
package jp.eltabex.android.image.view;

import base.BaseEditActivity;

import callbacks.CustomMosaicCallback;

import cursor.CursorState;

import filters.ImageSettings;

import glview.CanvasGLView;
import glview.ControllerListener;

import history.HistoryEntry;

import holder.MosaicBitmapHolder;

import imaging.ImageBuffer;

import layouts.LayoutUtils;

import mosaic.BottomBarView;
import mosaic.MosaicView;

import panels.ColorPanel;
import panels.ImageEditor;

import runner.TaskRunner;

import work.ProgressTask;
import work.TileQueue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class XPAMosaicViewController extends BaseEditActivity
        implements View.OnTouchListener, ControllerListener {

    /**
     * Used with hideRunnable by postRefresh, which removes any pending post of hideRunnable before
     * posting it again, so only one post from that method is waiting.
     */
    public Handler handler;
    public CanvasGLView mosaicModel;
    public Runnable hideRunnable;
    /**
     * When true at the first window focus, the image at imagePath is set up as a new canvas; the
     * flag is cleared before loading, so this runs once.
     */
    public boolean busy3 = false;
    public String imagePath = null;
    public ProgressTask activeSession = null;
    public final Semaphore decodeLock = new Semaphore(1);
    public final Semaphore drawLock = new Semaphore(1);
    /**
     * Bits 1 and 2 are set together (|= 3) after a new image is set up, just before saveState.
     */
    public int dirtyFlags = 0;
    public int gestureFlags = 0;
    public final TileQueue gestureState = new TileQueue();
    /**
     * onPause saves state only for modes 0, 1, 4 and 6, and runs extra wrap-up work for modes 4, 9
     * and 10.
     */
    public int mode = 0;
    public final mosaic.ClipState clipState = new mosaic.ClipState();
    public final messages.MosaicPair mosaicPair;
    /**
     * Bit 2 marks that first-focus layout has run; bit 8 blocks the file cleanup in onPause and
     * the layout check in onResume. Only bit 8 survives onRestoreInstanceState.
     */
    public int busyFlags;
    public final mosaic.TileLayout effectChain;
    public FrameLayout rootLayout;
    public BottomBarView bottomBarView;
    public MosaicView controlPanel2;
    public FrameLayout bottomLayout;
    public palette.PaletteView bottomBar;
    public MosaicBitmapHolder canvasView;
    public TaskRunner colorPicker;
    public ImageEditor canvasView2;
    public ColorPanel colorPanel;
    /**
     * Values 0 and 1 are passed to ScreenState on resume, and the value goes to setCaptureMode
     * after layout.
     */
    public int brushSize;
    public final CursorState brushOffset;
    public boolean finishPending;
    public final zoom.ZoomState mosaicParams;
    public tools.ToolState toolState;
    public final work.DrawState brushState;
    public boolean flagZ;
    public ImageBuffer activeTool;
    public final ImageBuffer cropRect;
    public final ImageBuffer allowedRegion;
    public final ImageBuffer gestureRect;
    public loader.LoadTask gestureDetector;
    public boolean brushFlag;
    public float rotation;
    public int brushSize2;
    public int brushShape;
    public int blockCount;
    public final Point viewSize;
    public Bitmap sourceBitmap;
    public boolean isDirty;
    public boolean finished;
    public String basePath;
    public final AtomicBoolean cancelled;
    public final AtomicBoolean busy;
    /**
     * postRefresh increments this counter, then decrements it again whenever the result exceeds 1;
     * starting from 0 it rises to 1 on the first call, and further calls leave it unchanged.
     */
    public final AtomicInteger pendingCount;
    public final HistoryEntry doneCallback;
    /**
     * Grows by 200 on each delayed postRefresh and is capped at 500, but only after the post is
     * made.
     */
    public long delayMillis;

    /**
     * Pauses the GL view, and once the view is ready, stops rendering and persists the session.
     * The mode wrap-up at the end runs whenever mosaicModel exists, even if the view is not ready.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (mosaicModel != null) {
            mosaicModel.onPause();
            if (mosaicModel.isReady()) {
                CanvasGLView view = mosaicModel;
                if (view.rendering) {
                    view.rendering = false;
                    // Give the render thread up to about a second to finish drawing
                    int i = 0;
                    while (true) {
                        if (i >= 10) {
                            break;
                        }
                        try {
                            Thread.sleep(100L);
                            if (!mosaicModel.drawing) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is logged and the loop keeps counting, so the wait
                            // still ends after ten tries.
                            e.printStackTrace(System.err);
                        }
                        ++i;
                    }
                    // onRenderStopped runs only if the drawing flag cleared within the wait; after
                    // a timeout it is skipped.
                    if (!mosaicModel.drawing) {
                        onRenderStopped();
                    }
                }
                // State is saved only when layer 0 has pixel data and the mode is 0, 1, 4 or 6.
                if (mosaicModel.getLayer(0).buffer.data != null
                        && (mode == 0 || mode == 1 || mode == 4 || mode == 6)) {
                    saveState();
                }
                // Work files 1, 3 and 4 and allowedRegion are discarded only when bit 2 is set and
                // bit 8 is clear; onResume reallocates allowedRegion under the same condition.
                if ((busyFlags & 8) == 0 && (busyFlags & 2) != 0) {
                    deleteFile(workFileName(1));
                    deleteFile(workFileName(3));
                    deleteFile(workFileName(4));
                    allowedRegion.clear();
                }
                // The journal's index and data files are backed up under name 5 at their current
                // positions; if either file is not open, nothing is done here.
                String str = mosaic.MosaicUtils.fileName(5, basePath);
                TileQueue ringQueue = gestureState;
                RandomAccessFile indexFile = ringQueue.indexFile;
                if (indexFile != null && ringQueue.dataFile != null) {
                    // Both backups must return a non-negative value before the files are reopened;
                    // any failure along the way recreates the queue with journalPath and names 6
                    // and 7.
                    if (TileQueue.backup(indexFile, ringQueue.directory, ringQueue.indexName, str, ringQueue.indexPosition) >= 0
                            && TileQueue.backup(ringQueue.dataFile, ringQueue.directory, ringQueue.dataName, str, ringQueue.dataPosition) >= 0) {
                        // Each reopened file is seeked back to its stored indexPosition or
                        // dataPosition, so its file pointer matches the position the queue keeps.
                        ringQueue.indexFile = TileQueue.openFile(new File(ringQueue.directory, ringQueue.indexName).getAbsolutePath());
                        if (ringQueue.indexFile != null) {
                            try {
                                ringQueue.indexFile.seek(ringQueue.indexPosition);
                            } catch (IOException e2) {
                                e2.printStackTrace(System.err);
                            }
                            ringQueue.dataFile = TileQueue.openFile(new File(ringQueue.directory, ringQueue.dataName)
                                    .getAbsolutePath());
                            if (ringQueue.dataFile != null) {
                                try {
                                    ringQueue.dataFile.seek(ringQueue.dataPosition);
                                } catch (IOException e3) {
                                    e3.printStackTrace(System.err);
                                }
                            } else {
                                ringQueue.create(journalPath(),
                                        mosaic.MosaicUtils.fileName(6, basePath),
                                        mosaic.MosaicUtils.fileName(7, basePath));
                            }
                        } else {
                            ringQueue.create(journalPath(),
                                    mosaic.MosaicUtils.fileName(6, basePath),
                                    mosaic.MosaicUtils.fileName(7, basePath));
                        }
                    } else {
                        ringQueue.create(journalPath(),
                                mosaic.MosaicUtils.fileName(6, basePath),
                                mosaic.MosaicUtils.fileName(7, basePath));
                    }
                }
            }
            // Modes 9 and 10 set busy before their work; mode 10 calls commitEdit.
            if (mode == 4) {
                endCanvasMode();
            } else if (mode == 9) {
                busy.set(true);
                resetEditor();
            } else if (mode == 10) {
                busy.set(true);
                commitEdit();
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    /**
     * Restores the URI and the flags saved by onSaveInstanceState, keeping only bit 8. Bit 2 is
     * dropped so the next window focus lays the panels out again; for example, a saved value of 10
     * (bits 8 and 2) becomes 8.
     */
    @Override
    public final void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        imageUri = (Uri) android.support.v4.media.session.b_2.Y(state, "ss01");
        busyFlags = ((Integer) android.support.v4.media.session.b_2.Y(state, "ss02")).intValue() & 8;
    }

    /**
     * Any exception in this sequence is logged and swallowed, so a failed resume leaves the
     * activity running in whatever state was reached.
     */
    @Override
    public final void onResume() {
        super.onResume();
        try {
            jp.eltabex.android.app.ScreenState.init(0);
            // Only brush sizes 0 and 1 set ScreenState value 1; any other size leaves it as
            // init(0) set it.
            switch (brushSize) {
                case 0:
                    jp.eltabex.android.app.ScreenState.setValue(1, 0);
                    break;
                case 1:
                    jp.eltabex.android.app.ScreenState.setValue(1, 1);
                    break;
            }
            mosaicModel.prepare();
            mosaicModel.refresh();
            mosaicModel.onResume();
            if (mosaicModel.isReady()) {
                // Same condition as the cleanup in onPause: first layout done and bit 8 clear.
                if ((busyFlags & 8) == 0 && (busyFlags & 2) != 0) {
                    mosaic.TileLayout param = new mosaic.TileLayout();
                    boolean loaded = param.load(this, mosaic.MosaicUtils.fileName(0, basePath));
                    // Reload the image when the stored layout is missing or no longer matches
                    if (!loaded || effectChain.signature.compareTo(param.signature) != 0) {
                        mosaicModel.clearImage();
                        reloadImage();
                        // Returning here skips the layer invalidation and refresh below.
                        return;
                    }
                    // With a matching layout, allowedRegion, which onPause emptied, is reallocated
                    // to the image size before the save task starts.
                    ImageBuffer buf0 = allowedRegion;
                    Point baseSize = mosaicSettings.imageSize;
                    buf0.allocate(baseSize.x, baseSize.y, 4);
                    startSaveTask();
                }
                // Both layers are marked for redraw once the view has resumed.
                mosaicModel.invalidateLayer(0, 1);
                mosaicModel.invalidateLayer(1, 1);
                mosaicModel.refresh();
            }
        } catch (Exception e2) {
            e2.printStackTrace(System.err);
        }
    }

    /**
     * Stores the URI and all busyFlags bits under the keys that onRestoreInstanceState reads back.
     */
    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("ss01", imageUri);
        state.putInt("ss02", busyFlags);
    }

    /**
     * Runs after onPause, so the state save and journal backup there finish before the data files
     * are deleted.
     */
    @Override
    public final void onStop() {
        super.onStop();
        deleteDataFiles();
    }

    /**
     * Consumes every event by returning true. On ACTION_UP it calls performClick on views with no
     * click listeners, so a click is still reported for the view.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !view.hasOnClickListeners()) {
            view.performClick();
        }
        return true;
    }

    /**
     * Lays out the panels only while bit 2 is clear; when the bit is already set, it posts
     * DelayedAction with code 2 after 100 ms instead. Any Throwable is passed through
     * rethrowUnchecked and rethrown.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        try {
            mosaic.TileLayout param = effectChain;
            super.onWindowFocusChanged(hasFocus);
            int flags = busyFlags;
            if ((flags & 2) != 0) {
                utils.AppUtils.postDelayed(100L, new actions.DelayedAction(this, 2));
                return;
            }
            // First focus: lay out the panels to the root size
            busyFlags = flags | 2;
            // displaySize takes the root layout's current width and height, and every panel below
            // is sized against it.
            Point size = displaySize;
            size.x = rootLayout.getWidth();
            size.y = rootLayout.getHeight();
            float density = getResources().getDisplayMetrics().density;
            int panelToolsH = metrics.Metrics.toolsHeight;
            int panelPropH = metrics.Metrics.propertiesHeight;
            int panelHeightFull = metrics.Metrics.buttonHeight;
            int panelW = metrics.Metrics.buttonWidth;
            float width = size.x;
            float height = size.y;
            mosaic.MosaicSettings mosaicParam = mosaicSettings;
            mosaicParam.setViewSize(width, height);
            int panelPropW = size.x;
            bottomBarView.setLayoutParams(LayoutUtils.frameParams(
                    0,
                    (int) (panelW * 0.5F),
                    panelPropW,
                    panelToolsH));
            // bottomBarView gets 95 percent of the full button height here; a button height of 100
            // gives 95.
            bottomBarView.setDimensions(panelPropW, panelW, panelW, (int) (panelHeightFull * 0.95F));
            LayoutUtils.applyState(bottomBarView, viewState(bottomBarView));
            int controlW = size.x;
            controlPanel2.setLayoutParams(LayoutUtils.frameParams(
                    0,
                    0,
                    controlW,
                    panelPropH));
            controlPanel2.setDimensions(controlW, panelW, panelW, panelHeightFull);
            LayoutUtils.applyState(controlPanel2, viewState(controlPanel2));
            // bottomBar's measured height is reused for bottomLayout, bottomBar and the optional
            // canvasView2 and colorPanel, and is measured again before each optional panel.
            panelPropH = LayoutUtils.measureHeight(bottomBar);
            bottomLayout.setLayoutParams(LayoutUtils.frameParams(0, 0, size.x, panelPropH));
            LayoutUtils.applyState(bottomLayout, viewState(bottomLayout));
            bottomBar.setLayoutParams(LayoutUtils.frameParams(0, 0, size.x, panelPropH));
            LayoutUtils.applyState(bottomBar, viewState(bottomBar));
            bottomBar.setViewSize(size.x, size.y);
            // canvasView is given zero size at this stage.
            canvasView.setLayoutParams(LayoutUtils.frameParams(0, 0, 0, 0));
            if (canvasView2 != null) {
                panelPropH = LayoutUtils.measureHeight(bottomBar);
                canvasView2.setLayoutParams(LayoutUtils.frameParams(0, 0, size.x, panelPropH));
                LayoutUtils.applyState(canvasView2, viewState(canvasView2));
                canvasView2.setViewSize(size.x, size.y);
            }
            if (colorPanel != null) {
                panelPropH = LayoutUtils.measureHeight(bottomBar);
                colorPanel.setLayoutParams(LayoutUtils.frameParams(0, 0, size.x, panelPropH));
                LayoutUtils.applyState(colorPanel, viewState(colorPanel));
                colorPanel.setViewSize(size.x, size.y);
            }
            if (gestureDetector != null) {
                rootLayout.getWidth();
                rootLayout.getHeight();
            }
            // Views are attached only after their layout parameters are set: bottomBar goes into
            // bottomLayout, and controlPanel2 and bottomBarView go into rootLayout.
            LayoutUtils.attachSurface(bottomLayout, rootLayout, mosaicModel);
            LayoutUtils.addChild(bottomLayout, bottomBar);
            LayoutUtils.addChild(rootLayout, controlPanel2);
            LayoutUtils.addChild(rootLayout, bottomBarView);
            work.DrawState brush = brushState;
            brush.setLevel(3);
            // Brush settings are read from work file 1 in getFilesDir.
            String workFile = mosaic.MosaicUtils.fileName(1, basePath);
            File markerFile = new File(getFilesDir(), mosaic.MosaicUtils.FILE_NAMES[2]);
            boolean restored;
            if (markerFile.exists()) {
                // A marker left by an unfinished earlier attempt skips restoring the brush settings
                deleteFile(mosaic.MosaicUtils.FILE_NAMES[2]);
                restored = false;
            } else {
                // If the empty marker cannot be created or closed, no restore is attempted and the
                // defaults below apply.
                boolean created = true;
                try {
                    FileOutputStream output = openFileOutput(mosaic.MosaicUtils.FILE_NAMES[2], 0);
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e1) {
                            e1.printStackTrace(System.err);
                            created = false;
                        }
                    }
                } catch (IOException e1) {
                    e1.printStackTrace(System.err);
                    created = false;
                }
                restored = false;
                if (created) {
                    FileInputStream input = null;
                    BufferedInputStream bufferedInput = null;
                    try {
                        if (new File(getFilesDir(), workFile).exists()) {
                            byte[] buffer = new byte[4096];
                            input = openFileInput(workFile);
                            bufferedInput = new BufferedInputStream(input);
                            // Only a single read that returns exactly 24 bytes counts as a valid
                            // record; any other length, or an exception, keeps restored false. The
                            // first int is read and discarded before BrushStore.read gets the
                            // whole buffer.
                            if (bufferedInput.read(buffer, 0, 4096) == 24) {
                                ByteBuffer.wrap(buffer, 0, 4).getInt();
                                store.BrushStore.read(brush, buffer);
                                restored = true;
                            }
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace(System.err);
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e4) {
                                e4.printStackTrace(System.err);
                            }
                        }
                        if (bufferedInput != null) {
                            try {
                                bufferedInput.close();
                            } catch (IOException e4) {
                                e4.printStackTrace(System.err);
                            }
                        }
                    }
                    // After the read, whether it succeeded or not, the marker is removed, so the
                    // next attempt tries to restore again.
                    if (markerFile.exists()) {
                        deleteFile(mosaic.MosaicUtils.FILE_NAMES[2]);
                    }
                }
            }
            // Defaults are level 3, half of maxSize (a maxSize of 40 gives 20) and offset 0. The
            // brush is then fitted to the smaller root side, for example 1080 for a 1080 by 1920
            // root.
            if (!restored) {
                brush.level = 3;
                brush.size = (int) (brush.maxSize * 0.5F);
                brush.offset = 0;
                brush.setLevel(3);
                brush.fitTo(Math.min(size.x, size.y));
            }
            setCaptureMode(brushSize);
            // A pending load sets up a new canvas from imagePath; any exception, or trySave
            // returning false, ends the activity with RESULT_CANCELED.
            if (busy3) {
                busy3 = false;
                Bitmap result = loadImage(imagePath).toBitmap();
                boolean cancel = true;
                try {
                    int layerCount = param.layerCount;
                    long presetId = metrics.Defaults.presetId;
                    mosaicParam.init(glview.RenderDefaults.config, layerCount, presetId);
                    setupCanvas(1.0F, 0, result);
                    String mPartsFile = workFileName(6);
                    String imagePath2 = workFileName(8);
                    // Work file 8 is copied to 6 and loaded; a non-empty result replaces layer 1
                    // but keeps layer 1's existing origin.
                    if (LayoutUtils.fileExists(this, imagePath2) && LayoutUtils.copyFile(this, imagePath2, mPartsFile)) {
                        ImageBuffer copyImage = loadImage(workFileName(6));
                        if (copyImage.size() > 0) {
                            ImageBuffer buffer3 = mosaicModel.getLayer(1).buffer;
                            copyImage.origin = buffer3.origin;
                            buffer3.replaceWith(copyImage);
                            mosaicModel.invalidateLayer(1, 1);
                            mosaicModel.refresh();
                        }
                    }
                    // saveCount is made odd: 4 becomes 5, and 5 stays 5.
                    if (param.saveCount % 2 == 0) {
                        param.saveCount++;
                    }
                    dirtyFlags |= 3;
                    saveState();
                    // The journal is created under names 6 and 7 after saveState and before
                    // trySave.
                    gestureState.create(journalPath(),
                            mosaic.MosaicUtils.fileName(6, basePath),
                            mosaic.MosaicUtils.fileName(7, basePath));
                    cancel = !trySave(true);
                } catch (Exception e2) {
                    e2.printStackTrace(System.err);
                }
                if (cancel) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Schedules hideRunnable, replacing any pending post of it. With delay, each call waits 200 ms
     * longer than the last, and the cap applies only after posting, so from 0, successive calls
     * post after 200, 400 and 600 ms, then 700 ms each time. Without delay, the runnable is queued
     * at once and delayMillis is left unchanged.
     */
    public final void postRefresh(boolean delay) {
        AtomicInteger counter = pendingCount;
        counter.incrementAndGet();
        handler.removeCallbacks(hideRunnable);
        if (1 < counter.get()) {
            counter.decrementAndGet();
        }
        if (delay) {
            delayMillis += 200L;
            handler.postDelayed(hideRunnable, delayMillis);
            delayMillis = Math.min(delayMillis, 500L);
        } else {
            handler.postDelayed(hideRunnable, 0L);
        }
    }

    // =====================================================================
    // Error display helper
    // =====================================================================

    public final void showError(String msg) {
        // Stops rendering, hides canvasView and shows msg under a fixed string-resource title.
        mosaicModel.rendering = false;
        LayoutUtils.hide(canvasView);
        showMessage(getString(2131689685), msg);
    }

    // =====================================================================
    // Background mosaic generation
    // =====================================================================

    public final void startProcessing2() {
        // Returns early while colorPicker still holds a canvas; this method sets that canvas at
        // its end, so later calls do nothing until the runner or its canvas is replaced.
        boolean processingDialogVisible = (colorPicker != null) && (colorPicker.canvas != null);
        if (processingDialogVisible) return;
        // Touch is disabled and a progress display with doneCallback is shown before the work
        // starts.
        setTouchEnabled(false);
        showProgress(
                false,
                getString(2131689816),
                ProgressMode.NORMAL,
                500,
                doneCallback
        );
        int quality = colorPanel.getQuality();
        ImageBuffer srcBuffer = mosaicModel.getLayer(0).buffer;
        // The generator works on a copy of layer 0 scaled with a bound of 512, not on the full
        // image.
        Bitmap srcBitmap = utils.AppUtils.scaledBitmap(srcBuffer, 512);
        TaskRunner task = new TaskRunner(1);
        colorPicker = task;
        task.callback = new messages.MosaicPair(16, this, srcBitmap, false);
        utils.AppUtils.recycle((Bitmap) task.outputBitmap);
        task.outputBitmap = null;
        task.canvas = null;
        ImageSettings settings = new ImageSettings();
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        // Pass 1 always runs. Quality 1 adds pass 2; quality 2 adds pass 2 plus detail and smooth
        // passes at level 3; any other value keeps pass 1 alone.
        filters.FilterPasses.addPass(settings, 1, width, height);
        switch (quality) {
            case 1:
                filters.FilterPasses.addPass(settings, 2, width, height);
                break;
            case 2:
                filters.FilterPasses.addPass(settings, 2, width, height);
                filters.FilterPasses.addDetailPass(settings, 3, width, height);
                filters.FilterPasses.addSmoothPass(settings, 3, width, height);
                break;
        }
        // The output bitmap matches the scaled source in size and config; requireNonNull throws if
        // getConfig returns null.
        task.outputBitmap = Bitmap.createBitmap(
                srcBitmap.getWidth(),
                srcBitmap.getHeight(),
                Objects.requireNonNull(srcBitmap.getConfig())
        );
        task.canvas = new Canvas((Bitmap) task.outputBitmap);
        generator.MosaicGenerator mosaicGenerator = (generator.MosaicGenerator) task.worker;
        // cancelled is cleared before start; completion and progress come back through the
        // callbacks built with codes 5 and 4.
        mosaicGenerator.cancelled = false;
        mosaicGenerator.start(srcBitmap, settings, new CustomMosaicCallback(task, 5), new progress.ProgressCallback(task, 4));
    }

    // =====================================================================
    // Fit view to selection region
    // =====================================================================

    public final void fitToView(ImageBuffer src, ImageBuffer dst) {
        // Installs src and dst as layers 0 and 1 and copies dst into allowedRegion. It then fits
        // the stage into the view area, minus the tool and panel heights, and sets the zoom
        // limits, center, selection scale and clip.
        int theW = displaySize.x;
        mosaic.MosaicSettings mosaicParam = mosaicSettings;
        int stageW = mosaicParam.stageSize.x;

        mosaicModel.renderer.setLayer(mosaicParam.baseScale, 0, src);
        mosaicModel.renderer.setLayer(mosaicParam.workScale, 1, dst);
        allowedRegion.copyFrom(dst);

        // theH adds button height, padding and footer height; together with toolsHeight it is
        // taken off the view height, so 1000 minus 100 minus 150 leaves 750.
        int theH = metrics.Metrics.buttonHeight + metrics.Metrics.padding + metrics.Metrics.footerHeight;
        Point halfStageSize = mosaicParam.stageSize;
        work.ViewRegion region = mosaicParam.region;
        PointF area = region.viewArea;
        float currentDetailZoom = computeFitScale(
                halfStageSize.x,
                halfStageSize.y,
                (int) area.x,
                (int) area.y - metrics.Metrics.toolsHeight - theH);
        // The lower limit passed to setScaleRange is 80 percent of the fit scale.
        float minZoom = currentDetailZoom * 0.8F;
        mosaicModel.refresh();
        // The upper limit is four times the reciprocal of the fit scale; if that is below twice
        // the fit scale, six times the fit scale is used instead. For fit 0.5: 4/0.5 = 8, not
        // below 1, so it stays 8.
        float maxZoom = (1.0F / currentDetailZoom) * 4.0F;
        maxZoom = (maxZoom < currentDetailZoom * 2.0F)
                ? currentDetailZoom * 3.0F * 2.0F
                : maxZoom;
        // The maxScale stored on the view is three times the fit scale, separate from the upper
        // limit given to setScaleRange.
        float maxZoomScaled = currentDetailZoom * 3.0F;
        PointF invisibleRegionCenter = region.center;
        float focusX = invisibleRegionCenter.x;
        float focusY = invisibleRegionCenter.y;
        // Scale and center are applied to the renderer first, then recorded on the view as
        // centerX, centerY and fitScale.
        mosaicModel.renderer.setScale(currentDetailZoom);
        mosaicModel.moveCenter(focusX, focusY);
        CanvasGLView surfaceCanvas = mosaicModel;
        surfaceCanvas.centerX = focusX;
        surfaceCanvas.centerY = focusY;
        surfaceCanvas.fitScale = currentDetailZoom;
        surfaceCanvas.maxScale = maxZoomScaled;
        surfaceCanvas.setScaleRange(maxZoom, minZoom);
        mosaicModel.touchState.active = true;
        Point stage = mosaicParam.stageSize;
        PointF selection = region.selection;
        // selectionScale fits the whole stage into the selection size, with no panel heights
        // subtracted.
        region.selectionScale = computeFitScale(
                stage.x,
                stage.y,
                (int) selection.x,
                (int) selection.y);
        // Layer 0 is hidden and the clip applied with the current brushOffset index before the
        // final refresh.
        mosaicModel.showLayer(0, false);
        applyClip(false, brushOffset.index, clipState);
        mosaicModel.refresh();
    }

    // =====================================================================
    // Commit editing
    // =====================================================================

    public final void commitEdit() {
        // Copies gestureRect into layer 1, runs runReset, redraws layer 1 and then calls release;
        // onPause calls this in mode 10.
        mosaicModel.getLayer(1).buffer.copyFrom(gestureRect);
        runReset();
        mosaicModel.invalidateLayer(1, 1);
        mosaicModel.refresh();
        release();
    }
}
