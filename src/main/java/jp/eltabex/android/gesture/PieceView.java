/*
 * A GLSurfaceView that draws up to six sprites through a SpriteRenderer and turns touches into
 * gestures. onTouchEvent keeps its gesture state in DragController's fields and sends taps, double
 * taps, scrolls and pinches to this view's own DragListener methods. Scrolls feed line segments
 * into a BoundsTracker in sprite 1's pixel coordinates when interactive is set. Pinches rescale
 * sprite 0 and move all sprites together. Finished pinches and double taps are handed to Flinger,
 * which disables the tracker until its animation ends. An outside Listener receives integer event
 * codes.
 */
package jp.eltabex.android.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.tracking.BoundsTracker;
import jp.eltabex.android.settings.ArrayUtils;
import jp.eltabex.android.settings.MathUtils;

public final class PieceView extends GLSurfaceView implements Flinger.Callback, DragController.DragListener {

    /**
     * Receives codes 1 on every touch event while the view is enabled, 2 on each single-finger
     * down, 3 from onEnd, 4 when an interactive scroll starts, 5 from onDrag while dragging and 6
     * when a delayed single tap fires.
     */
    public Listener listener = null;
    public SpriteRenderer renderer = null;

    private DragController tracker = null;
    private Flinger flinger = null;

    /**
     * maxScale and minScale bound pinches. edgeMargin is the scale at which shrinking below
     * minScale stops altogether; setScaleRange sets it to half of minScale.
     */
    private float maxScale = 2.0f,
                  minScale = 0.5f,
                  edgeMargin = 0.5f;
    private final PointF viewOffset = new PointF();
    /**
     * Captured from sprite 1 at scroll start and used by toWorld to map view pixels to texture
     * pixels.
     */
    private float pixelScale = 0.0f;      // (1 view px) on texture

    /**
     * Previous drag point in sprite 1's texture pixels, the start of the next tracked segment.
     */
    private PointF lastPoint = new PointF();
    private BoundsTracker hitTester = null;

    private boolean dirty = true;
    /**
     * Double-tap targets. pivotZ is the resting zoom and (pivotX, pivotY) its center. edgeRight is
     * the zoom that a double tap at the resting zoom goes to.
     */
    private float pivotX = 0, pivotY = 0, pivotZ = 0;
    private float edgeRight = 0;

    /**
     * When true, scrolls draw through hitTester. When false, scrolls pan the sprites only if
     * pinching is set.
     */
    public boolean interactive = true;
    private boolean dragging = false;
    public boolean pinching = false;
    private boolean inTouch = false;

    @Override
    public final boolean performClick() {
        return super.performClick();
    }

    /**
     * Always reports the touch as handled, whether or not a listener is set.
     */
    private boolean fireEvent(int eventType) {
        if (listener != null) {
            listener.onEvent(eventType);
        }
        return true;
    }

    //==================== Inner Classes ====================

    public interface Listener {
        boolean onEvent(int eventType);
    }

    public PieceView(Context context) {
        super(context);

        //--- Setup renderer
        this.renderer = new SpriteRenderer();
        this.setRenderer(renderer);

        //--- Create controllers
        this.tracker = new DragController();
        this.tracker.listener = this;
        this.flinger = new Flinger(this);
        this.flinger.listener = this;
        this.hitTester = new BoundsTracker();
    }

    //==================== GLSurfaceView Methods ====================

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        event.getX(0);
        event.getY(0);
        if (!isEnabled()) {
            this.tracker.reset();
            return false;
        }
        // Lets click and accessibility handling see a release when no click listener is attached.
        if (event.getAction() == MotionEvent.ACTION_UP && !hasOnClickListeners())
            performClick();

        fireEvent(1);

