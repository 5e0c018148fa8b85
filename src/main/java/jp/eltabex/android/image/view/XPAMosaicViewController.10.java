/*
 * Runs a brush-based mosaic editing screen, from choosing a brush to stamping it on the canvas and
 * saving. loadBrush turns a brush index into style fields (alpha, jitter, base angle, status,
 * center skipping), loads that brush's bitmap and clears the resized cache. drawStroke reads those
 * fields and stamps a resized, rotated copy of the brush, tinted with colors sampled from
 * imageBuffer, into canvas layer 1. copyMosaicSource fills imageBuffer from layer 0, so it must
 * run before stamping for the sampled colors to match the base. updateToolbarState mirrors the
 * drawQueue undo/redo counts in the header panel. requestSave and trySave start saving only when
 * no touches or loads are pending.
 */
package jp.eltabex.android.image.view;

import state.CursorState;

import canvas.ControllerListener;
import canvas.CanvasGLView;

import mosaic.MosaicView;
import mosaic.ClipState;
import mosaic.MosaicSettings;
import mosaic.MosaicUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.renderscript.Toolkit;

import actions.RetryTask;
import assets.AssetLoader;
import base.BaseEditorActivity;
import history.DrawState;
import history.TileQueue;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import buffer.ImageBuffer;
import jp.eltabex.android.imaging.BrushRenderer;
import jp.eltabex.android.imaging.PixelOps;
import layout.ViewUtils;
import palette.PaletteView;
import selection.SelectionRegion;
import tasks.ControllerTask;
import util.Utils;
import zoom.ZoomState;
import holder.MosaicBitmapHolder;

public class XPAMosaicViewController extends BaseEditorActivity implements View.OnTouchListener, ControllerListener {
    public CanvasGLView baseImage;
    /**
     * requestSave starts a save only while this and loadingCount are both zero.
     */
    public int touchCount = 0;
    public boolean touchEnabled = true;
    public int loadingCount = 0;
    /**
     * Its undoCount and redoCount decide whether the header's undo and redo buttons are enabled.
     */
    public final TileQueue drawQueue = new TileQueue();
    /**
     * updateToolbarState cancels this timer and sets it to null once either undo or redo becomes
     * unavailable.
     */
    public Timer repeatTimer = null;
    /**
     * trySave sets this to 4 before calling performAction.
     */
    public int mode = 0;
    /**
     * If a save fails while this is 4, trySave resets it to 0.
     */
    public int activeMode = 0;
    public final ClipState clipState = new ClipState();
    public final ClipState previousClipState = new ClipState();
    public FrameLayout controlLayout;
    public MosaicView headerPanel;
    public PaletteView bottomPanel;
    public MosaicBitmapHolder brushView;
    /**
     * When 0, trySave selects the current brush in the palette; any other value clears the
     * selection with -1.
     */
    public int paletteMode;
    public final CursorState cursorState;
    public final ZoomState zoomState;
    public SelectionRegion selectionRegion;
    public final DrawState mosaicBrush;
    public float pinchScale;
    public boolean limitsEnabled;
    /**
     * trySave clears this when performAction throws.
     */
    public ImageBuffer workingBuffer;
    public ImageBuffer backupBuffer;
    public final ImageBuffer previewBuffer;
    public final ImageBuffer maskBuffer;
    /**
     * True when MosaicUtils.brushCategory returns 20 for the loaded index.
     */
    public boolean isMosaicBrush;
    /**
     * Direction of motion in radians from lastTouchPoint to the current point; the base rotation
     * for each stamp.
     */
    public float strokeAngle;
    /**
     * Becomes 3 for brush indexes 4, 6 and 7, and 2 for every other index.
     */
    public int brushLevel;
    /**
     * Stamp edge length in pixels, ceil(2 × brush radius), and never below 1.
     */
    public int stampSize;
    /**
     * Picks which gathered candidate stamp drawStroke draws.
     */
    public int stampIndex;
    public PointF lastTouchPoint;
    /**
     * With endPoint, this holds the running min/max bounding box of the stroke's touch points.
     */
    public final Point startPoint;
    public final Point endPoint;
    /**
     * drawStroke stamps only when this buffer holds data (byteCount above zero).
     */
    public final ImageBuffer brushImage;
    public Bitmap brushBitmap;
    /**
     * Cached copy of brushBitmap resized to stampSize; rebuilt whenever its width differs from
     * stampSize.
     */
    public Bitmap drawBitmap;
    public boolean strokeActive;
    public boolean hasChanges;
    /**
     * When true, drawStroke skips the zero offset on both axes, leaving the four diagonal
     * candidates instead of a 3×3 grid of nine.
     */
    public boolean skipCenter;
    /**
     * Nonzero values (set by styles 20–24) turn off texture stamping in drawStroke.
     */
    public int statusNumber;
    /**
     * Written into the alpha byte of each stamp color. Every style the first switch in loadBrush
     * can produce replaces the initial 95 with -1, which is 0xFF unsigned.
     */
    public byte alphaValue;
    public float inputAngle;
    /**
     * Multiplies the random ±45° rotation added to each stamp; 0 removes the jitter.
     */
    public float jitterScale;
    /**
     * While true, the random rotation jitter is left out.
     */
    public boolean isEditing;
    /**
     * Copy of layer 0 from which stamp colors are sampled.
     */
    public final ImageBuffer imageBuffer;

