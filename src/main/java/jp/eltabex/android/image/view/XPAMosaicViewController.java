/*
 * Controller state for a mosaic image-editing screen, with static helpers that act on a controller
 * instance or on effect layers. The constructor fills a preset table of tile entries and cursor
 * entries and sets every editing, zoom and brush field to its starting value. hasContent decides
 * whether an effect source has visible strength. computeFitScale works out a fit-to-screen scale.
 * refreshMosaic snapshots layer 1 of mosaicModel and then either restores and completes, defers to
 * a refresh callback, or merges the pending edit through a mask. resizeMosaicView sizes the brush
 * canvas from the brush radius and the layout scale.
 */
package jp.eltabex.android.image.view;

import cursor.CursorState;

import canvas.CanvasGLView;
import canvas.ControllerListener;

import editor.ColorPanel;
import editor.ImageEditor;

import settings.ImageSettings;

import history.HistoryEntry;

import mosaic.BottomBarView;
import mosaic.ClipState;
import mosaic.MosaicUtils;
import mosaic.MosaicView;
import mosaic.TileLayout;

import pair.MosaicPair;
import buffer.ImageBuffer;
import buffer.TileInfo;
import effect.BlurSource;
import effect.GrainSource;
import effect.NoiseSource;
import effect.OffsetSource;
import effect.RotationSource;
import effect.SizeSource;
import effect.StrengthSource;
import effect.TileSource;
import zoom.ZoomState;
import selection.SelectionRegion;
import palette.PaletteView;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import viewbase.BaseViewController;

import brush.DrawState;
import brush.ProgressTask;
import brush.TileQueue;
import executor.ExecutorHolder;
import java.util.Timer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import jp.eltabex.android.imaging.PixelOps;
import holder.MosaicBitmapHolder;

import runner.TaskRunner;

import loading.LoadResult;
import loading.LoadTask;

import pool.ObjectPool;

import views.ViewUtils;

import callback.RefreshCallback;

/**
 * Receives touch events as a View.OnTouchListener and canvas events as a ControllerListener; the
 * shown methods reach its state through public fields.
 */
