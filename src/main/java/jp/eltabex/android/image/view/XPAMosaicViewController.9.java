/*
 * Drives a mosaic-editing screen: it sizes every effect's parameters and the brush from the
 * current image settings, switches between two capture modes that swap the renderer's selection
 * region, and lays out slider panels for the active effect. Menu actions step the history or
 * timer, clear layer 1 into an encoded update, or save and finish with a result. Slider edits go
 * through MosaicUtils.applyParam against imageBuffer and brushState, and brushOffset.effect
 * selects which effect every panel and slider call acts on. Sizes computed in initMosaic are kept
 * in static MosaicUtils fields and the static defaultZoom, so they outlive this instance.
 */
package jp.eltabex.android.image.view;

import activity.EditorActivity;

import brush.DrawState;
import brush.TileQueue;

import callback.MosaicPair;

import canvas.CanvasGLView;
import canvas.ControllerListener;

import controls.ControlPanel;

import gesture.GestureTracker;
import gesture.LoadTask;

import image.ImageBuffer;
import image.LineStyle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.eltabex.android.core.ImageOps;
import jp.eltabex.android.core.ModeStore;

import metrics.Dimens;

import mosaic.BottomBarView;
import mosaic.ClipState;
import mosaic.MosaicSettings;
import mosaic.MosaicUtils;
import mosaic.TileLayout;
import mosaic.TileSearch;

import panel.SliderPanel;

import params.CircleParams;
import params.DotParams;
import params.LabelParams;
import params.PairParams;
import params.RectParams;
import params.RingParams;

import render.Renderer;

import selection.SelectionRegion;

import slider.SliderSpec;

import spec.PanelSpec;

import state.CursorState;

import ui.ViewUtils;

import widget.MosaicBitmapHolder;
import widget.SliderItem;

/**
 * Serves as the touch listener and the canvas controller listener, so canvas events come back into
 * the same state these methods edit.
 */
public class XPAMosaicViewController extends EditorActivity implements View.OnTouchListener, ControllerListener {
    /**
     * Replaced in initMosaic by a value kept in the range above 0 and up to 1.
     */
    public static float defaultZoom = 0.5f;
    public Handler handler;
    public CanvasGLView mosaicModel;
    public Runnable hideRunnable;
    public String outputPath = null;
    /**
     * Bit 2 is set when layer 1 is cleared from the menu.
     */
    public int dirtyFlags = 0;
    /**
     * While bit 1 is set, onMenuAction ignores every action.
     */
    public int busyFlags = 0;
    public final TileQueue tiles = new TileQueue();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int mode = 0;
    public final ClipState imageBuffer = new ClipState();
    public final ClipState exportLayers = new ClipState();
    public final MosaicPair bitmapCallback;
    public int saveFlags;
    public final TileLayout effectChain;
    public FrameLayout rootLayout;
    public BottomBarView bottomBarView;
    public FrameLayout bottomLayout;
    public ControlPanel controlPanel;
    public MosaicBitmapHolder canvasView;
    public final PointF cursorPoint;
    public SliderPanel sliderPanel;
    /**
     * 0 draws through normalFilter and 1 through gestureHandler; refreshOverlay picks its color
     * from this value.
     */
    public int captureMode;
    public final CursorState brushOffset;
    /**
     * Set when a layer clear happens in capture mode 1; setCaptureMode(0) runs the held commit and
     * resets it.
     */
    public boolean commitDeferred;
    public SelectionRegion normalFilter;
    public SelectionRegion gestureHandler;
    public final DrawState brushState;
    public float baseScale;
    public ImageBuffer sourceImage;
    public ImageBuffer resultImage;
    public final ImageBuffer cropRect;
    public final ImageBuffer backgroundLut;
    public final ImageBuffer allowedRegion;
    public final ImageBuffer previewImage;
    public LoadTask gestureDetector;
    public GestureTracker gestureDetector2;
    public boolean strokeActive;
    public float rotation;
    public int frameCount;
    public PointF lastTouchPoint;
    public final Point viewSize;
    public final Point imageSize;
    public final ImageBuffer overlayImage;
    public Bitmap previewBitmap;
    public Bitmap brushImage;
    public boolean finished;
    public boolean layoutDone;
    public boolean savePending;
    public int selectedIndex;
    public String basePath;
    public int toolSize;
    /**
     * Reset to -1 after each applyEffectAt call.
     */
    public int lastTouchIndex;
    public final AtomicInteger pendingCount;
    public final AtomicBoolean busy;
    public long delayMillis;