    /**
     * Two switches set the style: the first maps the index to brushLevel and a style code, and the
     * second maps the style to alpha, jitter, base angle and status. The brush file number is
     * 1-based: index 0 loads "brush/brush_01.png".
     */
    public final void loadBrush(int brushIndex) {
        boolean mosaicStroke = false;
        int brushType = MosaicUtils.brushCategory(brushIndex);
        // The initial 20 survives only for index 8, because case 8 sets brushLevel alone.
        int style = 20;
        isMosaicBrush = brushType == 20;
        stampIndex = 0;
        int fileNumber = brushIndex + 1;
        brushLevel = 3;
        switch (brushIndex) {
            case 1:
                brushLevel = 2;
                style = 12;
                break;
            case 2:
                brushLevel = 2;
                style = 14;
                break;
            // Case 3 has no break, so it takes brushLevel 2 and then style 10 from case 4; index 4
            // itself keeps brushLevel 3.
            case 3:
                brushLevel = 2;
            case 4:
                style = 10;
                break;
            case 5:
                brushLevel = 2;
                style = 14;
                break;
            case 6:
                style = 14;
                break;
            case 7:
                style = 13;
                break;
            case 8:
                brushLevel = 2;
                break;
            case 9:
                brushLevel = 2;
                style = 24;
                break;
            case 10:
                brushLevel = 2;
                style = 23;
                break;
            case 11:
                brushLevel = 2;
                style = 21;
                break;
            case 12:
                brushLevel = 2;
                style = 22;
                break;
            // Covers index 0 and any index outside 1–12, negatives included.
            default:
                brushLevel = 2;
                style = 11;
                break;
        }
        // Defaults that each style case below may override before drawStroke reads them.
        skipCenter = true;
        statusNumber = 0;
        inputAngle = 0.0F;
        alphaValue = 95;
        jitterScale = 2.0F;
        switch (style) {
            case 10:
                alphaValue = -1;
                jitterScale = 0.0F;
                break;
            case 11:
                alphaValue = -1;
                jitterScale = 0.0F;
                break;
            case 12:
                alphaValue = -1;
                jitterScale = 1.0F;
                break;
            case 13:
                skipCenter = false;
                alphaValue = -1;
                jitterScale = 0.3F;
                // Style 13 adds a base rotation of π/2 to every stamp and keeps the center
                // candidates.
                inputAngle = 1.5707964F;
                break;
            case 14:
                alphaValue = -1;
                jitterScale = 0.25F;
                break;
            default:
                // Styles 20–24 set a nonzero statusNumber, so drawStroke samples no colors and
                // stamps nothing for those brushes.
                switch (style) {
                    case 20:
                        statusNumber = 4;
                        alphaValue = -1;
                        jitterScale = 0.0F;
                        break;
                    case 21:
                        statusNumber = 2;
                        alphaValue = -1;
                        jitterScale = 0.0F;
                        break;
                    case 22:
                        statusNumber = 8;
                        alphaValue = -1;
                        jitterScale = 0.0F;
                        break;
                    case 23:
                        statusNumber = 1;
                        alphaValue = -1;
                        jitterScale = 0.0F;
                        break;
                    case 24:
                        statusNumber = 1;
                        alphaValue = -1;
                        jitterScale = 0.0F;
                        break;
                    default:
                        break;
                }
                break;
        }
        // Locale.US keeps the digits ASCII, and %02d pads them: index 8 gives "brush/brush_09.png"
        // and index 12 gives "brush/brush_13.png".
        Bitmap bitmap = AssetLoader.loadBitmap(this, String.format(Locale.US, "brush/brush_%02d.png", fileNumber));
        brushImage.setBitmap(bitmap);
        brushBitmap = bitmap;
        // Clearing the resized cache makes the next stamp rescale the newly loaded brush.
        drawBitmap = null;
        CanvasGLView view = baseImage;
        // The canvas strokeMode depends on cursorState.brushId, not on the brushIndex argument,
        // and is true only for ids 9–12.
        switch (cursorState.brushId) {
            case 9:
            case 10:
            case 11:
            case 12:
                mosaicStroke = true;
                break;
            default:
                break;
        }
        view.strokeMode = mosaicStroke;
    }