public class XPAMosaicViewController extends BaseViewController implements View.OnTouchListener, ControllerListener {
    /**
     * Static, so one value is shared by every controller instance and a change made through one
     * affects all of them.
     */
    public static float defaultZoom = 0.5F;
    public Handler handler;
    public CanvasGLView mosaicModel;
    public Runnable hideRunnable;
    public boolean finishPending = false;
    public String imagePath = null;
    public String outputPath = null;
    public ProgressTask activeSession = null;
    public int mode = 0;
    public boolean autoFit = true;
    public final Semaphore renderLock = new Semaphore(1);
    public final Semaphore loadLock = new Semaphore(1);
    public final Semaphore decodeLock = new Semaphore(1);
    public final Semaphore drawLock = new Semaphore(1);
    public int loadingCount = 0;
    public int busyCount = 0;
    public final TileQueue gestureState = new TileQueue();
    public Timer pollTimer = null;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int gestureCount = 0;
    public int frameCount = 0;
    public final ClipState imageBuffer = new ClipState();
    public final ClipState previewLayers = new ClipState();
    public final ClipState exportLayers = new ClipState();
    public final MosaicPair bitmapCallback;
    public final MosaicPair colorBuffer;
    public Uri imageUri;
    public int selectedIndex;
    public final TileLayout effectChain;
    public LinearLayout controlPanel;
    public FrameLayout rootLayout;
    public BottomBarView bottomBarView;
    public MosaicView controlPanel2;
    public FrameLayout bottomLayout;
    public PaletteView bottomBar;
    public MosaicBitmapHolder canvasView;
    public final PointF cursorPoint;
    public ObjectPool bitmapCache;
    public TaskRunner colorPicker;
    public ImageEditor canvasView2;
    public ColorPanel colorPanel;
    public int passIndex;
    public final CursorState brushOffset;
    public int busyFlags;
    public boolean isEditing;
    public final ZoomState mosaicParams;
    public SelectionRegion normalFilter;
    public SelectionRegion gestureHandler;
    public final DrawState brushState;
    public float currentZoom;
    public boolean isDirty;
    public ImageBuffer baseBitmap;
    public ImageBuffer cropBuffer;
    public final ImageBuffer cropRect;
    public final ImageBuffer allowedRegion;
    public final ImageBuffer backgroundLut;
    public final ImageBuffer gestureRect;
    public LoadTask gestureDetector;
    public LoadResult gestureDetector2;
    public boolean brushFlag;
    public float brushAngle;
    public int jitterSize;
    public int brushShape;
    public int randomAngle;
    public int repeatIndex;
    public PointF lastTouchPoint;
    public final Point viewSize;
    public final Point imageSize;
    public final ImageBuffer brushImageBuf;
    public Bitmap previewBitmap;
    public Bitmap brushImage;
    public boolean hasMoved;
    public boolean hasPendingGesture;
    public boolean brushCanRotate;
    public int blockCount;
    public byte quality;
    public float jitterAmount;
    public float maxScale;
    public boolean jitterEnabled;
    public final ImageBuffer backupBuffer;
    public String basePath2;
    public int selectedEffect;
    public int effectStep;
    public int lastTouchIndex;
    public final ImageSettings eventBus;
    /**
     * Set to true at the start of refreshMosaic and back to false at its end; cancelled is cleared
     * at both points.
     */
    public final AtomicBoolean busy;
    public final AtomicBoolean cancelled;
    public ExecutorHolder executorHolder;
    public final AtomicInteger pendingCount;
    public final AtomicBoolean busy2;
    public final HistoryEntry doneCallback;
    public long delayMillis;
    public ImageBuffer snapshotBuffer;