        final DragController detector = this.tracker;
        float x = event.getX(0);
        float y = event.getY(0);
        // active is cleared while Flinger animates, so touches in that time only reset the gesture
        // state.
        if (detector.active) {
            int pointerCount = event.getPointerCount();
            switch (pointerCount) {
                case 1: {
                    // moved is set by a pinch. After a pinch, the finger left on the screen pans
                    // until it lifts.
                    if (detector.moved) {
                        int action = event.getAction();
                        // Uses the unmasked action. Lifting the last finger after a pinch goes to
                        // onMoveStart, which clamps the zoom and position.
                        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
                            float lastX = detector.lastPoint.x;
                            float lastY = detector.lastPoint.y;
                            if (detector.listener != null) {
                                detector.listener.onMoveStart(lastX, lastY);
                            }
                            detector.reset();
                            break;
                        }
                        // pointerId holds the previous event's pointer count. The first
                        // single-finger event after a pinch still finds 2 and only records its
                        // point; later ones pan by the change from the last point.
                        if (detector.pointerId == pointerCount) {
                            float lastX = detector.lastPoint.x;
                            float lastY = detector.lastPoint.y;
                            if (detector.listener != null) {
                                detector.listener.onFlick(x, y, lastX, lastY);
                            }
                        }
                        detector.lastPoint.set(x, y);
                        // lastTime holds the previous finger gap while pinching. -1 marks that no
                        // gap is valid any more.
                        detector.lastTime = -1.0;
                        detector.pointerId = pointerCount;
                        return true;
                    }
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action != MotionEvent.ACTION_DOWN) {
                        if (action != MotionEvent.ACTION_MOVE) {
                            // pressed means the scroll threshold was crossed, so the release ends
                            // a scroll and not a tap.
                            if (detector.pressed) {
                                detector.dispatchScroll(x, y, detector.lastPoint.x, detector.lastPoint.y);
                                detector.pressed = false;
                                detector.reset();
                                break;
                            }
                            // cancelled marks a second down close in time and place to the first.
                            // Its release counts as a double tap, which toggles zoom through
                            // onMoveUpdate.
                            if (detector.cancelled) {
                                if (detector.listener != null) {
                                    detector.listener.onMoveUpdate(x, y);
                                }
                                detector.tapCount = 0;
                                detector.cancelled = false;
                                detector.reset();
                                break;
                            }
                            if (detector.tapCount > 0) {
                                // A press held longer than 300 ms is dropped as a tap.
                                if (System.currentTimeMillis() - detector.downTime > 300L) {
                                    detector.tapCount = 0;
                                    detector.cancelled = false;
                                    break;
                                }
                                // The single tap is confirmed only after 500 ms. A second down
                                // that makes a double tap removes it first through cancelPending.
                                if (detector.longPressRunnable == null) {
                                    // Single tap is reported once no second tap follows
                                    detector.handler.postDelayed(detector.longPressRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            detector.longPressRunnable = null;
                                            detector.tapCount = 0;
                                            if (detector.listener != null) {
                                                detector.listener.onLongPress();
                                            }
                                        }
                                    }, 500L);
                                }
                                break;
                            }
                            detector.reset();
                            break;
                        }
                        // During the second press of a double tap, moving threshold or more from
                        // where it went down abandons the double tap.
                        if (detector.cancelled) {
                            if (MathUtils.distance(detector.currentPoint.x, detector.currentPoint.y, x, y) >= detector.threshold) {
                                detector.cancelled = false;
                                detector.tapCount = 0;
                            }
                            return true;
                        }
                        if (!detector.pressed) {
                            double distance = MathUtils.distance(detector.lastPoint.x, detector.lastPoint.y, x, y);
                            // velocity sums the path length since the down rather than a speed.
                            // With a threshold of 10, three moves of 4 px cross it on the third.
                            detector.velocity = (float) (detector.velocity + distance);
                            if (detector.velocity > detector.threshold) {
                                detector.pressed = true;
                                detector.tapCount = 0;
                                // The scroll begins from the down point, so its first update
                                // covers the full travel so far.
                                float startX = detector.startPoint.x;
                                float startY = detector.startPoint.y;
                                if (detector.listener != null) {
                                    detector.listener.onScrollStart(x, y, startX, startY);
                                }
                            }
                        } else {
                            float lastX = detector.lastPoint.x;
                            float lastY = detector.lastPoint.y;
                            if (detector.listener != null) {
                                detector.listener.onScrollUpdate(x, y, lastX, lastY);
                            }
                        }
                        detector.lastPoint.x = x;
                        detector.lastPoint.y = y;
                        return true;
                    }
                    // Every single-finger down sends onCancel, which becomes event code 2.
                    if (detector.listener != null) {
                        detector.listener.onCancel();
                    }
                    if (!detector.pressed) {
                        if (detector.tapCount == 0) {
                            detector.downTime = System.currentTimeMillis();
                            detector.tapCount++;
                        } else {
                            double distance = MathUtils.distance(detector.lastPoint.x, detector.lastPoint.y, x, y);
                            // A second down counts only if it lands within threshold of the last
                            // point and 1 to 499 ms after the first down.
                            if (detector.tapCount > 0 && distance < detector.threshold) {
                                long elapsed = System.currentTimeMillis() - detector.downTime;
                                if (0L < elapsed && elapsed < 500L) {
                                    detector.cancelPending();
                                    detector.cancelled = true;
                                    detector.currentPoint.x = x;
                                    detector.currentPoint.y = y;
                                }
                            }
                            if (detector.cancelled) {
                                detector.tapCount = 0;
                            } else {
                                detector.downTime = System.currentTimeMillis();
                                detector.tapCount = 1;
                            }
                        }
                    }
                    // Starts a fresh travel count for this press.
                    detector.lastPoint.set(x, y);
                    detector.startPoint.set(x, y);
                    detector.velocity = 0.0f;
                    return true;
                }
                case 2: {
                    // A second finger cancels any pending single tap and closes an open scroll
                    // before pinching starts.
                    detector.cancelPending();
                    if (detector.pressed) {
                        detector.dispatchScroll(x, y, detector.lastPoint.x, detector.lastPoint.y);
                        detector.pressed = false;
                        detector.dispatchFinish();
                    }
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    // Any action other than down, move or pointer-up ends the pinch. If the pinch
                    // moved, onTap clamps the zoom around the last midpoint.
                    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                            && action != MotionEvent.ACTION_POINTER_UP) {
                        if (detector.moved) {
                            float lastX = detector.lastPoint.x;
                            float lastY = detector.lastPoint.y;
                            if (detector.listener != null) {
                                detector.listener.onTap(lastX, lastY);
                            }
                        }
                        detector.reset();
                        break;
                    }
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);
                    double gap = MathUtils.distance(x, y, x2, y2);
                    // Gaps of 10 px or less are ignored, which keeps tiny divisors out of the
                    // scale below.
                    if (gap > 10.0) {
                        PointF mid = new PointF();
                        MathUtils.setMidpoint(mid, x, y, x2, y2);
                        if (detector.pointerId == pointerCount && gap > 0.0) {
                            // Previous gap over current gap, minus one. From 200 px to 250 px
                            // gives -0.2, so spreading the fingers gives a negative value and
                            // onPinch zooms in.
                            float scale = (float) (detector.lastTime / gap) - 1.0f;
                            float midX = mid.x;
                            float midY = mid.y;
                            float lastX = detector.lastPoint.x;
                            float lastY = detector.lastPoint.y;
                            if (detector.listener != null) {
                                detector.listener.onPinch(scale, midX, midY, lastX, lastY);
                            }
                        }
                        // The midpoint becomes lastPoint, so the next onPinch receives this
                        // midpoint as downX/downY and can pan by how far the midpoint travelled.
                        detector.lastPoint = mid;
                        detector.lastTime = gap;
                        detector.pointerId = pointerCount;
                        detector.moved = true;
                    }
                    return true;
                }
                default:
                    // Three or more fingers end the gesture, and also finish it when the previous
                    // event had a different pointer count.
                    if (pointerCount != detector.pointerId) {
                        detector.dispatchFinish();
                    }
                    detector.reset();
                    return true;
            }
        } else {
            detector.reset();
        }
        // Reached after any break in the switch and when the tracker is inactive.
        detector.dispatchFinish();
        return true;
    }

    //==================== Accessor Methods ====================

    public final void setOffset(PointF offset)
    {
        // Passes offset to fillSpriteCenter for sprite 0, the same call Flinger uses to obtain a
        // sprite's center into a given point.
        this.renderer.fillSpriteCenter(0, offset);
    }
    public final float getZoom()
    {
        return this.renderer.getSpriteScale(0);
    }

    public final float zoomTo(float zoom, PointF pivot)
    {
        return this.flinger.computeZoom(zoom, pivot);
    }

    public final void setZoom(float zoom)
    {
        this.renderer.setSpriteScale(0, zoom);
    }

    public final Sprite getPage(int index) {
        // Only sprite indices 0 to 5 are accepted; any other index returns null.
        if (index >= 0 && index < 6)
            return this.renderer.getSprite(index);
        return null;
    }

    //==================== Setter Methods ====================

    /* フレームにスプライトを中央センタリング */
    public final void centerOn(float x, float y) {
        // Sprite 0's size turns the center into the top-left position that offsetAll takes, and
        // every sprite moves with it.
        Sprite s = renderer.getSprite(0);
        float w = s.getWidth(), h = s.getHeight();
        renderer.offsetAll(x - w * 0.5f, y - h * 0.5f);
    }

    public final void setPivot(float pivotX, float pivotY, float zoom_at_pivot) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = zoom_at_pivot;
    }
    public final void setLayout(float r, float g, float b, float pivotZ)
    {
        renderer.setClearColor(r, g, b, pivotZ);
    }
    /**
     * Writes the same pivot fields as setPivot, and also edgeRight, the double-tap zoom target.
     */
    public final void setEdges(float left, float tabRight, float bottom, float right)
    {
        this.pivotX = left;
        this.pivotY = tabRight;
        this.pivotZ = bottom;
        this.edgeRight = right;
    }
    public final void copyPageMatrix(float[] src) {
        // Copies into sprite 3's color only when that sprite exists and its color has exactly four
        // components.
        if (3 < this.renderer.sprites.length) {
            Sprite s = this.renderer.sprites[3];
            if (s.color.length == 4)
                ArrayUtils.copyFloats(src, s.color, s.color.length);
        }
    }

    public final void copyPageIds(int[] src) {
        // The count passed to copyInts is drawOrder's length capped at 5. A length of 6 gives 5,
        // and a length of 3 stays 3.
        int copySize = this.renderer.drawOrder.length;
        if (this.renderer.drawOrder.length > 5)
            copySize = 5;
        ArrayUtils.copyInts(src, this.renderer.drawOrder, copySize);
    }

    /**
     * Flinger gets the same limits, so the pinch bounds and the clamp after release agree.
     */
    public final void setScaleRange(float maxScale, float minScale) {
        this.maxScale = maxScale;
        this.minScale = minScale;
        this.edgeMargin = this.minScale * 0.5f;
        this.flinger.maxScale = maxScale;
        this.flinger.minScale = minScale;
    }
    public final void setTouchEnabled(boolean enabled) {
        this.tracker.active = enabled;
    }

    public final void setPageAlpha(float alpha) {
        this.renderer.getSprite(1).color[3] = alpha;
    }

    public final void setPageOrder(int order) {
        Sprite s = this.renderer.getSprite(3);
        if (s != null) s.drawMode = order;
    }

    /**
     * Always asks for a texture upload, but leaves a sprite whose uploadState is already 1 at that
     * state.
     */
    public final void setPageFlag(int pageIndex, int newFlag) {
        this.renderer.needsTextureUpload = true;
        Sprite s = this.renderer.getSprite(pageIndex);
        if (s.uploadState != 1)
            s.uploadState = newFlag;
    }

    public final void setPageParams(int pageIndex, int order, float alpha) {
        if (pageIndex >= 0 && pageIndex < 6) {
            Sprite s = this.renderer.getSprite(pageIndex);
            if (s != null) {
                s.drawMode = order;
                s.color[3] = alpha;
            }
        }
    }

    public final void setPageBitmap(int pageIndex, PixelBuffer pixels, float reveal) {
        renderer.uploadFrame(pageIndex, pixels, reveal);
    }

    public final void setPageSelected(int pageIndex, boolean collapsed) {
        if (pageIndex >= 0 && pageIndex < 6)
            renderer.getSprite(pageIndex).hidden = collapsed;
    }

    //==================== State Query Methods ====================

    public final PointF getPosition() {
        PointF v = new PointF();
        renderer.fillSpritePosition(0, v);
        return v;
    }

    //==================== Page Methods ====================

    public final void addPage(float reveal) {
        // Loads sprite 4 with a freshly allocated 1x1, four-channel buffer and sets its flag to 1.
        PixelBuffer pixels = new PixelBuffer();
        pixels.allocate(1, 1, 4);
        setPageBitmap(4, pixels, reveal);
        setPageFlag(4, 1);
    }

    public final void resetPages() {
        this.dirty = true;
        // One freshly allocated four-byte 1x1 buffer is shared by uploads to sprites 0 to 4;
        // sprite 5 is left unchanged.
        byte[] buf = new byte[4];
        PixelBuffer pixels = new PixelBuffer();
        pixels.width = 1;
        pixels.height = 1;
        pixels.size = 4;
        pixels.pixels = buf;
        renderer.uploadFrame(0, pixels, 0);
        renderer.uploadFrame(1, pixels, 0);
        renderer.uploadFrame(2, pixels, 0);
        renderer.uploadFrame(3, pixels, 0);
        renderer.uploadFrame(4, pixels, 0);
        this.markDirty();
    }

    public final void clearPageFlags() {
        // Calls updateTextureSize(0, 0) on each of the six sprites.
        for (int i = 0; i < 6; i++)
            renderer.getSprite(i).updateTextureSize(0, 0);
    }

    public final boolean isPageWide() {
        Sprite s = this.renderer.getSprite(0);
        // True only when both of sprite 0's frame sides are larger than 1.
        return s.frame.width > 1 && s.frame.height > 1;
    }

    /**
     * Posts a texture upload and render to the main thread after 16 ms. If posting fails, both
     * happen at once on the calling thread.
     */
    public final void scheduleRender() {
        final PieceView self = this;
        Handler uiHandler = new Handler(Looper.getMainLooper());
        boolean posted = uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                self.renderer.needsTextureUpload = true;
                PieceView.this.requestRenderNow();
            }
        }, 16);
        if (!posted) {
            this.renderer.needsTextureUpload = true;
            this.requestRender();
        }
    }

    public final void requestRenderNow() {
        super.requestRender();
    }

    public final void markDirty() {
        this.renderer.needsTextureUpload = true;
        this.requestRender();
    }

    @Override
    public final void onScrollStart(float x, float y, float downX, float downY) {
        // inTouch is true only while a scroll callback runs.
        this.inTouch = true;
        if (this.interactive) {
            this.dragging = true;

            // Lock view offset + pixel scale
            renderer.fillSpritePosition(1, this.viewOffset);
            this.pixelScale = 1.0f / this.renderer.getSpriteScale(1);

            // Cache initial point (local coords)
            this.lastPoint = this.toWorld(downX, downY);

            PointF start = this.toWorld(x, y);
            PointF end   = this.toWorld(downX, downY);

            fireEvent(4);

            // The tracker's bounds and counters are reset only when it has a holder, because
            // otherwise handleDrag tracks nothing.
            if (this.hitTester.holder != null) {
                // Reset the tracked bounds and counters
                BoundsTracker bounds = this.hitTester;
                bounds.brushSize = 0;
                bounds.segmentCount = 0;
                bounds.minX = 999999;
                bounds.minY = 999999;
                bounds.maxX = -1;
                bounds.maxY = -1;
                bounds.changedCount = 0;
                bounds.pointCount = 0;
                bounds.padding = 0;
                bounds.changedCount = 0;
                bounds.pointCount = 0;
                if (bounds.holder != null) {
                    int half = (int) Math.ceil(bounds.brushSize * 0.5);
                    if (bounds.padding < half) {
                        bounds.padding = half;
                    }
                }
            }
            if (this.dragging) {
                // Draws the first segment, from the down point to the current one.
                this.handleDrag(x, y);
            }
        } else {
            this.dragging = false;
            // Non-interactive scrolls move the sprites only while pinching is set.
            if (this.pinching) this.onFlick(x, y, downX, downY);
        }
        this.inTouch = false;
    }

    @Override
    public final void onScrollUpdate(float x, float y, float downX, float downY) {
        this.inTouch = true;
        if (this.dragging) {
            this.handleDrag(x, y);
        } else {
            if (this.pinching) this.onFlick(x, y, downX, downY);
        }
        this.inTouch = false;
    }

    /**
     * Removes sprite 1's offset and scales to texture pixels, rounding each axis. With offset
     * (100, 50) and scale 2, touch (300, 250) maps to (100, 100).
     */
    private PointF toWorld(float ux, float uy) {
        ux -= this.viewOffset.x;
        uy -= this.viewOffset.y;
        ux = Math.round(ux * this.pixelScale);
        uy = Math.round(uy * this.pixelScale);
        return new PointF(ux, uy);
    }

    private void handleDrag(float x, float y) {
        // Forward lastPoint + drag to Tracker
        PointF curr = this.toWorld(x, y);
        if (this.hitTester.holder != null) {
            // Arguments go in the order x0, x1, y0, y1. A positive result means something was
            // marked changed.
            int dirtyLeft = this.hitTester.trackSegment((int) this.lastPoint.x, (int) curr.x, (int) this.lastPoint.y, (int) curr.y);
            if (dirtyLeft > 0) {
                // Renders on its own only when no outside listener is set.
                if (this.listener == null) this.scheduleRender();
            }
        }
        this.lastPoint = curr;
    }

    @Override
    public final void onMoveStart(float x, float y) {
        // Called when the last finger lifts after a pinch. Flinger animates zoom and position back
        // into range.
        this.flinger.clampPosition(x, y);
    }

    @Override
    public final void onMoveUpdate(float x, float y) {
        // Handles a completed double tap.
        if (this.tracker.active && isEnabled()) {
            float currentZoom = this.renderer.getSpriteScale(0);
            // At the resting zoom, this zooms to edgeRight while keeping the tapped point still.
            // With center (500, 500), tap (700, 500), zoom 1 and edgeRight 2, the new center x is
            // 500 + 200 - 400 = 300. The tapped offset of 200 doubles to 400, and 300 + 400 = 700.
            if (this.pivotZ == currentZoom) {
                PointF dragVec = new PointF();
                float edgeRight = this.edgeRight;
                PointF spriteCenter = this.renderer.getSpriteCenter(0);
                dragVec.x = x - spriteCenter.x;
                dragVec.y = y - spriteCenter.y;
                float scaleRatio = edgeRight / currentZoom;
                spriteCenter.x += dragVec.x - dragVec.x * scaleRatio;
                spriteCenter.y += dragVec.y - dragVec.y * scaleRatio;
                PointF zPivot = new PointF(spriteCenter.x, spriteCenter.y);
                this.flinger.computeZoom(edgeRight, zPivot);
            } else {
                PointF zPivot = new PointF(this.pivotX, this.pivotY);
                // At any other zoom, a double tap animates back to pivotZ around (pivotX, pivotY).
                this.flinger.computeZoom(this.pivotZ, zPivot);
            }
            this.requestRender();
        }
    }

    @Override
    public final void onFlick(float x, float y, float downX, float downY) {
        PointF spriteCenter = new PointF();
        renderer.fillSpritePosition(0, spriteCenter);
        // Pans by the finger's change since the previous event.
        spriteCenter.x += x - downX;
        spriteCenter.y += y - downY;
        renderer.offsetAll(spriteCenter.x, spriteCenter.y);
        this.requestRender();
    }

    @Override
    public final void onPinch(float scale, float midX, float midY, float downX, float downY) {
        PointF oldMid = new PointF();
        this.renderer.fillSpritePosition(0, oldMid);
        Sprite s = this.renderer.getSprite(0);
        float oldScale = this.renderer.getSpriteScale(0);
        float currentWidth = s.frame.width * oldScale;
        float currentHeight = s.frame.height * oldScale;

        // The step scales with sprite 0's width relative to the view. Width 1000 in a 1000 px view
        // with scale -0.2 gives a step of -0.2, so the scale goes from 1 to 1.2.
        float mid = (currentWidth / this.renderer.viewWidth) * scale;
        float newScale = oldScale - mid;
        float damp, diff;
        // Past maxScale, the step is divided by the overshoot once that reaches 1. With max 2 and
        // scale 2.9, a -0.2 step gives 3.1, which is 1.1 over, so the scale becomes 2.9 + 0.2 /
        // 1.1, about 3.08.
        if (newScale > this.maxScale) {
            diff = newScale - this.maxScale;
            damp = 1.0f;
            if (diff >= 1.0f) damp = diff;
            float dampVal = mid / damp;
            newScale = oldScale - dampVal;
        } else if (newScale < this.minScale) {
            diff = (newScale - this.edgeMargin) * 2.0f;
            damp = 0.0f;
            if (diff >= 0.0f) damp = diff;
            float dampVal = mid * damp;
            newScale = oldScale - dampVal;
        }

        // Zoom matrix compensation
        float newWidth  = s.frame.width  * newScale;
        float newHeight = s.frame.height * newScale;

        PointF oldSize = new PointF();
        PointF newSize = new PointF();
        PointF touchOffset = new PointF();
        oldSize.x = currentWidth;
        oldSize.y = currentHeight;
        newSize.x = newWidth;
        newSize.y = newHeight;
        touchOffset.x = midX - oldMid.x;
        touchOffset.y = midY - oldMid.y;
        // Moves the position by the size change times the midpoint's fraction across the sprite.
        // Size 1000 to 1200 with the midpoint 250 px in shifts it by 200 / 4 = 50, so that content
        // point stays under the fingers.
        oldMid.x -= ((newSize.x - oldSize.x) / (oldSize.x / touchOffset.x));
        oldMid.y -= ((newSize.y - oldSize.y) / (oldSize.y / touchOffset.y));

        // Set new scale
        this.renderer.setSpriteScale(0, newScale);
        this.dirty = true;

        // Add finger travel
        oldMid.x += (midX - downX);
        oldMid.y += (midY - downY);

        // Move
        this.renderer.offsetAll(oldMid.x, oldMid.y);
        this.requestRender();
    }

    @Override
    public final void onAnimationStart() {
        // Touch handling is off while Flinger animates, so gestures cannot fight the animation.
        this.tracker.active = false;
    }

    @Override
    public final void onAnimationEnd() {
        this.tracker.active = true;
        this.dirty = true;
    }

    @Override
    public final void onCancel() {
        if (listener != null) listener.onEvent(2);
    }

    @Override
    public final void onEnd() {
        if (listener != null) listener.onEvent(3);
    }

    @Override
    public final void onDrag(float x, float y, float offsetX, float offsetY) {
        this.inTouch = true;
        if (this.dragging) {
            this.fireEvent(5);
            this.dragging = false;
        } else if (this.pinching) onFlick(x, y, offsetX, offsetY);
        this.inTouch = false;
    }

    @Override
    public final void onTap(float x, float y) {
        // Called when a pinch ends by any action other than down, move or pointer-up. The zoom and
        // position are clamped around the last midpoint.
        this.flinger.clampPosition(x, y);
    }

    @Override
    public final void onLongPress() {
        if (this.tracker.active && isEnabled())
            fireEvent(6);
    }
}
