/*
 * Runs the mosaic editing screen on a GL canvas view. Touch moves either feed brush strokes or
 * drive pan and zoom tracking. applyMosaic restores layer 1 from the gestureRect snapshot and then
 * either draws generated strokes over each selected rectangle or blends a rendered mosaic through
 * a circular mask. Edits are recorded in gestureState: enqueueCommand pushes and processQueue
 * pops, both under the one-permit drawLock, and processQueue restores layer buffers according to
 * the popped entry type. stopEditing tears down the editor views, clears the snapshot and drops
 * the handler that scheduleUpdate needs.
 */
package jp.eltabex.android.image.view;

import cursor.CursorState;

import canvas.CanvasGLView;
import canvas.ControllerListener;
import canvas.Layer;

import buffer.ImageBuffer;
import buffer.TileInfo;

import editor.ImageEditor;

import geometry.CanvasHolder;
import geometry.ImageSettings;
import geometry.SelectionRect;
import geometry.TouchPoint;

import mosaic.BottomBarView;
import mosaic.MosaicParams;
import mosaic.MosaicUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import base.BaseController;
import base.RenderCallback;

import edit.BrushSettings;
import edit.EditHistory;
import edit.ProgressTask;
import gesture.DragGestureDetector;
import gesture.ZoomGestureDetector;
import graphics.BitmapUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import jp.eltabex.android.core.NativeImage;
import preview.MosaicPair;
import task.ControllerRunnable;
import task.ControllerTimerTask;
import task.MosaicLoader;
import ui.ViewUtils;
import util.MathUtils;
import widget.MosaicBitmapHolder;
import worker.LoaderRunnable;
import zoom.ZoomState;

public class XPAMosaicViewController extends BaseController implements View.OnTouchListener, ControllerListener {
    /**
     * Static, so a change here affects every controller; applyPendingEdit passes it to
     * renderMosaic as the zoom argument.
     */
    public static float defaultZoom = 0.5f;
    public Handler handler;
    public CanvasGLView mosaicModel;
    public Runnable hideRunnable;
    public boolean busy3 = false;
    public String imagePath = null;
    public String outputPath = null;
    public ProgressTask activeSession = null;
    public int busyCount = 0;
    public boolean autoFit = true;
    /**
     * Single-permit semaphores: drawLock guards history push and pop; decodeLock is taken before
     * appending in enqueueUpdate.
     */
    public final Semaphore renderLock = new Semaphore(1);
    public final Semaphore decodeLock = new Semaphore(1);
    public final Semaphore drawLock = new Semaphore(1);
    /**
     * processQueue ORs in 3 when it restores both layers and 2 when it restores only layer 1.
     */
    public int dirtyFlags = 0;
    /**
     * Edit history whose pop, count and entryType drive processQueue; commands are pushed by
     * enqueueCommand and appended by enqueueUpdate.
     */
    public final EditHistory gestureState = new EditHistory();
    public Timer pollTimer = null;
    public int mode = 0;
    public int frameCount2 = 0;
    /**
     * Mosaic parameters that renderMosaic reads and that a type-1 history entry overwrites on
     * restore.
     */
    public final MosaicParams imageBuffer = new MosaicParams();
    public final MosaicPair bitmapCallback;
    public FrameLayout rootLayout;
    public BottomBarView bottomBarView;
    public FrameLayout bottomLayout;
    public MosaicBitmapHolder canvasView;
    public ImageEditor canvasView2;
    public int brushSize;
    public final CursorState brushOffset;
    public int brushMode;
    public boolean finishPending;
    public final BrushSettings brushState;
    public float baseScale;
    public ImageBuffer activeTool;
    /**
     * Output of renderMosaic in applyPendingEdit; callers read the rendered mosaic by copying it
     * out of here.
     */
    public final ImageBuffer cropRect;
    public final ImageBuffer allowedRegion;
    /**
     * Snapshot copied back into layer 1 at the start of applyMosaic and resetEditor, and cleared
     * by stopEditing.
     */
    public final ImageBuffer gestureRect;
    public ZoomGestureDetector gestureDetector;
    public DragGestureDetector gestureDetector2;
    public boolean brushFlag;
    public float rotation;
    public int blockSize;
    public int brushSize2;
    public PointF lastTouchPoint;
    public Bitmap previewBitmap;
    public boolean finished;
    public boolean flagY;
    public boolean isEditing;
    /**
     * Toggles between 0 and 1 on each generated-stroke pass of applyMosaic.
     */
    public int passIndex;
    /**
     * A non-zero value means the cached mosaic in cropRect must be re-rendered before it is used.
     */
    public int lastTouchIndex;
    public final ImageSettings eventBus;
    /**
     * busy is set and cancelled is cleared for the whole of applyMosaic; setting cancelled stops
     * it after the current rectangle.
     */
    public final AtomicBoolean busy;
    public final AtomicBoolean cancelled;
    public final AtomicInteger pendingCount;
    public final AtomicBoolean busy2;
    /**
     * Debounce delay for hideRunnable; it grows in scheduleUpdate and is reset by stopEditing.
     */
    public long delayMillis;