    public XPAMosaicViewController() {
        MosaicPair tileSet = new MosaicPair(11, false);
        // Twenty-six entries that all share 0.9F, -1, -1 and 1.0F; they differ only in the second
        // int, the angle-like float (-90, 0, 90 or 180), the two trailing floats and the final
        // int, which is 2 only in the last entry.
        tileSet.tiles = new TileInfo[]{new TileInfo(0, 3, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 4, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 6, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 26000, 0.9F, -1, -1, 1.0F, 0.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 1001, 0.9F, -1, -1, 1.0F, 180.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 1102, 0.9F, -1, -1, 1.0F, 180.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 1001, 0.9F, -1, -1, 1.0F, 180.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 1102, 0.9F, -1, -1, 1.0F, 180.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 27101, 0.9F, -1, -1, 1.0F, 90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 27000, 0.9F, -1, -1, 1.0F, 90.0F, 0.5F, 0.0F, 0),
                new TileInfo(0, 4, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.625F, 0),
                new TileInfo(0, 5, 0.9F, -1, -1, 1.0F, -90.0F, 0.45F, 0.0F, 0),
                new TileInfo(0, 29106, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 29105, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 29100, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 29000, 0.9F, -1, -1, 1.0F, -90.0F, 0.0F, 0.0F, 0),
                new TileInfo(0, 21004, 0.9F, -1, -1, 1.0F, 0.0F, 1.1F, 0.625F, 0),
                new TileInfo(0, 28002, 0.9F, -1, -1, 1.0F, 0.0F, 0.8F, 1.0F, 0),
                new TileInfo(0, -1000, 0.9F, -1, -1, 1.0F, 90.0F, 1.0F, 1.0F, 0),
                new TileInfo(0, -1001, 0.9F, -1, -1, 1.0F, 90.0F, 1.0F, 1.0F, 0),
                new TileInfo(0, -1002, 0.9F, -1, -1, 1.0F, 90.0F, 1.0F, 1.0F, 0),
                new TileInfo(0, -1003, 0.9F, -1, -1, 1.0F, 90.0F, 1.0F, 1.0F, 0),
                new TileInfo(0, -1004, 0.9F, -1, -1, 1.0F, 90.0F, 1.0F, 1.0F, 0),
                new TileInfo(0, -1005, 0.9F, -1, -1, 1.0F, 90.0F, 1.0F, 1.0F, 0),
                new TileInfo(0, 5, 0.9F, -1, -1, 1.0F, -90.0F, 0.25F, 0.0F, 0),
                new TileInfo(0, 205, 0.9F, -1, -1, 1.0F, -90.0F, 2.0F, 0.0F, 2)};
        // Thirty-four entries: the first thirty are groups of three with middle values 0, 1 and 2
        // for first values 1, 2, 3, 4, 5, 11, 24, 12, 16 and 17, then a single (25, 2, 1), then a
        // group for 0.
        tileSet.cursors = new CursorState[]{new CursorState(1, 0, 1), new CursorState(1, 1, 1), new CursorState(1, 2, 1),
                new CursorState(2, 0, 1), new CursorState(2, 1, 1), new CursorState(2, 2, 1),
                new CursorState(3, 0, 1), new CursorState(3, 1, 1), new CursorState(3, 2, 1),
                new CursorState(4, 0, 1), new CursorState(4, 1, 1), new CursorState(4, 2, 1),
                new CursorState(5, 0, 1), new CursorState(5, 1, 1), new CursorState(5, 2, 1),
                new CursorState(11, 0, 1), new CursorState(11, 1, 1), new CursorState(11, 2, 1),
                new CursorState(24, 0, 1), new CursorState(24, 1, 1), new CursorState(24, 2, 1),
                new CursorState(12, 0, 1), new CursorState(12, 1, 1), new CursorState(12, 2, 1),
                new CursorState(16, 0, 1), new CursorState(16, 1, 1), new CursorState(16, 2, 1),
                new CursorState(17, 0, 1), new CursorState(17, 1, 1), new CursorState(17, 2, 1),
                new CursorState(25, 2, 1), new CursorState(0, 0, 1), new CursorState(0, 1, 1), new CursorState(0, 2, 1)};
        // The final field is assigned only after both arrays are filled, so the table is complete
        // once construction ends.
        bitmapCallback = tileSet;
        colorBuffer = new MosaicPair(10);
        imageUri = null;
        selectedIndex = 0;
        effectChain = new TileLayout();
        controlPanel = null;
        rootLayout = null;
        bottomBarView = null;
        controlPanel2 = null;
        bottomLayout = null;
        bottomBar = null;
        canvasView = null;
        cursorPoint = new PointF();
        bitmapCache = new ObjectPool(3);
        colorPicker = new TaskRunner(1);
        canvasView2 = null;
        colorPanel = null;
        passIndex = 0;
        // x and y are written explicitly after construction, so the offset starts at the origin
        // whatever CursorState(0) sets.
        CursorState offset = new CursorState(0);
        offset.x = 0;
        offset.y = 0;
        brushOffset = offset;
        busyFlags = 0;
        isEditing = false;
        // Zoom starts at level 0 within the range 0 to 10, with zeroed offsets, pivot and start
        // point and no listener attached.
        ZoomState zoomState = new ZoomState();
        zoomState.level = 0;
        zoomState.minLevel = 0;
        zoomState.maxLevel = 10;
        zoomState.offsetX = 0;
        zoomState.offsetY = 0;
        zoomState.pivotX = 0;
        zoomState.pivotY = 0;
        zoomState.startX = 0;
        zoomState.startY = 0;
        zoomState.listener = null;
        mosaicParams = zoomState;
        normalFilter = null;
        gestureHandler = null;
        brushState = new DrawState();
        currentZoom = 0.0F;
        isDirty = false;
        baseBitmap = null;
        cropBuffer = null;
        cropRect = new ImageBuffer();
        allowedRegion = new ImageBuffer();
        backgroundLut = new ImageBuffer();
        gestureRect = new ImageBuffer();
        gestureDetector = null;
        gestureDetector2 = null;
        // Defaults to true, which makes resizeMosaicView enlarge the brush canvas and sends
        // refreshMosaic down its callback branch instead of the mask-merge branch.
        brushFlag = true;
        brushAngle = 0.0F;
        jitterSize = 0;
        brushShape = 5;
        randomAngle = 0;
        repeatIndex = 0;
        lastTouchPoint = new PointF();
        viewSize = new Point();
        imageSize = new Point();
        brushImageBuf = new ImageBuffer();
        previewBitmap = null;
        brushImage = null;
        hasMoved = false;
        hasPendingGesture = false;
        brushCanRotate = true;
        blockCount = 0;
        // 95 fits in a byte, whose range ends at 127.
        quality = 95;
        jitterAmount = 0.0F;
        maxScale = 2.0F;
        jitterEnabled = false;
        backupBuffer = new ImageBuffer();
        basePath2 = "";
        // -1 means nothing is selected; refreshMosaic tests lastTouchIndex only against 0, so -1
        // takes its delayed path.
        selectedEffect = -1;
        effectStep = 0;
        lastTouchIndex = -1;
        eventBus = new ImageSettings();
        busy = new AtomicBoolean(false);
        cancelled = new AtomicBoolean(false);
        executorHolder = new ExecutorHolder();
        pendingCount = new AtomicInteger(0);
        busy2 = new AtomicBoolean(false);
        doneCallback = new HistoryEntry(this, 1);
        delayMillis = 0L;
        snapshotBuffer = null;
    }

