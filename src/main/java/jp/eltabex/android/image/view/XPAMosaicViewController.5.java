/*
 * Drives a mosaic editing screen. It restores a saved session from private files, sizes the
 * overlay panels to the root layout, turns touch-phase events into brush and overlay setup, and
 * renders the final bitmap. restoreSavedState reads a binary settings record into mosaicSettings,
 * brushOffset, imageBuffer and gestureState, then loads three images and commits them only when
 * each check passes. handleTouchState and applyDragPoint share one brush preparation: when
 * mosaicModel.needsRebuild is set, they build a square mask, give it to both selection filters,
 * and derive mosaicParams.step and offset from it. The finished and flagY pair brackets every
 * copyMosaicSource call, so a pending copy runs once and is then cleared.
 */
package jp.eltabex.android.image.view;

import cursor.CursorState;

import canvas.CanvasGLView;
import canvas.ControllerListener;
import canvas.ImageLayer;

import panel.ColorPanel;
import panel.ImageEditor;

import touch.TouchPoint;

import zoom.ZoomState;

import mosaic.BottomBarView;
import mosaic.ClipState;
import mosaic.MosaicSettings;
import mosaic.MosaicUtils;
import mosaic.MosaicView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v4.media.session.b_2;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import selection.SelectionRegion;

import palette.PaletteView;

import base.BaseController;

import buffer.ImageBuffer;

import defaults.MosaicDefaults;

import drawing.DrawState;
import drawing.TileQueue;

import jp.eltabex.android.util.ImageMath;
import jp.eltabex.android.util.ProcessLock;

import loader.ImageLoader;

import reader.ByteReader;

import views.ViewHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import holder.MosaicBitmapHolder;

public class XPAMosaicViewController extends BaseController implements View.OnTouchListener, ControllerListener {
    /**
     * Touch-down (event 4) is dropped when either of the two low bits of this counter is set; the
     * highlight is only switched off.
     */
    public int busyCount = 0;
    /**
     * Tile lists whose counts and sizes come from the end of the saved record; restoreSavedState
     * refills them and clears the whole queue if either fill fails.
     */
    public final TileQueue gestureState = new TileQueue();
    public MosaicView controlPanel2;
    public int mode = 0;
    public FrameLayout rootLayout;
    public BottomBarView bottomBarView;
    public String basePath;
    public FrameLayout bottomLayout;
    /**
     * Filled by ByteReader.readTilesOffset during restore, and later passed to usesMaskLayer to
     * decide whether rendering uses a mask image.
     */
    public final ClipState imageBuffer = new ClipState();
    public final ClipState exportLayers = new ClipState();
    /**
     * viewSize and imageSize are reset at touch-down to 999999 and -1, acting as running minimum
     * and maximum bounds for the stroke.
     */
    public final Point viewSize;
    public final Point imageSize;
    public ColorPanel colorPanel;
    public MosaicBitmapHolder canvasView;
    public ImageEditor canvasView2;
    public final AtomicBoolean busy;
    public ImageBuffer activeTool;
    public final ImageBuffer gestureRect;
    public int blockSize;
    public int blockCount;
    /**
     * Holds the touch-down point mapped to image coordinates, or the raw drag point when brushFlag
     * is set in applyDragPoint.
     */
    public PointF lastTouchPoint;
    public int brushMode;
    /**
     * Its step and offset are recomputed from the brush mask on each touch-down and drag.
     */
    public final ZoomState mosaicParams;
    public CanvasGLView mosaicModel;
    public PaletteView bottomBar;
    public final PointF cursorPoint;
    public int brushSize;
    public final CursorState brushOffset;
    public SelectionRegion normalFilter;
    public SelectionRegion gestureHandler;
    public final DrawState brushState;
    /**
     * Pixel offset taken from brushState.cursorOffset for brush sizes 0 and 1; it lifts the
     * overlay view above the finger and becomes the negative mosaicParams offset.
     */
    public float baseScale;
    public final ImageBuffer overlayBuffer;
    public final ImageBuffer allowedRegion;
    public final ImageBuffer workBuffer;
    public boolean brushFlag;
    public int brushShape;
    public int blockIndex;
    /**
     * When true, the next drag, or a touch-down with brushSize 0, runs copyMosaicSource and resets
     * this to false.
     */
    public boolean finished;
    public boolean flagY;
    public int pendingState;