    /**
     * In brush mode the point is counted and handed to addBrushPoint. Otherwise the move from
     * view.lastPoint to this point goes to the zoom tracker, and the listener is told when the
     * content changes.
     */
    public final void moveTouchPoint(TouchPoint point) {
        if (this.brushFlag) {
            this.blockSize++;
            this.flagY = true;
            this.mosaicModel.pendingRedraw = true;
            addBrushPoint(point);
            this.lastTouchPoint = point;
            return;
        }
        this.flagY = true;
        CanvasGLView view = this.mosaicModel;
        float coord0 = point.x;
        float coord1 = point.y;

        PointF current = new PointF();
        current.x = coord0;
        current.y = coord1;

        // A tracking step needs tracking enabled, a zoom state and a target; if any is missing,
        // only lastPoint is updated.
        if (view.trackingEnabled) {
            ZoomState state = view.zoomState;
            if (state != null) {
                if (state.target != null) {
                    PointF prev = view.lastPoint;
                    // The arguments are interleaved as old x, new x, old y, new y, and every
                    // coordinate is truncated to int.
                    int triggered = state.move((int) prev.x, (int) coord0, (int) prev.y, (int) coord1);
                    if (triggered > 0) {
                        RenderCallback renderer = view.callback;
                        // The callback is told when one is set; otherwise the view notifies
                        // itself.
                        if (renderer != null) {
                            ((ControllerListener) renderer).onContentChanged();
                        } else {
                            view.onContentChanged();
                        }
                    }
                }
            }
        }

        // Updated even when tracking is skipped, so the next move is measured from this point
        // rather than from an older one.
        view.lastPoint = current;
    }

    /**
     * Swaps the overlay stroke and fill colour between the sentinel value -65536 and a highlight
     * value, and invalidates only when the colour actually changes. The style must be a TileInfo,
     * or the cast throws.
     */
    public final void setHighlight(boolean z) {
        int color;
        if (z) {
            MosaicBitmapHolder view = this.canvasView;
            TileInfo holder = (TileInfo) view.overlay.style;
            // The highlight applies only while the overlay still holds the sentinel, so repeated
            // calls with true do nothing. The highlight value depends on whether brushSize is 1.
            if (holder.strokeColor == -65536) {
                if (this.brushSize != 1) {
                    color = -12583105;
                } else {
                    color = -193;
                }
                holder.strokeColor = color;
                holder.fillColor = color;
                view.invalidate();
                return;
            }
            return;
        }
        MosaicBitmapHolder view2 = this.canvasView;
        TileInfo holder2 = (TileInfo) view2.overlay.style;
        if (holder2.strokeColor != -65536) {
            holder2.strokeColor = -65536;
            holder2.fillColor = -65536;
            view2.invalidate();
        }
    }

    /**
     * Re-renders the mosaic of layer 1 into cropRect when a render is pending, then copies
     * cropRect into buffer when one is given. With null it only brings the cache up to date.
     */
    public final void applyPendingEdit(ImageBuffer buffer) {
        if (this.lastTouchIndex != 0) {
            // The flag is cleared before rendering, so back-to-back calls render only once.
            this.lastTouchIndex = 0;
            CursorState state = this.brushOffset;
            int value = state.type;
            ImageBuffer src = this.mosaicModel.getLayer(1).buffer;
            MosaicPair pair = getMosaicPair(state.type, this.mode);
            float scaleLimit = MosaicConfig.blockScale;
            float scale = defaultZoom;
            renderMosaic(value, src, this.cropRect, this.imageBuffer, pair, scaleLimit, scale, 2.5f);
        }
        if (buffer != null) {
            buffer.copyFrom(this.cropRect);
        }
    }

