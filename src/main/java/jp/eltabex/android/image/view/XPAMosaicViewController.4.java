/*
 * Holds the state of a mosaic editing screen: it turns a loaded bitmap into working buffers and
 * can cover a drawing layer with generated brush strokes. exportBitmap creates the output
 * directory if needed, scales and reorients the bitmap, and derives source, preview and output
 * buffers. It then builds a preview, stores base copies through updateBases and hands the result
 * to a background RenderTask. zoomAndCommit can shrink layer 1, stamps seeded random strokes over
 * a grid through applyDragPoint and moveTouchPoint, then restores the scale, layer size, brush
 * state and brush bitmap. resetState and handleBackPressed clear or refresh view state, and
 * loadImage starts a LoadTask for a Uri.
 */
package jp.eltabex.android.image.view;

import cursor.CursorState;

import canvas.ControllerListener;
import canvas.CanvasGLView;
import canvas.AppConstants;

import editor.ImageEditor;

import geometry.ImageSettings;
import geometry.PixelPoint;
import geometry.PixelRect;

import mosaic.BottomBarView;
import mosaic.ClipState;
import mosaic.MosaicSettings;
import mosaic.MosaicView;
import mosaic.ResultParams;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;

import com.google.android.renderscript.Toolkit;

import controller.BaseViewController;
import draw.DrawState;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import pair.MosaicPair;
import buffer.ImageBuffer;
import editor.ColorPanel;
import source.MosaicSource;
import numeric.MathUtil;
import listener.LoadListener;
import callback.ResultCallback;
import graphics.BitmapUtil;
import loader.LoadTask;
import util.CanvasUtil;
import render.RenderTask;
import jp.eltabex.android.pixel.NativeMosaic;

/**
 * Most fields are public and read or written by the collaborators that receive this controller,
 * such as LoadTask, LoadListener and RenderTask; the AtomicBoolean flags give visibility across
 * threads and are read between rows of stamping.
 */
public class XPAMosaicViewController extends BaseViewController implements View.OnTouchListener, ControllerListener {
    /**
     * Zoom value passed to buildPreview in exportBitmap; being static, it is shared by every
     * controller instance.
     */
    public static float defaultZoom = 0.5f;
    public CanvasGLView mosaicModel;
    public boolean busy3 = false;
    public int mode = 0;
    /**
     * Supplies the MosaicSource read in exportBitmap and is also passed to buildPreview there.
     */
    public final ClipState imageBuffer = new ClipState();
    public final MosaicPair bitmapCallback;
    public BottomBarView bottomBarView;
    public MosaicView controlPanel2;
    public final PointF cursorPoint;
    public ImageEditor canvasView2;
    public ColorPanel colorPanel;
    public int brushSize;
    /**
     * Its shape value picks the MosaicPair in exportBitmap and the range of stamping passes in
     * zoomAndCommit.
     */
    public final CursorState brushOffset;
    public int brushMode;
    public boolean finishPending;
    /**
     * Resized for each stamping pass in zoomAndCommit and restored from a copy saved on entry once
     * the run ends.
     */
    public final DrawState brushState;
    public float baseScale;
    public boolean isDirty;
    public ImageBuffer baseBitmap;
    public ImageBuffer activeTool;
    /**
     * Receives a copy of the built preview in updateBases.
     */
    public final ImageBuffer cropRect;
    /**
     * Receives the output-size base image in updateBases.
     */
    public final ImageBuffer backgroundLut;
    public final ImageBuffer gestureRect;
    public LoadTask gestureDetector;
    public boolean brushFlag;
    public float rotation;
    public int brushSize2;
    public int blockCount;
    public PointF lastTouchPoint;
    public final Point viewSize;
    /**
     * Must be non-null and non-empty for zoomAndCommit to stamp; it is saved before stamping and
     * restored after.
     */
    public final ImageBuffer brushBitmap;
    public boolean finished;
    public boolean flagY;
    /**
     * Copied into layer 1 when zoomAndCommit has no pending touch or is already cancelled.
     */
    public final ImageBuffer cropBuffer;
    public int selectedIndex;
    /**
     * Zero sends zoomAndCommit down the cropBuffer path; a finished stamping run sets it back to
     * zero.
     */
    public int lastTouchIndex;
    public final ImageSettings eventBus;
    public final AtomicBoolean busy;
    /**
     * If this or busy2 is set during stamping, zoomAndCommit stops after the current row; if it is
     * set on entry, no strokes are drawn.
     */
    public final AtomicBoolean cancelled;
    public final AtomicBoolean busy2;
    /**
     * Released and set to null by resetState.
     */
    public ImageBuffer snapshotBuffer;