    /**
     * Returns true only when the record parses, the three images load with matching sizes, and
     * both tile lists fill; only then are zoom, the save task and the view refreshed.
     */
    public final boolean restoreSavedState() {
        ImageBuffer defaultMask = new ImageBuffer();
        ImageBuffer savedMask = new ImageBuffer();
        String imageName = tempImageName();
        String thumbPath = MosaicUtils.resourcePath(6, basePath);
        String maskPath = MosaicUtils.resourcePath(7, basePath);
        TileQueue ts = gestureState;
        // The queue is pointed at the current names before any check, so even a failed restore
        // leaves it set up for this base path.
        ts.init(imageName, thumbPath, maskPath);
        clearHistory();

        String basePath = this.basePath;
        String stateFile = MosaicUtils.resourcePath(3, basePath);
        CursorState brushOffset = this.brushOffset;
        ClipState buffer = imageBuffer;
        float defaultScale = MosaicDefaults.DEFAULT_VIEW_SCALE;
        MosaicSettings settings = mosaicSettings;
        boolean refreshed;

        // A marker file left over from an earlier attempt means that attempt did not finish:
        // remove it and skip restoring.
        File f = new File(getFilesDir(), MosaicUtils.fileNames[4]);
        if (f.exists()) {
            String[] names = MosaicUtils.fileNames;
            deleteFile(names[4]);
            refreshed = false;
        } else {
            boolean created;
            try {
                // The empty marker is written before the record is parsed and deleted after
                // parsing, so a crash while reading leaves it in place for the check above.
                String file = MosaicUtils.fileNames[4];
                FileOutputStream fos = openFileOutput(file, Context.MODE_PRIVATE);
                if (fos != null) {
                    fos.close();
                }
                created = true;
            } catch (IOException e) {
                e.printStackTrace(System.err);
                created = false;
            }

            refreshed = false;
            if (created) {
                FileInputStream fis = null;
                BufferedInputStream bis = null;

                try {
                    File file = new File(getFilesDir(), stateFile);

                    if (file.exists()) {
                        // The buffer is larger than the record, so a single read of a longer file
                        // returns a bigger count and that file is ignored.
                        byte[] data = new byte[4096];
                        String fileName = stateFile;
                        fis = openFileInput(fileName);
                        bis = new BufferedInputStream(fis);
                        // the saved state is a record of exactly 2756 bytes
                        if (bis.read(data, 0, 4096) == 2756) {
                            ByteReader reader = new ByteReader(11);
                            // ByteBuffer reads big-endian by default; records with a version below
                            // 2 leave refreshed false.
                            int version = ByteBuffer.wrap(data, 0, 4).getInt();
                            if (version >= 2) {
                                refreshed = true;
                                // Fixed layout: five ints at offsets 4 to 20, five points at 24 to
                                // 60, then six floats at 64 to 84.
                                settings.mosaicMode = ByteBuffer.wrap(data, 4, 4).getInt();
                                settings.mosaicLevel = ByteBuffer.wrap(data, 8, 4).getInt();
                                settings.brushType = ByteBuffer.wrap(data, 12, 4).getInt();
                                settings.brushLevel = ByteBuffer.wrap(data, 16, 4).getInt();
                                settings.colorIndex = ByteBuffer.wrap(data, 20, 4).getInt();

                                settings.origin.x = ByteBuffer.wrap(data, 24, 4).getInt();
                                settings.origin.y = ByteBuffer.wrap(data, 28, 4).getInt();
                                settings.start.x = ByteBuffer.wrap(data, 32, 4).getInt();
                                settings.start.y = ByteBuffer.wrap(data, 36, 4).getInt();
                                settings.end.x = ByteBuffer.wrap(data, 40, 4).getInt();
                                settings.end.y = ByteBuffer.wrap(data, 44, 4).getInt();
                                settings.viewOrigin.x = ByteBuffer.wrap(data, 48, 4).getInt();
                                settings.viewOrigin.y = ByteBuffer.wrap(data, 52, 4).getInt();
                                settings.viewExtent.x = ByteBuffer.wrap(data, 56, 4).getInt();
                                settings.viewExtent.y = ByteBuffer.wrap(data, 60, 4).getInt();

                                settings.viewScale = ByteBuffer.wrap(data, 64, 4).getFloat();
                                settings.viewOffsetX = ByteBuffer.wrap(data, 68, 4).getFloat();
                                settings.viewOffsetY = ByteBuffer.wrap(data, 72, 4).getFloat();
                                settings.minScale = ByteBuffer.wrap(data, 76, 4).getFloat();
                                settings.maxScale = ByteBuffer.wrap(data, 80, 4).getFloat();
                                settings.fitScale = ByteBuffer.wrap(data, 84, 4).getFloat();

                                ByteBuffer.wrap(data, 88, 4).getInt();
                                brushOffset.index = ByteBuffer.wrap(data, 92, 4).getInt();
                                // A cursor index outside 0..8 is reset to 0 and cancels the
                                // restore, although the settings read above have already been
                                // written.
                                if (brushOffset.index < 0 || brushOffset.index >= 9) {
                                    brushOffset.index = 0;
                                    refreshed = false;
                                }

                                int index = 96;
                                // The reader returns the offset just past the clip data, so the
                                // tile fields follow at a variable position: int count, long size,
                                // int count, long size, 24 bytes in all.
                                index = reader.readTilesOffset(buffer, data, index);
                                ts.primaryCount = ByteBuffer.wrap(data, index, 4).getInt();
                                ts.primarySize = ByteBuffer.wrap(data, index + 4, 8).getLong();
                                ts.secondaryCount = ByteBuffer.wrap(data, index + 12, 4).getInt();
                                ts.secondarySize = ByteBuffer.wrap(data, index + 16, 8).getLong();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing cancels the restore, including a wrap past the
                    // 4096-byte buffer in the variable-length section.
                    e.printStackTrace(System.err);
                    refreshed = false;
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace(System.err);
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace(System.err);
                        }
                    }
                }

                // The marker is removed once parsing ends, whether it succeeded or not.
                if (f.exists()) {
                    String[] names = MosaicUtils.fileNames;
                    deleteFile(names[4]);
                }
            }
        }

        ImageBuffer loaded;
        boolean ok;
        if (!refreshed) {
            loaded = null;
            ok = false;
        } else {
            // Three images are checked in turn: keys[0] against origin, index 5 against start,
            // index 6 against end. A zero channel count counts as a failed load.
            loaded = ImageLoader.load(this, MosaicUtils.keys[0]);
            Point origin = settings.origin;
            if (origin.x == loaded.width && origin.y == loaded.height) {
                loaded = ImageLoader.load(this, MosaicUtils.indexPath(5, basePath));
                Point start = settings.start;
                boolean startMatches = start.x == loaded.width && start.y == loaded.height;
                if (loaded.channels != 0) {
                    defaultMask.copyFrom(loaded);
                    loaded = ImageLoader.load(this, MosaicUtils.indexPath(6, basePath));
                    Point end = settings.end;
                    ok = end.x == loaded.width && end.y == loaded.height;
                    if (loaded.channels != 0) {
                        savedMask.copyFrom(loaded);
                    } else {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            } else {
                ok = false;
            }
        }

        // Only the most recently loaded buffer is still held here; its pixels were already copied
        // into the masks by copyFrom.
        if (loaded != null) {
            loaded.release();
        }

        if (ok) {
            int maskType = ImageMath.flagFor(defaultMask.pixels, defaultMask.width, defaultMask.height);
            // The renderer layer is enabled only when ImageMath.flagFor reports 1 for the default
            // mask.
            mosaicModel.renderer.layerEnabled = (maskType == 1);

            prepareBuffers(defaultMask, savedMask);

            // A default mask of the wrong size is copied into a new four-channel buffer of the
            // stored end size. For example, a 640x480 mask with end 800x600 becomes an 800x600x4
            // buffer.
            if (defaultMask.width != settings.end.x || defaultMask.height != settings.end.y) {
                ImageBuffer resized = new ImageBuffer();
                Point size = settings.end;
                resized.resize(size.x, size.y, 4);
                ViewHelper.copyBuffer(resized, defaultMask);
                defaultMask = resized;
            }

            setBuffers(defaultMask, savedMask);
            setActiveTool(null);

            ts.primaryTiles.clear();
            ts.secondaryTiles.clear();

            // Both tile lists must fill from the restored counts and sizes; if either fails, the
            // entire queue is cleared and the method returns false.
            if (!ts.fill(ts.primaryTiles, ts.primary, ts.primarySize, ts.primaryCount)) {
                ts.clear();
                ok = false;
            } else if (ts.fill(ts.secondaryTiles, ts.secondary, ts.secondarySize, ts.secondaryCount)) {
                ok = true;
            } else {
                ts.clear();
                ok = false;
            }
        }

        if (ok) {
            // Zoom is reset to 1 at offset 0,0 only after a complete restore.
            mosaicModel.setZoom(1.0F, 0, 0);
            startSaveTask();
            refreshView();
        }

        return ok;
    }

    /**
     * Runs copyMosaicSource with finished true and flagY false, then leaves flagY true and
     * finished false, the same state the touch and drag paths leave after a pending copy.
     */
    public final void refreshMosaicSource() {
        finished = true;
        flagY = false;
        copyMosaicSource();
        flagY = true;
        finished = false;
    }

    /**
     * Takes the root size in the shared scratchPoint, passes it to the settings, then places or
     * resizes each panel; panels still null are skipped.
     */
    public final void resizeMosaicView() {
        int width = rootLayout.getWidth();
        Point size = scratchPoint;
        size.x = width;
        size.y = rootLayout.getHeight();
        mosaicSettings.setViewSize(size.x, size.y);

        if (controlPanel2 != null) {
            int offset = centerOffset(controlPanel2);
            ViewHelper.setRect(controlPanel2, offset);
        }

        if (bottomBar != null) {
            int offset = centerOffset(bottomBar);
            ViewHelper.setRect(bottomBar, offset);
            bottomBar.resize(size.x, size.y);
        }

        if (bottomLayout != null) {
            int offset = centerOffset(bottomLayout);
            ViewHelper.setRect(bottomLayout, offset);
        }

        if (canvasView2 != null) {
            canvasView2.setSize(size.x, size.y);
        }

        if (colorPanel != null) {
            colorPanel.resize(size.x, size.y);
        }
    }

    /**
     * Dispatches on eventType. 2 places the overlay view and records cursorPoint, 3 shows the
     * panels again, 4 prepares a stroke, 5 calls finishStroke; other values do nothing.
     */
    @Override
    public final void handleTouchState(int eventType, float x, float y) {
        DrawState brushState = this.brushState;

        if (eventType == 2) {
            // Mode 3 ignores position updates, just as it skips stroke setup at touch-down.
            if (mode == 3) {
                return;
            }

            if (brushSize == 0 || brushSize == 1) {
                baseScale = brushState.cursorOffset;
            }

            // A pending rebuild resets state here before the overlay is positioned.
            if (mosaicModel.needsRebuild) {
                resetState();
            }

            boolean visible = mosaicModel.showOverlay;

            if (visible) {
                FrameLayout parent = rootLayout;
                ViewHelper.attachLayout(canvasView, parent, mosaicModel);

                ViewGroup.LayoutParams lpParams = canvasView.getLayoutParams();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lpParams;

                // The overlay is centred on x and raised by baseScale. For example, a 200x200
                // view, x 500, y 800 and baseScale 150 give left 400 and top 550.
                int left = (int) (x - (float) lp.width * 0.5f);
                int top = (int) (y - (float) lp.height * 0.5f - baseScale);
                ViewHelper.setPosition(canvasView, left, top);
            }

            cursorPoint.x = x;
            cursorPoint.y = y;
        } else {
            if (eventType == 3) {
                // Restores the panels that touch-down hid.
                ViewHelper.show(canvasView);
                bottomBarView.setVisibility(View.VISIBLE);
                controlPanel2.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                if (eventType == 4) {
                    if ((busyCount & 3) != 0) {
                        setHighlight(false);
                        return;
                    }

                    // A pending copy is run here only for brushSize 0; a drag runs it for any
                    // brush size.
                    if (brushSize == 0 && finished) {
                        flagY = false;
                        copyMosaicSource();
                        flagY = true;
                        finished = false;
                    }

                    // The labelled block lets a failed mask build jump out while
                    // setHighlight(true) below still runs.
                    touchDown:
                    if (mode != 3) {
                        float scale = mosaicModel.renderer.scaleOf(1);
                        if (scale <= 0.0f) {
                            // A zero or negative layer scale is reported as an error and no stroke
                            // is prepared.
                            showError(getString(2131689798));
                        } else {
                            ImageBuffer source = mosaicModel.layer(1).buffer;
                            int result;

                            ImageBuffer allowed = allowedRegion;
                            // Matching and overlapping both yield the same nonzero value, so only
                            // zero versus nonzero decides whether the stroke may start.
                            result = allowed.matches(source) ? 1 : 0;

                            if (result != 0) {
                                result = 0x0AC4;
                            } else {
                                result = allowed.overlaps(source) ? 0x0AC4 : 0;
                            }

                            if (result == 0) {
                                showError(getString(2131689798));
                            } else {
                                if (brushSize == 0) {
                                    SelectionRegion filter = normalFilter;
                                    // Bounds are set to an empty sentinel, with maxima at
                                    // Integer.MAX_VALUE and minima at -2147483647, so the first
                                    // point sets them; bit 0x02 is set only while a mask with
                                    // pixels exists. Brush sizes other than 0 and 1 touch neither
                                    // filter.
                                    filter.bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -2147483647, -2147483647);
                                    int flags = filter.flags & ~0x02;
                                    filter.flags = flags;

                                    ImageBuffer mask = filter.mask;
                                    if (mask != null && mask.pixels != null) {
                                        filter.flags = flags | 0x02;
                                    }
                                } else if (brushSize == 1) {
                                    SelectionRegion filter = gestureHandler;
                                    filter.bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -2147483647, -2147483647);
                                    int flags = filter.flags & ~0x02;
                                    filter.flags = flags;

                                    ImageBuffer mask = filter.mask;
                                    if (mask != null && mask.pixels != null) {
                                        filter.flags = flags | 0x02;
                                    }
                                }

                                if (mosaicModel.needsRebuild) {
                                    // The mask side is ceil(size * 1.5) with a minimum of 1. For
                                    // example, size 10 gives 15x15 and size 0 gives 1x1; kind 21
                                    // fills with 4 instead of brushState.fillValue.
                                    int size = (int) Math.ceil(brushState.size * 1.5);
                                    if (size <= 0) {
                                        size = 1;
                                    }
                                    ImageBuffer mask = new ImageBuffer();

                                    try {
                                        int kind = MosaicUtils.mosaicKind(brushOffset.value);
                                        if (kind == 21) {
                                            MosaicUtils.fillBlock(mask, size, size, 4);
                                        } else {
                                            MosaicUtils.fillBlock(mask, size, size, brushState.fillValue);
                                        }
                                    } catch (Exception e) {
                                        Exception ex = e;
                                        ex.printStackTrace(System.err);
                                        // On failure the panels stay visible and brushMode is
                                        // unchanged, because the break skips the rest of the
                                        // setup.
                                        abortTouch();
                                        break touchDown;
                                    }

                                    // Both filters receive the same mask object, and the rebuild
                                    // flag is cleared so the next event reuses it.
                                    normalFilter.setBuffer(mask);
                                    gestureHandler.setBuffer(mask);
                                    mosaicModel.needsRebuild = false;
                                    resetState();
                                }

                                // steps is baseScale divided by the layer scale, truncated. For
                                // example, 150 / 2 gives offset -75; a filter count of 30 gives
                                // step ceil(7.5) = 8, and a step of 0 or less is raised to 1.
                                int steps = (int) (baseScale / scale);
                                int half = (int) Math.ceil(normalFilter.count() * 0.25);
                                ZoomState mosaicParams = this.mosaicParams;
                                int step = half;

                                mosaicParams.step = step;
                                if (step <= 0) {
                                    step = 1;
                                    mosaicParams.step = step;
                                }

                                mosaicParams.offset = -steps;
                                PointF point = new PointF(x, y);

                                // Stored one below brushShape.
                                blockSize = brushShape - 1;
                                PointF mapped = mosaicModel.toImage(point.x, point.y);
                                lastTouchPoint = mapped;

                                Point min = viewSize;
                                Point max = imageSize;
                                min.x = 999999;
                                min.y = 999999;
                                max.x = -1;
                                max.y = -1;

                                // These panels stay hidden until event 3 shows them again.
                                bottomBarView.setVisibility(View.INVISIBLE);
                                controlPanel2.setVisibility(View.INVISIBLE);
                                bottomLayout.setVisibility(View.INVISIBLE);
                                bottomBar.setVisibility(View.INVISIBLE);

                                brushMode = 1;
                            }
                        }
                    }

                    setHighlight(true);
                } else {
                    if (eventType == 5) {
                        finishStroke();
                    }
                }
            }
        }
    }

    /**
     * Sizes renderer layer 1, stores the inverse scale and the image-space focus, applies the zoom
     * session level, runs any pending copy, then, unless brushFlag is set, selects the brush and
     * rebuilds the mask as touch-down does.
     */
    public final void applyDragPoint(TouchPoint point, int mode) {
        CanvasGLView model = mosaicModel;
        float x = point.x;
        float y = point.y;

        model.renderer.setSize(1, model.origin);
        float scale = model.renderer.scaleOf(1);
        scale = 1.0f / scale;

        // A layer scale of 0 makes this float division yield infinity rather than throw.
        model.invScale = scale;
        model.focus = model.toImage(x, y);

        PointF top = model.toImage(x, y);
        PointF bottom = model.toImage(x, y);
        top.x = y;
        bottom.x = y;

        PointF focus = model.focus;
        focus.set(model.toImage(x, y));

        ZoomState zoomState = model.zoom;
        if (zoomState != null) {
            b_2 session = zoomState.session;
            // The level is read with d0 before c0 is called, and that earlier value is what
            // zoomState.apply receives.
            if (session != null) {
                int lvl = session.d0();
                session.c0();
                zoomState.apply(lvl);
            }
        }

        if (finished) {
            flagY = false;
            copyMosaicSource();
            flagY = true;
            finished = false;
        }

        // With brushFlag set, only the point is recorded; brush selection, mask and step values
        // stay as they were.
        if (brushFlag) {
            lastTouchPoint = point;
            return;
        }

        DrawState brush = brushState;
        // brush.select(mode) is called before the rebuild, again on a failed rebuild, and once
        // more at the end.
        brush.select(mode);

        if (mosaicModel.needsRebuild) {
            int size = (int) Math.ceil(brush.size * 1.5);
            if (size <= 0) {
                size = 1;
            }

            ImageBuffer mask = new ImageBuffer();

            try {
                int kind = MosaicUtils.mosaicKind(brushOffset.value);
                int fillValue = brush.fillValue;
                if (kind != 21) {
                    MosaicUtils.fillBlock(mask, size, size, fillValue);
                } else {
                    MosaicUtils.fillBlock(mask, size, size, 4);
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                abortTouch();
                brush.select(mode);
                return;
            }

            normalFilter.setBuffer(mask);
            gestureHandler.setBuffer(mask);
            mosaicModel.needsRebuild = false;
            resetState();
        }

        // Unlike touch-down, the offset is not divided by a layer scale. For example, baseScale
        // 37.8 gives offset -37.
        int steps = (int) (baseScale / 1.0F);
        int half = (int) Math.ceil(normalFilter.count() * 0.25);
        ZoomState mosaicParams = this.mosaicParams;

        mosaicParams.step = half;
        if (half <= 0) {
            half = 1;
            mosaicParams.step = half;
        }

        mosaicParams.offset = -steps;
        brush.select(mode);
    }

    /**
     * Returns the bitmap built by MosaicUtils.renderBitmap; exceptions are printed and rethrown,
     * and ProcessLock.setState(1, 0) runs both before the work and in finally.
     */
    public final Bitmap renderResultBitmap() {
        int mode = 1;
        ProcessLock.setState(mode, 0);
        Bitmap result = null;

        try {
            ImageLayer baseLayer = mosaicModel.layer(0);
            ImageLayer filterLayer = mosaicModel.layer(1);
            ImageBuffer baseBuffer = baseLayer.buffer;
            // The pixel arrays of layers 0 and 1 are dropped before rendering; the result is built
            // from the files named by stringFor, not from the layers.
            baseBuffer.pixels = null;
            ImageBuffer filterBuffer = filterLayer.buffer;
            filterBuffer.pixels = null;

            String baseImagePath = stringFor(0);
            String overlayImagePath = stringFor(5);
            String maskImagePath = stringFor(6);
            // The mask path is passed as null unless usesMaskLayer accepts the current cursor
            // value and clip state.
            String maskPath = usesMaskLayer(brushOffset.value, imageBuffer)
                    ? maskImagePath
                    : null;
            result = MosaicUtils.renderBitmap(this, baseImagePath, overlayImagePath, maskPath);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw e;
        } finally {
            ProcessLock.setState(mode, 0);
        }

        return result;
    }
}