    /**
     * Takes the draw permit before pushing. The finally block always hands the permit back through
     * releaseProcessLock, even after an interrupt, so processQueue's availablePermits check can
     * pass again.
     */
    public final void enqueueCommand(byte[] bArr) {
        try {
            this.drawLock.acquire();
            this.gestureState.push(bArr);
        } catch (InterruptedException e) {
            e.printStackTrace(System.err);
        } finally {
            releaseProcessLock();
        }
    }

    /**
     * Applies an automatic mosaic to every selected rectangle. i chooses the density or style, and
     * brushFlag chooses between generated brush strokes and scatter or mask modes.
     */
    public final void applyMosaic(int i) {
        AtomicBoolean atomicBoolean = this.busy;
        atomicBoolean.set(true);
        AtomicBoolean atomicBoolean2 = this.cancelled;
        atomicBoolean2.set(false);
        // Starts from the pre-edit snapshot, so repeated calls replace earlier results instead of
        // stacking on top of them.
        this.mosaicModel.getLayer(1).buffer.copyFrom(this.gestureRect);
        BrushSettings state2 = this.brushState;
        if (this.brushFlag) {
            // Saved copy of the brush settings; the loop below overwrites sizes for each
            // rectangle, and the copy is restored at the end.
            BrushSettings state = new BrushSettings();
            state.copyFrom(state2);
            float rowFactor;
            // i=1 gives 0.75, i=2 gives 0.5 and any other value gives 1.0. Pattern types 0 and 1
            // multiply this again by 0.75, so i=1 with type 0 gives 0.5625.
            if (i != 1) {
                if (i != 2) {
                    rowFactor = 1.0f;
                } else {
                    rowFactor = 0.5f;
                }
            } else {
                rowFactor = 0.75f;
            }
            float maxSize = state2.maxSize;
            float sizeScale = MathUtils.scaleBy(state2.sizeRatio, maxSize);
            CursorState cursorState = this.brushOffset;
            float widthFactor;
            if (cursorState.type != 0 && cursorState.type != 1) {
                if (cursorState.type != 3) {
                    widthFactor = 1.0f;
                } else {
                    widthFactor = 0.75f;
                }
            } else {
                rowFactor *= 0.75f;
                widthFactor = 0.75f;
            }
            int i2 = this.passIndex + 1;
            this.passIndex = i2;
            if (1 < i2) {
                this.passIndex = 0;
            }
            // isEditing ends up true exactly when drawMode is not 2 and the pattern type is not 1.
            int drawMode = this.canvasView2.getDrawMode();
            this.isEditing = false;
            if (drawMode != 1) {
                if (drawMode != 2) {
                    this.isEditing = true;
                    if (cursorState.type == 1) {
                        this.isEditing = false;
                    }
                }
            } else {
                this.isEditing = true;
                if (cursorState.type == 1) {
                    this.isEditing = false;
                }
            }
            int patternType = cursorState.type;
            float heightRatio = 0.35f;
            // Pattern types 0, 1 and 4 keep 0.35; types 2, 5, 6 and 7 use 0.333; type 3 uses 0.4;
            // any other type uses 1.0.
            switch (patternType) {
                case 0:
                case 1:
                case 4:
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                    heightRatio = 0.333f;
                    break;
                case 3:
                    heightRatio = 0.4f;
                    break;
                default:
                    heightRatio = 1.0f;
                    break;
            }
            float[] widthRatios = {0.8f};
            float[] heightRatios = {heightRatio};
            float widthRatio = widthRatios[0];
            float rowRatio = heightRatios[0];
            int layerWidth = this.mosaicModel.getLayer(1).buffer.width;
            ImageSettings selectedRects = getSelectedRects();
            Random random = new Random();
            // A fixed seed makes the jitter pattern identical on every call.
            random.setSeed(1000L);
            int i5 = 0;
            while (i5 < selectedRects.size()) {
                RectF rect = SelectionRect.expand((SelectionRect) selectedRects.get(i5), 1.25f);
                // The stroke width follows the expanded rectangle width. For example, a width of
                // 300 with widthFactor 1 and sizeScale 0 gives 99.9, so the maximum size is 109,
                // the minimum is 89 and the size is 99.
                float strokeWidth = (sizeScale + 1.0f) * (rect.width() * 0.333f * widthFactor);
                state2.maxSize = (int) (strokeWidth + 10.0f);
                state2.minSize = (int) (strokeWidth - 10.0f);
                state2.setSize((int) strokeWidth);
                this.mosaicModel.pendingRedraw = true;
                float diameter = strokeWidth * 2.0f;
                float rowHeight = diameter * rowRatio;
                float colWidth = diameter * widthRatio;
                float halfCol = colWidth * 0.5f;
                // X is inset by half a column. Y runs from a quarter row below the top to three
                // quarters of a row above the bottom, and the two swaps below keep start no
                // greater than end when the rectangle is small.
                float startX = rect.left + halfCol;
                float endX = rect.right;
                float endY = rowHeight * 0.25f + rect.top;
                float lowerY = rect.bottom - rowHeight * 0.75f;
                if (endX < startX) {
                    float swap = endX;
                    endX = startX;
                    startX = swap;
                }
                float startY;
                if (lowerY < endY) {
                    startY = lowerY;
                } else {
                    startY = endY;
                    endY = lowerY;
                }
                float rowStep = rowHeight * 0.5f * rowFactor;
                float spanX = endX - startX;
                float spanY = endY - startY;
                // Columns are a quarter of a column width apart. For example, spanX 200 with
                // colWidth 160 gives ceil(200/40) = 5. Rows are rounded up to an even count.
                int columns = (int) Math.ceil(MathUtils.safeDivide(spanX, colWidth * 0.25f));
                int rows = (int) Math.ceil(MathUtils.safeDivide(spanY, rowStep));
                if (rows % 2 != 0) {
                    rows++;
                }
                // A rectangle too narrow for two columns gets a centred span of 20% of its width
                // with exactly 2 columns.
                if (columns < 2) {
                    startX = rect.centerX() - rect.width() * 0.1f;
                    float centerX = rect.centerX();
                    endX = rect.width() * 0.1f + centerX;
                    spanX = endX - startX;
                    columns = 2;
                }
                // A rectangle too short for two rows spans its full height, because startY becomes
                // top and spanY becomes height, and it gets 3 rows.
                if (rows < 2) {
                    startY = rect.centerY() - rect.height() * 0.5f;
                    float centerY = rect.centerY();
                    spanY = rect.height() * 0.5f + centerY - startY;
                    rows = 3;
                }
                // Steps are truncated to whole pixels and floored at 1, so points always advance.
                float stepX = (int) MathUtils.safeDivide(spanX, columns);
                float stepY = (int) MathUtils.safeDivide(spanY, rows);
                float max = Math.max(1.0f, stepX);
                float max2 = Math.max(1.0f, stepY);
                // Draw modes 1 and 2 add two extra rows, because their vertical offsets shift the
                // rows.
                if (drawMode == 1 || drawMode == 2) {
                    rows += 2;
                }
                TouchPoint touchPoint = new TouchPoint();
                touchPoint.x = startX;
                touchPoint.y = startY;
                int row = 0;
                for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                    float offsetY;
                    int shifted;
                    float advanceY;
                    // Draw mode 1 slants each row by a fixed 0.0375 × diameter per column. Mode 2
                    // pushes each row down by a random amount and takes that amount off the row
                    // advance. Other modes keep rows flat.
                    if (drawMode != 1) {
                        if (drawMode != 2) {
                            offsetY = 0.0f;
                            shifted = 0;
                            advanceY = max2;
                        } else {
                            offsetY = MathUtils.scaleBy((row % 2 == 0 ? random.nextInt(10) * 0.01f + 0.0f
                                    : random.nextInt(10) * 0.01f + 0.25f) * diameter, columns);
                            touchPoint.y += offsetY;
                            advanceY = max2 - offsetY;
                            shifted = 0;
                        }
                    } else {
                        offsetY = 0.075f * diameter * 0.5f;
                        advanceY = max2;
                        shifted = 1;
                    }
                    float direction;
                    // Even rows run left to right from startX and odd rows run right to left from
                    // endX minus half a column, so the stroke snakes through the rectangle.
                    if (row % 2 == 0) {
                        touchPoint.x = startX;
                        direction = 1.0f;
                    } else {
                        touchPoint.x = endX - halfCol;
                        direction = -1.0f;
                    }
                    int column;
                    if (shifted != 1) {
                        column = random.nextInt(6);
                    } else {
                        column = random.nextInt(6);
                    }
                    // The random start index lies between -3 and 2. This lengthens or shortens the
                    // row by up to three steps and sets where the slant begins.
                    column -= 3;
                    // Only the first point of each row goes through applyDragPoint with mode 2;
                    // the remaining points go through moveTouchPoint.
                    applyDragPoint(touchPoint, 2);
                    TouchPoint next = new TouchPoint(touchPoint.x, touchPoint.y);
                    touchPoint.y -= column * offsetY * direction;
                    float x = next.x;
                    float stepDir = max * direction;
                    next.x = x + stepDir;
                    column++;
                    // Walk the rest of the row, alternating direction on every other row
                    while (true) {
                        touchPoint = next;
                        if (column >= columns) {
                            break;
                        }
                        next = new TouchPoint(touchPoint.x, touchPoint.y);
                        // next is copied before the shift, so each point sits column × offsetY
                        // from the row base instead of accumulating offsets.
                        touchPoint.y -= column * offsetY * direction;
                        moveTouchPoint(touchPoint);
                        next.x += stepDir;
                        column++;
                    }
                    row++;
                    touchPoint.y += advanceY;
                }
                // Cancellation is checked only between rectangles. The final update below still
                // runs after a break.
                if (atomicBoolean2.get()) {
                    break;
                }
                this.mosaicModel.updateLayer(1, 2);
                this.mosaicModel.requestRender();
                i5++;
            }
            this.mosaicModel.updateLayer(1, 2);
            this.mosaicModel.requestRender();
            this.mosaicModel.pendingRedraw = true;
            state2.copyFrom(state);
            this.isEditing = false;
        } else {
            ImageBuffer imageBuffer = null;
            if (i != 2) {
                BrushSettings state3 = new BrushSettings();
                state3.copyFrom(state2);
                int count;
                float radiusRatio;
                float sizeFactor;
                int dragMode;
                // i=1 gives 30 points with size factor 1.25; i=3 gives 10 points with radius ratio
                // 0.25, size factor 2.0 and drag mode 3; any other value gives 25 points with size
                // factor 2.0. Each count is doubled below.
                if (i != 1) {
                    if (i != 2) {
                        if (i != 3) {
                            count = 25;
                            radiusRatio = 0.125f;
                            dragMode = 2;
                            sizeFactor = 2.0f;
                        } else {
                            radiusRatio = 0.25f;
                            sizeFactor = 2.0f;
                            dragMode = 3;
                            count = 10;
                        }
                    } else {
                        count = 15;
                        sizeFactor = 1.5f;
                        radiusRatio = 0.125f;
                        dragMode = 2;
                    }
                } else {
                    count = 30;
                    radiusRatio = 0.125f;
                    dragMode = 2;
                    sizeFactor = 1.25f;
                }
                int pointCount = count * 2;
                float widthScale = MathUtils.scaleBy(sizeFactor, 1.5f);
                ImageBuffer imageBuffer2 = this.mosaicModel.getLayer(1).buffer;
                // Brings the cached mosaic up to date before strokes are added.
                applyPendingEdit(null);
                int layerWidth = imageBuffer2.width;
                ImageSettings selectedRects2 = getSelectedRects();
                Random random2 = new Random();
                for (int i12 = 0; i12 < selectedRects2.size(); i12++) {
                    RectF rect2 = SelectionRect.expand(new SelectionRect((SelectionRect) selectedRects2.get(i12)), 1.35f);
                    // width sets the brush size. width2 is the scatter radius; for example, a
                    // width of 200 with ratio 0.125 gives 25.
                    float width = rect2.width() * widthScale;
                    float width2 = rect2.width() * radiusRatio;
                    state2.maxSize = (int) (width + 10.0f);
                    state2.minSize = (int) (width - 10.0f);
                    state2.setSize((int) width);
                    this.mosaicModel.pendingRedraw = true;
                    TouchPoint center = new TouchPoint();
                    center.x = rect2.centerX();
                    center.y = rect2.centerY();
                    applyDragPoint(center, dragMode);
                    float[] offsets = {-1.0f, 0.0f, 1.0f};
                    // The seed is reset for each rectangle, so every rectangle gets the same
                    // relative scatter.
                    random2.setSeed(100L);
                    float sign = -1.0f;
                    // Scatter strokes around the centre, alternating left and right
                    for (int i13 = 0; i13 < pointCount; i13++) {
                        TouchPoint scattered = new TouchPoint();
                        int nextInt = random2.nextInt(3);
                        float centerX = scattered.x = rect2.centerX();
                        // Each offset is width2 × 0.50 to 0.99, and the sign alternates between
                        // left and right. With width2 = 25, x lands between 12.5 and 24.75 from
                        // the centre, and y moves up, down or not at all.
                        scattered.x = sign * width2 * (random2.nextInt(50) + 50) * 0.01f + centerX;
                        float centerY = scattered.y = rect2.centerY();
                        scattered.y = offsets[nextInt] * width2 * (random2.nextInt(50) + 50) * 0.01f + centerY;
                        moveTouchPoint(scattered);
                        sign *= -1.0f;
                    }
                    if (atomicBoolean2.get()) {
                        break;
                    }
                    this.mosaicModel.updateLayer(1, 2);
                    this.mosaicModel.requestRender();
                }
                this.mosaicModel.updateLayer(1, 2);
                this.mosaicModel.requestRender();
                this.mosaicModel.pendingRedraw = true;
                state2.copyFrom(state3);
            } else {
                ArrayList selectedRects3 = getSelectedRects();
                ImageBuffer imageBuffer3 = new ImageBuffer();
                ImageBuffer imageBuffer4 = this.mosaicModel.getLayer(1).buffer;
                int i15 = imageBuffer4.width;
                int i16 = imageBuffer4.height;
                ImageBuffer imageBuffer5 = this.mosaicModel.getLayer(1).buffer;
                // The mask matches the size of layer 1, and each circle's diameter equals the
                // unexpanded width of its rectangle.
                Bitmap maskBitmap = BitmapUtils.createBitmap(imageBuffer5.width, imageBuffer5.height, Bitmap.Config.ARGB_8888);
                CanvasHolder canvasObj = new CanvasHolder();
                canvasObj.bitmap = maskBitmap;
                Canvas canvas = canvasObj.canvas;
                canvas.setBitmap(maskBitmap);
                Paint paint = canvasObj.paint;
                paint.setColor(-1);
                SelectionRect canvasRect = new SelectionRect();
                canvasRect.setSize(imageBuffer5.width, imageBuffer5.height);
                paint.setColor(-16777216);
                canvas.drawRect(canvasRect, paint);
                paint.setColor(-1);
                // White circles over a black background mark the selected areas
                int size = selectedRects3.size();
                int i2 = 0;
                while (i2 < size) {
                    Object o = selectedRects3.get(i2);
                    i2++;
                    RectF rectF = (SelectionRect) o;
                    canvas.drawCircle(rectF.centerX(), rectF.centerY(), rectF.width() * 0.5f, paint);
                }
                if (maskBitmap != null) {
                    imageBuffer = new ImageBuffer(0);
                    imageBuffer.clear();
                    imageBuffer.loadBitmap(maskBitmap);
                    // imageBuffer3 receives the rendered mosaic. The native mask blend then limits
                    // it to the circles, and the result is copied into layer 1 using the layer
                    // size read earlier.
                    applyPendingEdit(imageBuffer3);
                    NativeImage.applyMask(imageBuffer3.handle, imageBuffer.handle, imageBuffer3.width, imageBuffer3.height);
                    NativeImage.copyPixels(imageBuffer4.handle, imageBuffer3.handle, i15, i16);
                    this.mosaicModel.updateLayer(1, 2);
                    this.mosaicModel.onContentChanged();
                }
                // The bitmap and temporary buffers are released whether or not the mask step ran.
                BitmapUtils.recycle(maskBitmap);
                if (imageBuffer != null) {
                    imageBuffer.clear();
                }
                imageBuffer3.clear();
            }
        }
        // Flags are reset on every path, including after cancellation.
        atomicBoolean.set(false);
        atomicBoolean2.set(false);
        this.isEditing = false;
    }

    /**
     * Appends to the history under decodeLock. Listeners and the toolbar are refreshed in finally,
     * even when the wait is interrupted.
     */
    public final void enqueueUpdate(byte[] bArr) {
        try {
            this.decodeLock.acquire();
            this.gestureState.append(bArr);
        } catch (InterruptedException e) {
            e.printStackTrace(System.err);
        } finally {
            onHistoryChanged();
            updateToolbarState();
        }
    }

    /**
     * The snapshot must be copied back before stopEditing, because stopEditing clears gestureRect.
     */
    public final void resetEditor() {
        this.mosaicModel.getLayer(1).buffer.copyFrom(this.gestureRect);
        runReset();
        this.mosaicModel.updateLayer(1, 1);
        this.mosaicModel.refresh();
        stopEditing();
    }

    /**
     * Pops one history entry and restores layer data by its type. It returns at once instead of
     * blocking when drawLock is taken, so a repeating caller simply skips that tick.
     */
    public final void processQueue() {
        EditHistory queue = this.gestureState;
        Semaphore semaphore = this.drawLock;
        if (semaphore.availablePermits() <= 0) {
            return;
        }
        setTouchEnabled(false);
        try {
            semaphore.acquire();
            byte[] data = queue.pop();
            // A null pop restores nothing, but the toolbar is still updated and the empty-history
            // check still runs.
            if (data != null) {
                // Restore the layers from the recorded entry according to its type
                switch (queue.entryType) {
                    // Type 1 restores both layers together with the brush type and the mosaic
                    // parameters, then resets the zoom to 1.
                    case 1: {
                        this.dirtyFlags |= 3;
                        Layer layer = this.mosaicModel.getLayer(0);
                        Layer layer2 = this.mosaicModel.getLayer(1);
                        ImageBuffer buffer0 = layer.buffer;
                        ImageBuffer buffer1 = layer2.buffer;
                        MosaicUtils.restoreState(data, this.brushOffset, this.imageBuffer, buffer0, buffer1);
                        this.mosaicModel.setZoom(1.0f, 0, 0);
                        this.mosaicModel.updateLayer(0, 2);
                        this.mosaicModel.updateLayer(1, 2);
                        this.mosaicModel.requestRender();
                        break;
                    }
                    case 2:
                        this.dirtyFlags |= 2;
                        MosaicUtils.restoreLayer(data, this.mosaicModel.getLayer(1).buffer);
                        this.mosaicModel.updateLayer(1, 2);
                        this.mosaicModel.requestRender();
                        break;
                    // Types 3 and 4 write back a stored rectangle region; types 6 and 7 do the
                    // same for a packed region.
                    case 3:
                    case 4: {
                        this.dirtyFlags |= 2;
                        ImageBuffer region = new ImageBuffer();
                        Rect rect = new Rect();
                        MosaicUtils.readRegion(data, region, rect);
                        MosaicUtils.writeRegion(this.mosaicModel.getLayer(1).buffer, region, rect);
                        this.mosaicModel.updateLayer(1, 2);
                        this.mosaicModel.requestRender();
                        break;
                    }
                    case 5:
                        this.dirtyFlags |= 2;
                        MosaicUtils.restorePackedLayer(data, this.mosaicModel.getLayer(1).buffer);
                        this.mosaicModel.updateLayer(1, 2);
                        this.mosaicModel.requestRender();
                        break;
                    case 6:
                    case 7: {
                        this.dirtyFlags |= 2;
                        ImageBuffer region = new ImageBuffer();
                        Rect rect = new Rect();
                        MosaicUtils.readPackedRegion(data, region, rect);
                        MosaicUtils.writePackedRegion(this.mosaicModel.getLayer(1).buffer, region, rect);
                        this.mosaicModel.updateLayer(1, 2);
                        this.mosaicModel.requestRender();
                        break;
                    }
                    default:
                        break;
                }
            }
            updateToolbarState();
            // Once the history is empty, brushSize 1 only marks finishPending; any other size
            // calls onHistoryEmpty.
            if (queue.count <= 0) {
                if (this.brushSize != 1) {
                    onHistoryEmpty();
                } else {
                    this.finishPending = true;
                }
            }
        } catch (InterruptedException e2) {
            e2.printStackTrace(System.err);
        } finally {
            releaseProcessLock();
        }
        // Touch is enabled again after the lock is handed back, including after an interrupt.
        this.finished = true;
        setTouchEnabled(true);
    }

    /**
     * After this call handler and hideRunnable are null, so scheduleUpdate must not run until they
     * are set again.
     */
    public final void stopEditing() {
        ViewUtils.removeFromParent(this.canvasView2);
        ViewUtils.removeView(this.rootLayout, this.bottomBarView);
        ViewUtils.removeView(this.rootLayout, this.bottomLayout);
        layoutPicker(false);
        CanvasGLView mCanvasGLView3 = this.mosaicModel;
        mCanvasGLView3.panEnabled = true;
        mCanvasGLView3.drawEnabled = false;
        this.mode = 4;
        this.gestureRect.clear();
        Handler handler2 = this.handler;
        if (handler2 != null) {
            handler2.removeCallbacks(this.hideRunnable);
            // The delay is reset only when a handler existed to cancel the pending runnable.
            this.delayMillis = 0;
        }
        this.handler = null;
        this.hideRunnable = null;
        this.pendingCount.set(0);
        this.busy2.set(false);
        setTouchEnabled(true);
    }

    /**
     * Releases only when no permit is free, so calling it twice never raises the permit count
     * above one.
     */
    public final void releaseProcessLock() {
        if (this.drawLock.availablePermits() == 0) {
            this.drawLock.release();
        }
    }

    /**
     * Debounces hideRunnable and caps pendingCount at 1. With z true the delay grows by 200 before
     * posting and is clamped to 500 only afterwards, so successive posts wait 200, 400, 600 and
     * then 700 ms. With z false the runnable is posted at once and the delay is left as it is.
     */
    public final void scheduleUpdate(boolean z) {
        this.pendingCount.incrementAndGet();
        this.handler.removeCallbacks(this.hideRunnable);
        if (1 < this.pendingCount.get()) {
            this.pendingCount.decrementAndGet();
        }
        if (z) {
            this.delayMillis += 200;
            this.handler.postDelayed(this.hideRunnable, this.delayMillis);
            this.delayMillis = Math.min(this.delayMillis, 500);
            return;
        }
        this.handler.postDelayed(this.hideRunnable, 0);
    }

    /**
     * z2 takes precedence and stops polling. z starts a task that runs every 100 ms from now. With
     * both false, one queue step runs, the timer is stopped and the undo button is refreshed if
     * history remains.
     */
    public final void updateTimer(boolean z, boolean z2) {
        if (z2) {
            Timer timer = this.pollTimer;
            if (timer != null) {
                timer.cancel();
                this.pollTimer = null;
            }
            updateUndoButton();
            return;
        }
        if (z) {
            Timer timer2 = new Timer();
            this.pollTimer = timer2;
            timer2.schedule(new ControllerTimerTask(this, 0), 0, 100);
            return;
        }
        processQueue();
        Timer timer3 = this.pollTimer;
        if (timer3 != null) {
            timer3.cancel();
            this.pollTimer = null;
        }
        if (this.gestureState.count > 0) {
            updateUndoButton();
        }
    }

    /**
     * Gives each rectangle in eventBus as a new SelectionRect. When b_2.u(i, 0, size − 1) is true,
     * the enabled flag at that index decides; otherwise the rectangle is always included.
     */
    public final ImageSettings getSelectedRects() {
        ImageSettings settings = new ImageSettings();
        for (int i = 0; i < this.eventBus.size(); i++) {
            ArrayList arrayList = this.canvasView2.enabledFlags;
            if (android.support.v4.media.session.b_2.u(i, 0, arrayList.size() - 1) ? ((Boolean) arrayList.get(i)).booleanValue() : true) {
                settings.add(new SelectionRect((SelectionRect) this.eventBus.get(i)));
            }
        }
        return settings;
    }

    /**
     * While busyCount is non-zero, the load is retried every 100 ms on the main looper. If posting
     * fails, it runs directly on the main thread or the progress indicator is hidden.
     */
    public final void loadImage() {
        updateProgress(false, getString(2131689799), ProgressStyle.DEFAULT);
        if (this.busyCount != 0) {
            if (!new Handler(Looper.getMainLooper()).postDelayed(new ControllerRunnable(this, 3), 100)) {
                if (MathUtils.isMainThread()) {
                    loadImage();
                    return;
                }
                updateProgress(true, null, ProgressStyle.DEFAULT);
            }
            return;
        }
        setTouchEnabled(false);
        beginLoading();
        MosaicLoader loader = new MosaicLoader();
        // The loader holds only a weak reference, so a running load does not keep the controller
        // alive.
        loader.controllerRef = new WeakReference<>(this);
        Executors.newSingleThreadExecutor().submit(new LoaderRunnable(loader, (byte) 0));
    }
}