    /**
     * Must run once mosaicSettings holds the scaled, output and max sizes, because every effect
     * size and the brush limits below are derived from them.
     */
    public final void initMosaic() {
        TileSearch search = new TileSearch();
        // The string at index 8 keyed by basePath is added when the search does not already find
        // it, so the search's baseIndex and levels can be read next.
        if (!search.find(this, MosaicUtils.loadString(8, basePath))) {
            search.insert(this, MosaicUtils.loadString(8, basePath));
        }
        int baseIndex = search.baseIndex;
        CursorState cursor = this.brushOffset;
        cursor.effect = baseIndex;
        int[] levels = search.levels;
        if (!android.support.v4.media.session.b_2.E(baseIndex, levels)) {
            // Fall back to the first effect in ORDER that is among the available levels
            int i = 0;
            while (true) {
                int candidate;
                // Tries up to 62 entries of ORDER; if none passes the check, the loop ends with
                // effect 0.
                if (i < 62) {
                    if (i >= 0 && i < 62) {
                        candidate = MosaicUtils.ORDER[i];
                    } else {
                        candidate = -1;
                    }
                    if (!android.support.v4.media.session.b_2.E(candidate, levels)) {
                        i++;
                        continue;
                    }
                } else {
                    candidate = 0;
                }
                cursor.effect = candidate;
                break;
            }
        }
        // The brush is loaded for the chosen effect before variant is reset to 0.
        loadBrush(cursor.effect);
        cursor.variant = 0;
        MosaicSettings s = this.mosaicSettings;
        Point scaledSize = s.scaledSize;
        int width = scaledSize.x;
        int height = scaledSize.y;
        int k = s.cellCount;
        float a = (float) android.support.v4.media.session.b_2.A(0.0f, 0.0f, width, height);
        Point maxSize = s.maxSize;
        Math.max(maxSize.x, maxSize.y);
        Point outputSize = s.outputSize;
        int max2 = Math.max(outputSize.x, outputSize.y);
        this.imageBuffer.copyFrom(this.exportLayers);
        // The ratio of the larger output side to a; for an output side of 4000 and a of 2000 it is
        // 2, which makes dotMinScale 2 / 2 = 1 further down.
        float outputRatio = max2 / a;
        // Visits all 62 effect indices and branches on each one's kind; kinds 7 to 13 and any kind
        // above 19 fall to default and change nothing.
        for (int j = 0; j <= 61; j++) {
            switch (MosaicUtils.effectKind(j)) {
                case 0:
                    // 0.333 * 0.333 * 0.5 is about 0.0554, so an a of 1000 gives a cellSize near
                    // 55.4, which then scales by sizeLevels[2].
                    MosaicUtils.cellCountSize = k * 0.333f * 0.333f * 0.5f;
                    MosaicUtils.cellSize = a * 0.333f * 0.333f * 0.5f;
                    exportLayers.main.width = MosaicUtils.cellSize * MosaicUtils.sizeLevels[2];
                    break;
                case 1:
                    // The radius is an eighth of a here and a quarter of a in the next case, so
                    // the second circle is twice as wide.
                    MosaicUtils.circleRadius = 0.25f * a * 0.5f;
                    CircleParams horizontal = exportLayers.horizontal;
                    horizontal.level = 5.0f;
                    horizontal.radiusY = horizontal.radiusX = MosaicUtils.circleRadius * MosaicUtils.sizeLevels[2];
                    horizontal.centerX = 0.5f * width;
                    horizontal.centerY = 0.5f * height;
                    break;
                case 2:
                    MosaicUtils.wideCircleRadius = 0.25f * a * 2.0f * 0.5f;
                    CircleParams vertical = exportLayers.vertical;
                    vertical.level = 5.0f;
                    vertical.radiusY = vertical.radiusX = MosaicUtils.wideCircleRadius * MosaicUtils.sizeLevels[2];
                    vertical.centerX = 0.5f * width;
                    vertical.centerY = 0.5f * height;
                    break;
                case 3:
                    MosaicUtils.lineAngle = 7.5f;
                    RingParams diagonal = exportLayers.diagonal;
                    diagonal.level = 5.0f;
                    diagonal.centerX = 0.5f * width;
                    diagonal.centerY = 0.5f * height;
                    diagonal.angle = MosaicUtils.angleLevels[2] * 15.0f;
                    break;
                case 4:
                    MosaicUtils.skewAngle = 22.5f;
                    RingParams diagonal2 = exportLayers.diagonal2;
                    diagonal2.level = 5.0f;
                    diagonal2.centerX = 0.5f * width;
                    diagonal2.centerY = 0.5f * height;
                    diagonal2.angle = MosaicUtils.skewLevels[1] * 90.0f - 45.0f;
                    break;
                case 5:
                    // The factor is about 0.0416, half the 0.0833 factor of the next case, so the
                    // small block is half the size of the regular block.
                    MosaicUtils.smallBlockSize = a * 0.333f * 0.5f * 0.5f * 0.5f;
                    MosaicUtils.smallBlockCountSize = 0.333f * k * 0.5f;
                    PairParams first = exportLayers.first;
                    first.blockWidth = first.blockHeight = MosaicUtils.smallBlockSize * MosaicUtils.sizeLevels[2];
                    first.offset = 0.0f;
                    break;
                case 6:
                    // Kinds 6 and 19 write the same static blockSize and blockCountSize with the
                    // same formula, so the later branch gives the same values.
                    MosaicUtils.blockSize = a * 0.333f * 0.5f * 0.5f;
                    MosaicUtils.blockCountSize = 0.333f * k * 0.5f;
                    PairParams second = exportLayers.second;
                    second.blockWidth = second.blockHeight = MosaicUtils.blockSize * MosaicUtils.sizeLevels[2];
                    second.offset = 0.0f;
                    break;
                case 14:
                    DotParams d = (DotParams) exportLayers.get(j);
                    // Each dot kind is a tenth of a, while its minimum scale is set per kind from
                    // outputRatio.
                    MosaicUtils.dotSize = a * 0.1f;
                    MosaicUtils.dotMinScale = 2.0f / outputRatio;
                    d.centerX = 0.5f * width;
                    d.centerY = 0.5f * height;
                    d.sizeY = d.sizeX = MosaicUtils.dotSize * MosaicUtils.shapeLevels[1];
                    break;
                case 15:
                    DotParams d2 = (DotParams) exportLayers.get(j);
                    MosaicUtils.dot2Size = a * 0.1f;
                    MosaicUtils.dot2MinScale = 3.0f / outputRatio;
                    d2.centerX = 0.5f * width;
                    d2.centerY = 0.5f * height;
                    d2.sizeY = d2.sizeX = MosaicUtils.dot2Size * MosaicUtils.shapeLevels[1];
                    break;
                case 16:
                    DotParams d3 = (DotParams) exportLayers.get(j);
                    MosaicUtils.dot3Size = a * 0.1f;
                    MosaicUtils.dot3MinScale = android.support.v4.media.session.b_2.C(3.0f, outputRatio);
                    d3.centerX = 0.5f * width;
                    d3.centerY = 0.5f * height;
                    d3.sizeY = d3.sizeX = MosaicUtils.dot3Size * MosaicUtils.shapeLevels[1];
                    break;
                case 17:
                    LabelParams label = (LabelParams) exportLayers.get(j);
                    // Only the last two decimal digits of the effect id take part in choosing the
                    // level, so ids 101 and 201 give m of 1.
                    int m = MosaicUtils.effectId(j) % 100;
                    int style = label.style;
                    int variant = label.variant;
                    float level;
                    // Style 1 uses shapeLevels[1], or [2] for variant 0; other styles use [2], or
                    // [3] when variant is 0 and m is 1.
                    if (style == 1) {
                        level = MosaicUtils.shapeLevels[1];
                        if (variant == 0) {
                            level = MosaicUtils.shapeLevels[2];
                        }
                    } else {
                        level = MosaicUtils.shapeLevels[2];
                        if (variant == 0 && m == 1) {
                            level = MosaicUtils.shapeLevels[3];
                        }
                    }
                    float scale = MosaicUtils.effectScale(style, variant, m);
                    // Reads MosaicUtils.cellSize, which only the kind-0 branch writes, so the
                    // offset depends on whether that branch has already run for a lower index.
                    float p = label.variant == 0 ? MosaicUtils.offsetLevels[1] * MosaicUtils.cellSize : 0.0f;
                    float minSize = android.support.v4.media.session.b_2.C(10.0f, outputRatio);
                    MosaicUtils.labelSize = 0.075f * a;
                    MosaicUtils.labelMinSize = minSize;
                    label.centerX = 0.5f * width;
                    label.centerY = 0.5f * height;
                    float size = MosaicUtils.labelSize * level;
                    label.sizeX = size;
                    label.sizeY = size;
                    // The label never shrinks below the minimum, which is derived from
                    // outputRatio.
                    if (size < minSize) {
                        label.sizeX = minSize;
                        label.sizeY = minSize;
                    }
                    label.scale = scale;
                    // Label offset is written only for variant 0 and is left unchanged otherwise.
                    if (label.variant == 0) {
                        label.offset = p;
                    }
                    break;
                case 18:
                    RectParams rect = (RectParams) exportLayers.get(j);
                    MosaicUtils.rectSize = a * 0.1f;
                    MosaicUtils.rectMinSize = android.support.v4.media.session.b_2.C(10.0f, outputRatio);
                    rect.centerX = 0.5f * width;
                    rect.centerY = 0.5f * height;
                    rect.sizeY = rect.sizeX = MosaicUtils.rectSize * MosaicUtils.shapeLevels[1];
                    break;
                case 19:
                    MosaicUtils.blockSize = a * 0.333f * 0.5f * 0.5f;
                    MosaicUtils.blockCountSize = 0.333f * k * 0.5f;
                    PairParams third = exportLayers.third;
                    third.blockWidth = third.blockHeight = MosaicUtils.blockSize * MosaicUtils.sizeLevels[2];
                    third.offset = 0.0f;
                    break;
                default:
                    break;
            }
        }
        this.exportLayers.copyFrom(this.imageBuffer);
        defaultZoom = android.support.v4.media.session.b_2.C(s.baseSize, a);
        // A value above 1, zero or a negative value is reset to 1, so the zoom never enlarges past
        // full size.
        if (defaultZoom > 1.0f || defaultZoom <= 0.0f) {
            defaultZoom = 1.0f;
        }
        DrawState drawState = this.brushState;
        // Keep the brush size at the same ratio of the new maximum
        float sizeRatio = android.support.v4.media.session.b_2.C(drawState.size, drawState.maxSize);
        // The int casts truncate: an a of 2000 gives a max of 200 and a min of 20, and a kept
        // ratio of 0.5 gives a size of 100.
        int newMax = (int) (a * 0.1f);
        drawState.maxSize = newMax;
        drawState.minSize = (int) (a * 0.01f);
        drawState.setSize((int) (newMax * sizeRatio));
    }