    /**
     * A scale f of zero or less means one is picked from settings.maxSize, and i is an orientation
     * code handled by the switch below. Every throwable, including the one raised when the
     * directory cannot be created, is passed to rethrow, and whatever that returns is thrown.
     */
    public final void exportBitmap(float f, int i, Bitmap bitmap) {
        try {
            Bitmap bmp;
            File file = new File(getDirPath());
            // z stays true when the directory already exists; otherwise it holds the mkdirs
            // result, and a SecurityException counts as failure.
            boolean z = true;
            if (!file.exists()) {
                try {
                    boolean mkdirs = file.mkdirs();
                    z = mkdirs;
                } catch (SecurityException e) {
                    e.printStackTrace(System.err);
                    z = false;
                }
            }
            if (z) {
                ImageBuffer imageBuffer = new ImageBuffer();
                ImageBuffer imageBuffer2 = new ImageBuffer();
                ImageBuffer imageBuffer3 = new ImageBuffer();
                float f2 = 1.0f;
                MosaicSettings mosaicSettings = this.settings;
                // Example: a 4000x3000 bitmap with maxSize 2000 gives f = 2000/4000 = 0.5; a
                // bitmap already within maxSize keeps f = 1. The max > 0 test keeps the division
                // away from zero.
                if (f <= 0.0f) {
                    int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
                    int i2 = mosaicSettings.maxSize;
                    if (max > 0 && i2 < max) {
                        f = (float) i2 / max;
                    } else {
                        f = 1.0f;
                    }
                }
                if (bitmap == null) {
                    bmp = null;
                } else {
                    // f2 and f3 are the x and y signs. Entering case 4 directly scales by (f, -f),
                    // a vertical flip; case 2 sets (-1, 1) and falls into case 4, giving (-f, f),
                    // a horizontal flip.
                    float f3 = -1.0f;
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    // mirror and rotate by orientation, scaled by f
                    switch (i) {
                        // The default with f = 1 leaves the identity matrix; with any other f it
                        // falls into case 1 and only scales uniformly.
                        default:
                            if (f == 1.0f) {
                                break;
                            }
                        case 1:
                            matrix.preScale(f2 * f, 1.0f * f);
                            matrix.postRotate(0.0f, 0.0f, 0.0f);
                            break;
                        case 2:
                            f3 = 1.0f;
                            f2 = -1.0f;
                        case 4:
                            matrix.preScale(f2 * f, f3 * f);
                            matrix.postRotate(0.0f, 0.0f, 0.0f);
                            break;
                        // Case 3 turns 180 degrees, 6 turns 90 and 8 turns 270 after scaling; 5
                        // and 7 flip vertically first, then turn 90 or 270. createBitmap sizes the
                        // result to the transformed bounds, so a quarter turn swaps width and
                        // height.
                        case 3:
                            matrix.preScale(1.0f * f, 1.0f * f);
                            matrix.postRotate(180.0f, 0.0f, 0.0f);
                            break;
                        case 5:
                            matrix.preScale(1.0f * f, -1.0f * f);
                            matrix.postRotate(90.0f, 0.0f, 0.0f);
                            break;
                        case 6:
                            matrix.preScale(1.0f * f, 1.0f * f);
                            matrix.postRotate(90.0f, 0.0f, 0.0f);
                            break;
                        case 7:
                            matrix.preScale(1.0f * f, -1.0f * f);
                            matrix.postRotate(270.0f, 0.0f, 0.0f);
                            break;
                        case 8:
                            matrix.preScale(1.0f * f, 1.0f * f);
                            matrix.postRotate(270.0f, 0.0f, 0.0f);
                            break;
                    }
                    Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bmp = createBitmap;
                }
                // createBitmap can hand back the source itself when nothing changes, so the source
                // is recycled only when a new bitmap was made.
                if (bmp != bitmap) {
                    BitmapUtil.recycle(bitmap);
                }
                // previewSize and outputSize are read only after configure and initMosaic have run
                // with the reoriented dimensions.
                mosaicSettings.configure(bmp.getWidth(), bmp.getHeight(), AppConstants.DEFAULT_MODE);
                initMosaic();
                Point point = mosaicSettings.previewSize;
                int i3 = point.x;
                int i4 = point.y;
                Point point2 = mosaicSettings.outputSize;
                int i5 = point2.x;
                int i6 = point2.y;
                MosaicSource mosaicSource = this.imageBuffer.source;
                int width = bmp.getWidth();
                int height = bmp.getHeight();
                // getPixels fills one packed ARGB int per pixel. If the array cannot be allocated,
                // the bitmap is recycled before the OutOfMemoryError propagates.
                int i7 = width * height;
                int[] iArr;
                try {
                    iArr = new int[i7];
                } catch (OutOfMemoryError e) {
                    BitmapUtil.recycle(bmp);
                    throw e;
                }
                bmp.getPixels(iArr, 0, width, 0, 0, width, height);
                // After the pixels are copied out the bitmap is recycled, and the rest works on
                // ImageBuffers allocated with a per-pixel size of 4, matching the width*height*4
                // byteCount used in zoomAndCommit.
                BitmapUtil.recycle(bmp);
                imageBuffer.allocate(width, height, 4);
                NativeMosaic.copyPixels(imageBuffer.data, iArr, width, height);
                // Both scaled copies come from the full-size source: imageBuffer2 at preview size
                // and imageBuffer3 at output size.
                imageBuffer2.prepare(i3, i4, null);
                BitmapUtil.scaleInto(imageBuffer2, imageBuffer);
                imageBuffer3.prepare(i5, i6, null);
                BitmapUtil.scaleInto(imageBuffer3, imageBuffer);
                // hasAlpha is true only when detectAlpha returns exactly 1.
                this.mosaicModel.renderer.hasAlpha = NativeMosaic.detectAlpha(imageBuffer.data, imageBuffer.width, imageBuffer.height) == 1;
                int i8 = this.brushOffset.shape;
                MosaicPair createPair = createPair(i8, this.mode);
                // The preview is built from the output-size copy, with brush shape and mode
                // choosing the MosaicPair.
                ImageBuffer buildPreview = buildPreview(i8, imageBuffer3, this.imageBuffer, createPair, mosaicSettings.strength, defaultZoom, 2.5f);
                // imageBuffer4 takes the output buffer's size with its data filled with 0, and it
                // is fitted together with the preview-size copy.
                ImageBuffer imageBuffer4 = new ImageBuffer();
                imageBuffer4.copyFrom(imageBuffer3);
                NativeMosaic.fill(imageBuffer4.data, 0, imageBuffer4.width, imageBuffer4.height);
                fitToView(imageBuffer2, imageBuffer4);
                // updateBases stores an output-size base and a copy of the built preview;
                // setResultBuffer then receives the output-size image.
                updateBases(imageBuffer3, buildPreview);
                setResultBuffer(imageBuffer3);
                ResultParams resultParams = new ResultParams();
                resultParams.previewBuffer = imageBuffer2;
                resultParams.sourceBuffer = imageBuffer;
                // copyMosaicSource runs with flagY cleared, and flagY is still false when this
                // method returns.
                copyMosaicSource();
                this.flagY = false;
                // The render job reaches the controller only through a WeakReference, so the
                // queued task does not keep it from being garbage collected; each export creates
                // its own single-thread executor.
                MosaicPair mosaicPair = new MosaicPair(18, false);
                WeakReference<XPAMosaicViewController> owner = new WeakReference<>(this);
                mosaicPair.owner = owner;
                mosaicPair.params = resultParams;
                owner.get().getClass();
                Executors.newSingleThreadExecutor().submit(new RenderTask(mosaicPair));
            } else {
                throw new Exception("Error");
            }
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * Ensures the first buffer matches settings.outputSize, fitting it into a fresh buffer of that
     * size when it differs. For example, a 1200x900 input with a 1000x750 outputSize is fitted
     * into a new 1000x750 buffer. The input itself is left unchanged, and the second buffer is
     * copied as it is.
     */
    public final void updateBases(ImageBuffer imageBuffer, ImageBuffer imageBuffer2) {
        ImageBuffer imageBuffer3;
        MosaicSettings mosaicSettings = this.settings;
        if (imageBuffer.width == mosaicSettings.outputSize.x && imageBuffer.height == mosaicSettings.outputSize.y) {
            imageBuffer3 = imageBuffer;
        } else {
            ImageBuffer imageBuffer4 = new ImageBuffer();
            Point point = mosaicSettings.outputSize;
            imageBuffer4.allocate(point.x, point.y, 4);
            CanvasUtil.fitInto(imageBuffer4, imageBuffer);
            imageBuffer3 = imageBuffer4;
        }
        this.backgroundLut.copyFrom(imageBuffer3);
        this.cropRect.copyFrom(imageBuffer2);
    }

    /**
     * Returns false, leaving the back press unhandled, in mode 3 or when brushMode is 0. Otherwise
     * it marks layer 1 dirty, refreshes and consumes the press.
     */
    @Override
    public final boolean handleBackPressed() {
        if (this.mode == 3 || this.brushMode == 0) {
            return false;
        }
        this.mosaicModel.markDirty(1, 2);
        this.mosaicModel.refresh();
        return true;
    }

    /**
     * Returns the controller to an idle state: brush size 0, capture mode 0, both panel actions
     * off, cursor centred, no selection and no snapshot. Any Exception is printed and swallowed,
     * so a failure partway skips the steps after it.
     */
    public final void resetState() {
        try {
            PointF cursorPoint = this.cursorPoint;
            this.brushSize = 0;
            this.finishPending = false;
            setCaptureMode(0);
            this.controlPanel2.setPrimaryEnabled(false);
            this.controlPanel2.setSecondaryEnabled(false);
            this.finished = true;
            this.flagY = true;
            // The cursor goes to half the view's width and height, e.g. (540, 960) for a 1080x1920
            // view.
            cursorPoint.x = CanvasUtil.viewWidth(this.mosaicModel) * 0.5f;
            cursorPoint.y = CanvasUtil.viewHeight(this.mosaicModel) * 0.5f;
            this.selectedIndex = -1;
            this.eventBus.clear();
            this.canvasView2.reset();
            this.colorPanel.getClass();
            // The field is set to null after release so a second call does not release the same
            // buffer again.
            ImageBuffer imageBuffer = this.snapshotBuffer;
            if (imageBuffer != null) {
                imageBuffer.release();
                this.snapshotBuffer = null;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Shows a message from a string resource, then stores a new LoadTask for the Uri in
     * gestureDetector, enables it and attaches a LoadListener built with this controller and 0.
     */
    public final void loadImage(Uri uri) {
        showMessage(getString(2131689805));
        this.gestureDetector = new LoadTask(this, uri);
        this.gestureDetector.enabled = true;
        this.gestureDetector.setListener(new LoadListener(this, 0));
    }

    /**
     * Returns 0 or -1 and passes the same code to resultCallback.setResult with a null payload.
     * With f below 1, stamping runs on layer 1 shrunk by f, and the layer is scaled back
     * afterwards; with f of 1 or more it runs on the layer as it is.
     */
    public final int zoomAndCommit(float f, ResultCallback resultCallback) {
        // With no pending touch, or with cancelled already set, no strokes are drawn: layer 1's
        // buffer is assigned from cropBuffer and 0 is returned.
        if (this.lastTouchIndex != 0) {
            AtomicBoolean cancelled = this.cancelled;
            if (!cancelled.get()) {
                ImageBuffer brushBitmap = this.brushBitmap;
                // An absent or empty brush bitmap yields -1 and leaves the layer untouched.
                if (brushBitmap != null && brushBitmap.getSize() > 0) {
                    MosaicSettings mosaicSettings = this.settings;
                    // f2 keeps the original scale, and the two new objects keep copies of the
                    // brush bitmap and state; all three are restored after stamping because each
                    // pass resizes brushState.
                    float f2 = mosaicSettings.scale;
                    ImageBuffer imageBuffer = new ImageBuffer();
                    DrawState drawState = new DrawState();
                    imageBuffer.assign(brushBitmap);
                    DrawState brushState = this.brushState;
                    drawState.assign(brushState);
                    // i and i2 record the layer's original size for the final resize, while f3 and
                    // f4 become the working size.
                    ImageBuffer k = this.mosaicModel.getLayer(1).buffer;
                    int i = k.width;
                    int i2 = k.height;
                    float f3 = i;
                    float f4 = i2;
                    if (f < 1.0f) {
                        // stamp on a downscaled copy of the layer
                        this.finished = true;
                        this.flagY = false;
                        copyMosaicSource();
                        this.flagY = true;
                        this.finished = false;
                        f3 *= f;
                        f4 *= f;
                        // Example: a 1000x800 layer with f = 0.5 gives 500x400 and max = 500/1000
                        // = 0.5, so the resize target is 500x400.
                        float max = MathUtil.divide((int) Math.max(f3, f4), Math.max(k.width, k.height));
                        ImageBuffer imageBuffer2 = new ImageBuffer();
                        // Toolkit.resize works on 4-byte pixels. If it throws, the error is
                        // printed and imageBuffer2 stays empty, so the layer is not replaced.
                        if (max != 1.0f) {
                            int i3 = (int) (k.width * max);
                            int i4 = (int) (k.height * max);
                            byte[] bArr = null;
                            try {
                                bArr = Toolkit.INSTANCE.resize(k.data, 4, k.width, k.height, i3, i4);
                            } catch (LinkageError | OutOfMemoryError | Exception e) {
                                e.printStackTrace(System.err);
                            }
                            if (bArr != null) {
                                imageBuffer2.width = i3;
                                imageBuffer2.height = i4;
                                imageBuffer2.byteCount = i3 * i4 * 4;
                                imageBuffer2.data = bArr;
                            }
                        } else {
                            imageBuffer2.copyFrom(k);
                        }
                        if (imageBuffer2.getSize() > 0) {
                            // The shrunk layer is set with the scale divided by f, and
                            // settings.scale is then multiplied by f for the stamping.
                            this.mosaicModel.renderer.setLayer(MathUtil.divide(mosaicSettings.scale, f), 1, imageBuffer2);
                            this.mosaicModel.markDirty(1, 1);
                            this.mosaicModel.refresh();
                        }
                        mosaicSettings.scale *= f;
                        k = imageBuffer2;
                    }
                    int i5 = PixelRect.defaultSize;
                    // max2 is the larger working dimension, and the rectangle spans the working
                    // width and height from its left and top.
                    int max2 = (int) Math.max(f3, f4);
                    PixelRect pixelRect = new PixelRect();
                    pixelRect.right = pixelRect.left + f3;
                    pixelRect.bottom = pixelRect.top + f4;
                    int i6 = this.brushOffset.shape;
                    // Shapes 0, 1 and 3 shrink the mid-size brush by 0.75 and start at pass 3. The
                    // inclusive pass range is 3 to 4 for those shapes with f below 1, pass 4 alone
                    // for other shapes with f below 1, and pass 5 alone when f is 1 or more.
                    boolean z = i6 == 0 || i6 == 1 || i6 == 3;
                    float f7 = z ? 0.75f : 1.0f;
                    int i7 = z ? 3 : 4;
                    int i8;
                    if (f < 1.0f) {
                        i8 = 4;
                    } else {
                        i7 = 5;
                        i8 = 5;
                    }
                    float f8 = brushState.scale;
                    float sizeRatio = MathUtil.divide(brushState.size, f8);
                    // Dividing by f8 and multiplying back cancel, so array[1] is max2/10 times
                    // size/scale times f7. With max2 1000, size equal to scale and f7 0.75 that is
                    // 75, and array2, which uses only array[1], runs 600, 450, 300, 225, 150, 75.
                    float array[] = {MathUtil.divide(MathUtil.divide(max2, 3.0f), f8) * f8 * 1.0f * sizeRatio, MathUtil.divide(MathUtil.divide(max2, 10.0f), f8) * f8 * 1.0f * sizeRatio * f7, MathUtil.divide(MathUtil.divide(max2, 15.0f), f8) * f8 * 1.0f * sizeRatio, MathUtil.divide(MathUtil.divide(max2, 3.0f), f8) * f8 * 1.0f * sizeRatio, MathUtil.divide(MathUtil.divide(max2, 10.0f), f8) * f8 * 1.0f * sizeRatio * f7, MathUtil.divide(MathUtil.divide(max2, 15.0f), f8) * f8 * 1.0f * sizeRatio};
                    // brush sizes per pass, from coarse to fine
                    float array2[] = {array[1] * 8.0f, array[1] * 6.0f, array[1] * 4.0f, array[1] * 3.0f, array[1] * 2.0f, array[1] * 1.0f};
                    // grid step as a fraction of the brush size
                    float array3[] = {0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 1.0f};
                    for (int i9 = i7; i9 < i8; i9++) {
                        float f9 = array2[i9];
                        pixelRect.height();
                        float f10 = array3[i9];
                    }
                    // The fixed seed makes the jitter and stroke directions repeat exactly for the
                    // same layer size and brush settings.
                    Random random = new Random();
                    random.setSeed(1000L);
                    int i10 = i7;
                    // Each pass sets the brush size and anchors a drag point one brush size above
                    // and left of the rectangle, with x pushed further left by a random 0 to
                    // size-1. It then walks a grid over the rectangle plus a margin of one step on
                    // each side.
                    while (i10 <= i8) {
                        float f11 = array2[i10];
                        int i11 = (int) f11;
                        if (i11 <= 0) {
                            break;
                        }
                        brushState.setSize(i11);
                        float f12 = pixelRect.left - f11;
                        float f13 = pixelRect.top - f11;
                        // nextInt needs a positive bound. A brush size that truncates to 0 ends
                        // all passes before this point.
                        float nextInt = f12 - random.nextInt(i11);
                        PixelPoint pixelPoint = new PixelPoint();
                        pixelPoint.x = nextInt;
                        pixelPoint.y = f13;
                        applyDragPoint(pixelPoint, 2);
                        // The grid step is the pass fraction times the brush size, truncated. Pass
                        // 3 at size 225 gives step 112 and half step 56; pass 5 at size 75 gives
                        // step 75 and half step 37.
                        int i12 = (int) (array3[i10] * f11);
                        float f14 = i12;
                        int i13 = (int) (f14 * 0.5f);
                        int i14 = (int) (f14 * 1.0f);
                        if (i12 <= 0) {
                            break;
                        }
                        float width = pixelRect.width() + f14 + f14;
                        float height = pixelRect.height() + f14 + f14;
                        PointF pointF = pixelPoint;
                        while (true) {
                            if (pointF.y < height) {
                                pointF.x = nextInt;
                                while (pointF.x < width) {
                                    // A column past the rectangle's width snaps to the grid's
                                    // right edge and becomes the last cell of its row, since the
                                    // next step puts x at or beyond width.
                                    if (pixelRect.width() < pointF.x) {
                                        pointF.x = width;
                                    }
                                    float[] fArr2 = {-1.0f, 0.0f, 1.0f};
                                    float f15 = i13;
                                    // offsets and direction indexes of the two stroke points
                                    float f16;
                                    float f17;
                                    float f18;
                                    float f19;
                                    int i16;
                                    int i17;
                                    int i18;
                                    // The first point always lands at (x - step - half, y), and
                                    // the case picks the second. With step 75 and half 37 the
                                    // first point is (x-112, y); case 0 gives (x, y-112), case 3
                                    // gives (x+112, y+112) and case 4 gives (x+75, y).
                                    switch (random.nextInt(6)) {
                                        case 0:
                                            f16 = -f15;
                                            f17 = 0.0f;
                                            f18 = 0.0f;
                                            f19 = -f15;
                                            i16 = 1;
                                            i17 = 1;
                                            i18 = 0;
                                            break;
                                        case 1:
                                            f16 = -f15;
                                            f17 = 0.0f;
                                            f18 = f15;
                                            f19 = -f15;
                                            i16 = 1;
                                            i17 = 2;
                                            i18 = 0;
                                            break;
                                        case 2:
                                            f16 = -f15;
                                            f17 = 0.0f;
                                            f18 = 0.0f;
                                            f19 = f15;
                                            i16 = 1;
                                            i17 = 1;
                                            i18 = 2;
                                            break;
                                        case 3:
                                            f16 = -f15;
                                            f17 = 0.0f;
                                            f18 = f15;
                                            f19 = f15;
                                            i16 = 1;
                                            i17 = 2;
                                            i18 = 2;
                                            break;
                                        case 4:
                                            f16 = -f15;
                                            f17 = 0.0f;
                                            f18 = 0.0f;
                                            f19 = 0.0f;
                                            i16 = 1;
                                            i17 = 2;
                                            i18 = 1;
                                            break;
                                        case 5:
                                            f16 = -f15;
                                            f17 = 0.0f;
                                            f18 = f15;
                                            f19 = 0.0f;
                                            i16 = 1;
                                            i17 = 2;
                                            i18 = 1;
                                            break;
                                        default:
                                            f16 = f15;
                                            f17 = f15;
                                            f18 = f15;
                                            f19 = f15;
                                            i16 = 0;
                                            i17 = 0;
                                            i18 = 0;
                                            break;
                                    }
                                    float f20 = i14;
                                    PixelPoint pixelPoint2 = new PixelPoint(pointF.x, pointF.y);
                                    pixelPoint2.x = fArr2[0] * f20 + f16 + pixelPoint2.x;
                                    pixelPoint2.y = fArr2[i16] * f20 + f17 + pixelPoint2.y;
                                    moveTouchPoint(pixelPoint2);
                                    PixelPoint pixelPoint3 = new PixelPoint(pointF.x, pointF.y);
                                    pixelPoint3.x = fArr2[i17] * f20 + f18 + pixelPoint3.x;
                                    pixelPoint3.y = fArr2[i18] * f20 + f19 + pixelPoint3.y;
                                    moveTouchPoint(pixelPoint3);
                                    // Each cell moves on using a fresh point object, so the x
                                    // advance never writes into a point already passed to
                                    // moveTouchPoint or applyDragPoint.
                                    pointF = new PixelPoint(pointF.x, pointF.y);
                                    pointF.x += f14;
                                }
                                // A render is requested once per row, not per stroke. busy2 and
                                // cancelled are read only at this point, so a stop request takes
                                // effect at the end of a row.
                                this.mosaicModel.markDirty(1, 2);
                                this.mosaicModel.requestRender();
                                pointF.y += f14;
                                if (!this.busy2.get() && !cancelled.get()) {
                                    continue;
                                }
                            }
                            break;
                        }
                        // A stop request also skips the remaining passes, but the restore steps
                        // below still run.
                        if (this.busy2.get() || cancelled.get()) {
                            break;
                        }
                        i10++;
                    }
                    // The saved scale comes back and the stamped layer is resized to the original
                    // i by i2, e.g. 500x400 back to 1000x800. If the resize throws, imageBuffer3
                    // stays empty and layer 1 is left at its reduced size.
                    if (f < 1.0f) {
                        mosaicSettings.scale = f2;
                        ImageBuffer imageBuffer3 = new ImageBuffer();
                        int i15 = k.width;
                        if (i15 == i && k.height == i2) {
                            imageBuffer3.copyFrom(k);
                        } else {
                            byte[] array4;
                            try {
                                array4 = Toolkit.INSTANCE.resize(k.data, 4, i15, k.height, i, i2);
                            } catch (LinkageError | OutOfMemoryError | Exception e2) {
                                e2.printStackTrace(System.err);
                                array4 = null;
                            }
                            if (array4 != null) {
                                imageBuffer3.width = i;
                                imageBuffer3.height = i2;
                                imageBuffer3.byteCount = i2 * i * 4;
                                imageBuffer3.data = array4;
                            }
                        }
                        if (imageBuffer3.getSize() > 0) {
                            this.mosaicModel.renderer.setLayer(mosaicSettings.scale, 1, imageBuffer3);
                            this.mosaicModel.markDirty(1, 1);
                            this.mosaicModel.refresh();
                        }
                    }
                    // The brush state and bitmap go back to the copies saved on entry, and the
                    // temporary bitmap copy is released.
                    this.mosaicModel.modified = true;
                    brushState.assign(drawState);
                    brushBitmap.assign(imageBuffer);
                    imageBuffer.release();
                    this.finished = true;
                    this.flagY = false;
                    // As in the shrink step, copyMosaicSource runs with finished true and flagY
                    // false, and afterwards they are left as flagY true and finished false.
                    copyMosaicSource();
                    this.flagY = true;
                    this.finished = false;
                    // With lastTouchIndex cleared, the next call takes the cropBuffer path unless
                    // lastTouchIndex is set again first.
                    this.lastTouchIndex = 0;
                    resultCallback.setResult(0, null);
                    return 0;
                }
                resultCallback.setResult(-1, null);
                return -1;
            }
        }
        this.mosaicModel.getLayer(1).buffer.assign(this.cropBuffer);
        resultCallback.setResult(0, null);
        return 0;
    }
}