    public final void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
        // Posting the ControllerTask to controlLayout's queue applies the change on the UI thread
        // after this call returns.
        controlLayout.post(new ControllerTask(this, touchEnabled, 2));
    }

    /**
     * Called for each touch point. It always grows the bounding box and stores the point as
     * lastTouchPoint, but stamps only while baseImage.pendingStamp is set and then clears that
     * flag, so each flag yields at most one stamp.
     */
    public final void drawStroke(PointF point) {
        // Grow the bounding box of the stroke
        Point startPoint = this.startPoint;
        startPoint.x = Math.min(startPoint.x, (int) point.x);
        startPoint.y = Math.min(startPoint.y, (int) point.y);
        Point endPoint = this.endPoint;
        endPoint.x = Math.max(endPoint.x, (int) point.x);
        endPoint.y = Math.max(endPoint.y, (int) point.y);
        if (baseImage.pendingStamp) {
            // For example, a radius of 7.3 gives ceil(14.6) = 15.
            this.stampSize = Math.max((int) Math.ceil(this.mosaicBrush.radius * 2.0), 1);
            float y = point.y;
            PointF lastTouchPoint = this.lastTouchPoint;
            // Needs a non-null lastTouchPoint from an earlier call; moving from (0,0) to (10,10)
            // gives π/4.
            this.strokeAngle = (float) Math.atan2(y - lastTouchPoint.y, point.x - lastTouchPoint.x);
            if (statusNumber == 0 && brushImage.byteCount() > 0) {
                Bitmap drawBitmap = this.drawBitmap;
                // The stamp is square, so comparing the width alone is enough to detect a size
                // change.
                if (drawBitmap == null || drawBitmap.getWidth() != this.stampSize) {
                    Utils.recycleBitmap(this.drawBitmap);
                    Bitmap brushBitmap = this.brushBitmap;
                    int stampSize = this.stampSize;
                    Bitmap bitmap = null;
                    if (stampSize > 0 && stampSize > 0) {
                        try {
                            // If the resize throws, drawBitmap stays null and this point draws
                            // nothing.
                            bitmap = Toolkit.INSTANCE.resize(brushBitmap, stampSize, stampSize);
                        } catch (LinkageError | OutOfMemoryError | Exception e) {
                            e.printStackTrace(System.err);
                        }
                    }
                    this.drawBitmap = bitmap;
                }
                Bitmap scaledBrush = this.drawBitmap;
                if (scaledBrush != null) {
                    MosaicSettings settings = this.bottomButton;
                    // Scale from view coordinates to image pixels
                    float scale = android.support.v4.media.session.b_2.C(settings.fitScale, settings.zoomScale);
                    // signX follows the sign of cos and signY is the opposite of sin's sign, so
                    // the candidate grid is mirrored to suit the stroke direction.
                    float cos = (float) Math.cos(this.strokeAngle);
                    float sin = (float) Math.sin(this.strokeAngle);
                    int stampSize = this.stampSize;
                    float signY = -1.0F;
                    float signX;
                    if (cos < 0.0F) {
                        signX = -1.0F;
                    } else {
                        signX = 1.0F;
                    }
                    if (sin < 0.0F) {
                        signY = 1.0F;
                    }
                    // Room for a full 3×3 grid of candidates, used when skipCenter is false.
                    byte[][] colors = new byte[9][];
                    PointF[] points = new PointF[9];
                    float[] angles = new float[9];
                    Random random = new Random();
                    int count = 0;
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx != 0 || !skipCenter) {
                            PointF stampPoint = new PointF();
                            float x = point.x;
                            // Candidates sit 10% of the stamp size apart, e.g. 2 units for a
                            // stampSize of 20.
                            float offset = stampSize * 0.1F;
                            stampPoint.x = dx * offset * signX + x + 0.0F;
                            float angle = inputAngle;
                            if (!isEditing) {
                                // nextInt(3) − 1 gives -1, 0 or 1, times π/4 times jitterScale;
                                // with a jitterScale of 0.25 the offset is 0 or ±0.196 rad. Each
                                // dx column draws one value and shares it across its dy rows.
                                angle += (random.nextInt(3) - 1) * 0.7853982F * jitterScale;
                            }
                            for (int dy = -1; dy <= 1; dy++) {
                                if (dy != 0 || !skipCenter) {
                                    float stampY = stampPoint.y = dy * offset * signY + point.y + 0.0F;
                                    int pixelX = (int) (stampPoint.x * scale);
                                    int pixelY = (int) (stampY * scale);
                                    // Sample the source color under the stamp, clamped to the image
                                    byte[] color = new byte[4];
                                    ImageBuffer source = imageBuffer;
                                    // Clamps the sample to [0, width−1] × [0, height−1]; with
                                    // width 100, pixelX 130 becomes 99.
                                    if (pixelX < 0) {
                                        pixelX = 0;
                                    } else {
                                        int width = source.width;
                                        if (width <= pixelX) {
                                            width--;
                                            pixelX = width;
                                        }
                                    }
                                    if (pixelY < 0) {
                                        pixelY = 0;
                                    } else {
                                        int height = source.height;
                                        if (height <= pixelY) {
                                            pixelY = height - 1;
                                        }
                                    }
                                    int rowOffset = pixelX * 4;
                                    // Pixels are 4 bytes each, row-major: x=2, y=1, width 100
                                    // gives 408.
                                    int index = pixelY * source.width * 4 + rowOffset;
                                    // Copies the three color bytes and forces alpha to 0xFF; if
                                    // the bounds test fails, all four bytes are zero.
                                    if (index + 4 < source.byteCount()) {
                                        Utils.copyBytes(source.data, index, color, 0, 3);
                                        color[3] = -1;
                                    } else {
                                        Arrays.fill(color, (byte) 0);
                                    }
                                    colors[count] = color;
                                    angles[count] = angle;
                                    points[count] = stampPoint;
                                    count++;
                                }
                            }
                            // The candidate at stampIndex moves to slot 0 and count returns to 1,
                            // so the next column appends after it. stampIndex is raised to at
                            // least 1 here, so the check below sets the field back to 0.
                            int stampIndex = this.stampIndex;
                            if (stampIndex < count) {
                                byte[] chosenColor = colors[stampIndex];
                                PointF chosenPoint = points[stampIndex];
                                float chosenAngle = angles[stampIndex];
                                colors[0] = chosenColor;
                                points[0] = chosenPoint;
                                angles[0] = chosenAngle;
                                stampIndex++;
                                this.stampIndex = stampIndex;
                                if (1 <= stampIndex) {
                                    this.stampIndex = 0;
                                }
                                count = 1;
                            } else {
                                this.stampIndex = 0;
                            }
                        }
                    }
                    // The drawn rotation is the stroke direction plus that candidate's jitter and
                    // base angle.
                    int stampIndex = this.stampIndex;
                    byte[] color = colors[stampIndex];
                    float angleOffset = angles[stampIndex];
                    PointF stampPoint = points[stampIndex];
                    float angle = this.strokeAngle + angleOffset;
                    ImageBuffer rotated = new ImageBuffer();
                    Matrix matrix = new Matrix();
                    matrix.postRotate((float) Math.toDegrees(angle));
                    // A filtered, rotated copy of the resized brush; for angles off the axes the
                    // rotated bitmap is larger than stampSize.
                    rotated.setBitmap(Bitmap.createBitmap(scaledBrush, 0, 0, scaledBrush.getWidth(), scaledBrush.getHeight(), matrix, true));
                    // Alpha comes from the brush style rather than from the sample.
                    color[3] = alphaValue;
                    // Stamps into layer 1's pixels at the point scaled to image coordinates, then
                    // requests a redraw.
                    ImageBuffer target = baseImage.getLayer(1).buffer;
                    BrushRenderer.stamp((int) (stampPoint.x * scale), (int) (stampPoint.y * scale), target.data, target.width, target.height, color, rotated.data, rotated.width, rotated.height);
                    invalidateCanvas();
                }
            }
            // Points after this only extend the bounding box until the canvas sets the flag again.
            baseImage.pendingStamp = false;
        }
        this.lastTouchPoint = point;
    }

    /**
     * Updating undo and redo separately means either count reaching zero cancels the repeat timer.
     */
    public final void updateToolbarState() {
        TileQueue drawQueue = this.drawQueue;
        if (drawQueue.undoCount > 0) {
            headerPanel.setUndoEnabled(true);
        } else {
            headerPanel.setUndoEnabled(false);
            Timer repeatTimer = this.repeatTimer;
            if (repeatTimer != null) {
                repeatTimer.cancel();
                this.repeatTimer = null;
            }
        }
        if (drawQueue.redoCount > 0) {
            headerPanel.setRedoEnabled(true);
        } else {
            headerPanel.setRedoEnabled(false);
            Timer repeatTimer = this.repeatTimer;
            if (repeatTimer != null) {
                repeatTimer.cancel();
                this.repeatTimer = null;
            }
        }
    }

    /**
     * Copies layer 0 into imageBuffer, the color source for drawStroke, and then builds layer 1's
     * data from that copy with PixelOps.prepareLayer.
     */
    public final void copyMosaicSource() {
        ImageBuffer source = baseImage.getLayer(0).buffer;
        ImageBuffer buffer = imageBuffer;
        buffer.copyFrom(source);
        ImageBuffer target = baseImage.getLayer(1).buffer;
        PixelOps.prepareLayer(buffer.data, target.data, buffer.width, buffer.height);
        int brushId = cursorState.brushId;
    }

    public final void layoutPicker(boolean animate) {
        int panelHeight = layoutPanels();
        // With the translation reset to 0, the offset read in the animate branch is just
        // getPanelOffset.
        bottomPanel.setTranslationY(0.0F);
        ViewUtils.setHeight(bottomPanel, panelHeight);
        PaletteView panel = bottomPanel;
        ViewUtils.setOffset(panel, getPanelOffset(panel));
        if (animate) {
            float offset = getPanelOffset(bottomPanel);
            float target = bottomPanel.getTranslationY() + offset;
            bottomPanel.setTranslationY(0.0F);
            ViewUtils.setOffset(bottomPanel, (int) target);
        }
    }

    public final void requestSave(boolean share) {
        // Share requests start action 1002 and plain saves start action 1003, after the busy state
        // is shown.
        if (touchCount == 0 && loadingCount == 0) {
            setBusy(true, null, SaveOption.DEFAULT);
            if (share) {
                shareRequested = true;
                startAction(1002);
            } else {
                shareRequested = false;
                startAction(1003);
            }
        } else {
            // Busy: show a notice and retry shortly
            showMessage(getString(2131689805));
            // While touches or loads are pending, shows a notice and schedules a RetryTask after
            // 100 ms instead of saving.
            Utils.runDelayed(100L, new RetryTask(this, 1));
        }
    }

    public final boolean trySave(boolean limits) {
        // Input stays off during performAction; on an exception, the catch clears workingBuffer,
        // resets activeMode from 4, turns touch back on and returns false.
        setTouchEnabled(false);
        try {
            mode = 4;
            performAction();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            workingBuffer = null;
            if (activeMode == 4) {
                activeMode = 0;
            }
            setTouchEnabled(true);
            return false;
        }
        PaletteView panel = this.bottomPanel;
        CursorState cursorState = this.cursorState;
        int position = panel.positionOf(cursorState.brushId);
        bottomPanel.select(position, false);
        layoutPicker(false);
        int selected;
        // Any paletteMode other than 0 selects and scrolls to -1, leaving no brush highlighted.
        if (paletteMode == 0) {
            selected = bottomPanel.positionOf(cursorState.brushId);
        } else {
            selected = -1;
        }
        bottomPanel.select(selected, false);
        bottomPanel.scrollTo(selected);
        // Each branch stores limits and refreshes the views; only a true value lays out the picker
        // a second time.
        if (limits) {
            this.limitsEnabled = limits;
            layoutPicker(false);
            refreshViews();
            return true;
        }
        if (this.limitsEnabled) {
            this.limitsEnabled = limits;
            refreshViews();
            return true;
        }
        this.limitsEnabled = limits;
        refreshViews();
        return true;
    }
}