    /**
     * Restores the bottom bar and bottom layout in place of the slider panel, stops the GL view
     * and sets mode 4.
     */
    public final void release() {
        ViewUtils.removeFromParent(sliderPanel);
        ViewUtils.addView(rootLayout, bottomBarView);
        ViewUtils.addView(rootLayout, bottomLayout);

        layoutPicker(false);
        CanvasGLView glView = mosaicModel;
        glView.stopped = true;
        glView.running = false;
        mode = 4;
        previewImage.recycle();
        Handler handler = this.handler;
        // The queued hide runnable is removed while the handler is still held, before both
        // references are cleared, so it cannot fire after release.
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            delayMillis = 0L;
        }
        this.handler = null;
        hideRunnable = null;
        // Resets the pending count and busy flag so that a later session starts with no
        // outstanding work.
        pendingCount.set(0);
        busy.set(false);

        setTouchEnabled(true);
    }

    /**
     * The mode is stored for any value, but only 0 and 1 change the renderer; other values just
     * mark the model dirty.
     */
    public final void setCaptureMode(int n) {
        captureMode = n;
        switch (n) {
            case 0: {
                CanvasGLView glView = mosaicModel;
                Renderer renderer = glView.renderer;
                // The selection is applied only when the GL view already has a renderer.
                if (renderer != null) {
                    renderer.selection = normalFilter;
                }
                ModeStore.save(0, 0);
                refreshOverlay();
                // Runs the commit that a layer clear held back while capture mode 1 was active.
                if (commitDeferred) {
                    commitDeferred = false;
                    commitPending();
                }
                loadBrush(brushOffset.effect);
                final CanvasGLView maskView = mosaicModel;
                boolean flag = false;
                // In mode 0, mask mode is on only for effects 9 to 12; mode 1 below always turns
                // it on.
                switch (brushOffset.effect) {
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        flag = true;
                        break;
                    }
                    default:
                        break;
                }
                maskView.maskMode = flag;
                break;
            }
            case 1: {
                CanvasGLView glView = mosaicModel;
                Renderer renderer = glView.renderer;
                if (renderer != null) {
                    renderer.selection = gestureHandler;
                }
                ModeStore.save(0, 1);
                refreshOverlay();
                // Any stroke in progress is dropped when switching to mode 1.
                strokeActive = false;
                CanvasGLView maskView = mosaicModel;
                maskView.dirty = true;
                maskView.maskMode = true;
                break;
            }
            default:
                break;
        }
        mosaicModel.dirty = true;
    }

    /**
     * An effect with at most one parameter receives index i; any other effect always receives
     * parameter 1, while the returned text still goes to slider item i.
     */
    public final void applyEffectAt(final int i, final float fill) {
        int n;
        if (1 >= MosaicUtils.paramCount(brushOffset.effect)) {
            n = i;
        } else {
            n = 1;
        }
        final String c = MosaicUtils.applyParam(brushOffset.effect, imageBuffer, brushState, n, fill);
        if (c != null) {
            SliderPanel panel = sliderPanel;
            // The index is bounds-checked, so an out-of-range i updates no label.
            if (i >= 0) {
                ArrayList items = panel.items;
                if (i < items.size()) {
                    ((SliderItem) items.get(i)).setValueText(c);
                }
            }
        }
        this.lastTouchIndex = -1;
    }

    public final void refreshOverlay() {
        // Does nothing until the canvas view exists.
        if (canvasView == null) {
            return;
        }
        resizeMosaicView();
        MosaicBitmapHolder holder = canvasView;
        final LineStyle geometry = (LineStyle) holder.painter.style;
        float width = Dimens.strokeWidth;
        int color;
        // Mode 1 draws the overlay in a different color from every other mode; stroke and fill
        // share that color.
        if (captureMode != 1) {
            color = -12583105;
        } else {
            color = -193;
        }
        geometry.startOffset = 0;
        geometry.duration = 26000;
        geometry.alpha = 0.8f;
        geometry.strokeColor = color;
        geometry.fillColor = color;
        geometry.strokeWidth = width;
        geometry.insetLeft = 0.0f;
        geometry.insetTop = 0.0f;
        geometry.insetRight = 0.0f;
        geometry.insetBottom = 0.0f;
        geometry.capStyle = 2;
        holder.invalidate();
    }

    /**
     * Rebuilds the sliders for the current effect and returns the panel height: header height plus
     * button height, plus footer height when the footer is attached.
     */
    public final int layoutPanels() {
        final PanelSpec a = MosaicUtils.buildPanelSpec(this, this.brushOffset.effect, this.imageBuffer, this.brushState);
        final ControlPanel bottomBar = this.controlPanel;
        final int i = a.count;
        final SliderSpec[] array = (SliderSpec[]) a.specs;
        int n = screenSize.x;
        int n2 = Dimens.buttonWidth;
        int n3 = Dimens.buttonHeight;
        int n4 = Dimens.fitWidth(n, n2);
        int available;
        boolean ratio;
        // With more than one slider, each gets at most half the screen width and only the first
        // item is sized with the ratio flag on.
        if (i > 1) {
            available = (int) (n * 0.5f);
            ratio = true;
        } else {
            available = n;
            ratio = false;
        }
        if (n4 > available) {
            n4 = available;
        }
        // Centers the slider inside its share of the screen: on a 1080 screen with one slider and
        // a fitted width of 600, left is (1080 - 600) / 2 = 240; with two sliders a 600 width is
        // capped to 540 and left is 0.
        int left = (int) ((available - n4) * 0.5f);
        ArrayList items = bottomBar.items;
        // Takes the first three items off the screen first, so items must hold at least three
        // entries; at most three are added back.
        for (int j = 0; j < 3; ++j) {
            ViewUtils.removeFromParent((SliderItem) items.get(j));
        }
        for (int k = 0; k < i && k < 3; ++k) {
            final SliderItem v = (SliderItem) items.get(k);
            if (ViewUtils.isVisible(v.label)) {
                v.setSize(n4, n3, ratio);
            } else {
                v.setSize(n4, n3, false);
            }
            SliderSpec spec = array[k];
            v.slider.range = spec.range;
            v.setValue(spec.value, false);
            ViewUtils.setFrame(v, left, 0, n4, n3);
            ViewUtils.addView(bottomBar.container, v);
            ratio = false;
        }
        int totalWidth = i * n4;
        // The strip scrolls only when the sliders together are wider than the screen, and its
        // width is never below the screen width.
        bottomBar.scrollable = totalWidth > n;
        bottomBar.container.setTranslationX(0.0f);
        if (totalWidth < n) {
            ViewUtils.setWidth(bottomBar.container, n);
        } else {
            ViewUtils.setWidth(bottomBar.container, totalWidth);
        }
        int n5 = ViewUtils.getHeight(bottomBar.header) + n3;
        if (bottomBar.footer.getParent() != null) {
            n5 += ViewUtils.getHeight(bottomBar.footer);
        }
        // Titles and values are written for each spec entry, with a bounds check against the
        // panel's items.
        for (int l = 0; l < a.count; ++l) {
            ControlPanel titlePanel = controlPanel;
            String title = ((String[]) a.titles)[l];
            if (l >= 0) {
                ArrayList titleItems = titlePanel.items;
                if (l < titleItems.size()) {
                    ((SliderItem) titleItems.get(l)).setTitle(title);
                }
            }
            ControlPanel valuePanel = controlPanel;
            String value = ((String[]) a.values)[l];
            if (l >= 0) {
                ArrayList valueItems = valuePanel.items;
                if (l < valueItems.size()) {
                    ((SliderItem) valueItems.get(l)).setValueText(value);
                }
            }
        }
        return n5;
    }

    public final void onMenuAction(final int n, final int n2) {
        // Actions 0 exit, 1 steps history, 2 updates the timer, 3 clears layer 1, 4 saves and
        // finishes; other values do nothing.
        if ((this.busyFlags & 0x1) != 0x0) {
            return;
        }
        if (n == 0) {
            confirmExit();
            return;
        }
        if (n == 1) {
            // In mode 3, actions 1 and 2 discard the edit instead of acting on n2.
            if (this.mode == 3) {
                discardEdit();
            } else {
                // n2 of 0 and 10000 are the two ends of the history
                if (n2 != 0) {
                    if (n2 == 10000) {
                        this.stepHistory(false, false);
                        return;
                    }
                    this.stepHistory(false, true);
                    return;
                } else {
                    this.stepHistory(true, false);
                    return;
                }
            }
        } else if (n == 2) {
            if (this.mode == 3) {
                discardEdit();
            } else {
                if (n2 != 0) {
                    if (n2 == 10000) {
                        this.updateTimer(false, false);
                        return;
                    }
                    this.updateTimer(false, true);
                    return;
                } else {
                    this.updateTimer(true, false);
                    return;
                }
            }
        } else if (n == 3) {
            this.dirtyFlags |= 2;
            final ImageBuffer layer = this.mosaicModel.getLayer(1).image;
            ImageBuffer allowedRegion = this.allowedRegion;
            // The copy is tried first and the resize only when the copy fails; the error shows
            // only when both fail.
            if (!allowedRegion.copyFrom(layer) ? !allowedRegion.resizeFrom(layer) : false) {
                this.showError(this.getString(2131689798));
                return;
            }
            // The region covering the whole layer is encoded and queued before the layer is reset
            // and cleared, so the queued bytes hold the content from before the clear.
            final byte[] encoded = MosaicUtils.encodeRegion(6, allowedRegion, new Rect(0, 0, layer.width, layer.height));
            allowedRegion.recycle();
            this.enqueueUpdate(encoded);
            layer.copyFrom(this.backgroundLut);
            ImageOps.clearRegion(layer.pointer, 0, layer.width, layer.height);
            this.cropRect.resizeFrom(layer);
            this.finished = true;
            // The commit runs at once outside capture mode 1; in mode 1 it waits for the next
            // switch to mode 0.
            if (this.captureMode != 1) {
                this.commitPending();
            } else {
                this.commitDeferred = true;
            }
            this.mosaicModel.markLayer(1, 2);
            this.mosaicModel.requestRender();
            return;
        } else if (n != 4) {
            return;
        } else {
            this.saveState();
            ViewUtils.reportEvent(this, this.getLabel(6), this.getLabel(8));
            String outputPath = this.outputPath;
            Intent intent = getIntent();
            intent.putExtra("extra_output_path_string", outputPath);
            // -1 is Activity.RESULT_OK, returned with the output path under the extra key.
            setResult(-1, intent);
            finish();
        }
    }

    /**
     * Unlike applyEffectAt, it passes index i straight through and writes the text to the control
     * panel instead of the slider panel.
     */
    public final void applyEffectLabel(int i, float f) {
        String s = MosaicUtils.applyParam(brushOffset.effect, imageBuffer, brushState, i, f);
        if (s != null) {
            ControlPanel panel = controlPanel;
            if (i >= 0) {
                ArrayList items = panel.items;
                if (i < items.size()) {
                    ((SliderItem) items.get(i)).setValueText(s);
                }
            }
        }
        // Parameter 0 also changes the view's size, so the canvas view is resized and moved back
        // to the cursor point.
        if (i == 0) {
            mosaicModel.dirty = true;
            resizeMosaicView();
            ViewUtils.setPosition(canvasView, this.cursorPoint.x, this.cursorPoint.y);
        }
    }

    @Override
    public final void onImagePicked(final Uri uri) {
        boolean saved;
        // A picked image is registered with the media scanner and loaded; savedUri is cleared once
        // it has been used.
        if (uri != null) {
            this.savedUri = uri;
            MediaScannerConnection.scanFile(this, new String[]{uri.getPath()}, new String[]{"image/*"}, null);
            setImageUri(this.savedUri);
            this.savedUri = null;
            saved = true;
        } else {
            // With no image, a modified model is saved and bit 8 of saveFlags is cleared.
            if (this.mosaicModel.isModified()) {
                trySave(true);
            }
            this.saveFlags &= ~8;
            saved = false;
        }
        // Touch is re-enabled, only when no image was picked, exactly when the model has changes.
        if (this.bottomBarView != null && !saved) {
            this.setTouchEnabled(this.mosaicModel.isModified());
        }
    }
}