    // Whether the effect of the given type in the layers has any visible strength.
    public static boolean hasContent(int type, ClipState layers) {
        // The source's concrete type must match the kind returned by kindOf, or the casts below
        // throw ClassCastException. Tests written as !(x <= 0) return true for NaN, unlike x > 0.
        TileSource tile = layers.sourceAt(type);
        switch (MosaicUtils.kindOf(type)) {
            case 0:
                return !(((BlurSource) tile).radius <= 0.0f);
            case 1:
                OffsetSource t3 = (OffsetSource) tile;
                return (t3.offsetX != 0.0f || t3.offsetY != 0.0f);
            case 2:
                OffsetSource t5 = (OffsetSource) tile;
                return (t5.offsetX != 0.0f || t5.offsetY != 0.0f);
            case 3:
                return ((RotationSource) tile).angle != 0.0f;
            case 4:
                return ((RotationSource) tile).angle != 0.0f;
            case 5:
                return !(((StrengthSource) tile).strength <= 0.0f);
            case 6:
                return !(((StrengthSource) tile).strength <= 0.0f);
            case 14:
                SizeSource t7 = (SizeSource) tile;
                return !(t7.width <= 0.0f) && !(t7.height <= 0.0f);
            // Kinds 14 and 15 need both sides positive, while kind 16 checks width alone; width 10
            // with height 0 gives false for 14 and 15 but true for 16.
            case 15:
                SizeSource t8 = (SizeSource) tile;
                return !(t8.width <= 0.0f) && !(t8.height <= 0.0f);
            case 16:
                return !(((SizeSource) tile).width <= 0.0f);
            case 17:
                return !(((GrainSource) tile).amount <= 0.0f);
            case 18:
                return !(((NoiseSource) tile).amount <= 0.0f);
            // Any kind not listed, such as 7 to 13 or values above 18, counts as visible.
            default:
                return true;
        }
    }

    // Scale that fits the image inside the screen while keeping its aspect ratio.
    public static float computeFitScale(int imageWidth, int imageHeight, int screenWidth, int screenHeight) {
        // Landscape images are first fitted to screen width and square or portrait ones to screen
        // height. If the other side still overflows, the scale is shrunk by limit / scaled size.
        // Example: image 2000x1500 on a 1000x500 screen gives 0.5, height 750 exceeds 500, so the
        // result is 500 / 750 * 0.5 = 0.333, the same as 500 / 1500.
        if (imageWidth > imageHeight) {
            float scale = (float) screenWidth / imageWidth;
            float scaledHeight = imageHeight * scale;
            float limit = screenHeight;
            if (scaledHeight > limit) {
                return limit / scaledHeight * scale;
            }
            return scale;
        }
        // With float division, a zero image height gives Infinity rather than an exception, and if
        // the width is also zero, scaledWidth is NaN, the comparison fails and Infinity is
        // returned.
        float scale = (float) screenHeight / imageHeight;
        float scaledWidth = imageWidth * scale;
        float limit = screenWidth;
        if (scaledWidth > limit) {
            return limit / scaledWidth * scale;
        }
        return scale;
    }

    // Keeps a copy of layer 1, then either hands over to the refresh callback or merges the pending edit into the layer.
    public static void refreshMosaic(XPAMosaicViewController controller) {
        AtomicBoolean busy = controller.busy;
        busy.set(true);
        AtomicBoolean cancelled = controller.cancelled;
        cancelled.set(false);
        int layerIndex = 1;
        // Captures layer 1 into gestureRect before any branch changes the layer, so gestureRect
        // holds the state from before the refresh.
        controller.mosaicModel.getLayer(layerIndex).buffer.copyTo(controller.gestureRect);
        if (controller.brushFlag) {
            RefreshCallback task = new RefreshCallback(controller, 12);
            // When lastTouchIndex is 0, layer 1 is reset from backupBuffer and the callback
            // completes at once. Any other index hands the callback to runAfterDelay with 0.5F
            // instead.
            if (controller.lastTouchIndex == 0) {
                controller.mosaicModel.getLayer(layerIndex).buffer.copyFrom(controller.backupBuffer);
                task.onComplete(0, null);
            } else {
                controller.runAfterDelay(0.5F, new MosaicPair(17, controller, task, false));
            }
        } else {
            // Builds the merged image in a temporary buffer: applyPendingEdit fills it, the
            // snapshot masks it in place, and the result is copied into layer 1's pixels.
            ImageBuffer overlayBuf = new ImageBuffer();
            controller.applyPendingEdit(overlayBuf);
            ImageBuffer snap = controller.snapshotBuffer;
            // The overlay's width and height are used for the snapshot and the layer as well, so
            // snapshotBuffer must be non-null and hold at least w by h pixels.
            int w = overlayBuf.width;
            int h = overlayBuf.height;
            PixelOps.applyMask(overlayBuf.pixels, snap.pixels, w, h);
            PixelOps.copyPixels(controller.mosaicModel.getLayer(layerIndex).buffer.pixels, overlayBuf.pixels, w, h);
            // The layer is marked invalid before requestRender so the next frame uploads the new
            // pixels instead of the cached ones.
            controller.mosaicModel.invalidateLayer(layerIndex, 2);
            controller.mosaicModel.requestRender();
            // Safe to release here because copyPixels has already written the merged pixels into
            // the layer's own buffer.
            overlayBuf.release();
        }
        cancelled.set(false);
        busy.set(false);
    }

    public final void resizeMosaicView() {
        float layout = mosaicModel.layout.getScale(1);
        // Diameter is twice the radius, divided by 0.8 (25% larger) when brushFlag is set,
        // truncated to int, then scaled by the layout and truncated again. Example: radius 20 with
        // layout scale 1.5 gives 40 / 0.8 = 50, then 75 pixels, or 40 * 1.5 = 60 when brushFlag is
        // false.
        int sX = (int) ((brushFlag ? (int) (brushState.radius * 2f / 0.8f) : (int) (brushState.radius * 2f)) * layout);
        // Width and height are both sX, so the brush canvas is always square.
        ViewUtils.setSize(this.canvasView, sX, sX);
    }
}
