/*
 * Animates the zoom and center of one sprite in a SpriteRenderer toward a target over a run of
 * ticks at about 60 per second. computeZoom and clampPosition pick the target. They store a
 * duration from dampen in scaleResult and then call startFling. startFling splits the change into
 * per-tick steps weighted by the cube of the frames left, so early ticks move most. A Timer fires
 * the ticks and posts each one to a Handler. Each tick calls finishFling, which snaps to the exact
 * target once frameCount reaches zero and then calls the Callback.
 */
package jp.eltabex.android.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.eltabex.android.settings.MathUtils;

public final class Flinger {
    static final float FPS = 60.0f;
    /**
     * Length of one tick in seconds, 1/60. Dividing a duration in seconds by it gives a frame
     * count: 0.5 s gives about 30 ticks.
     */
    static final float DAMPING_FACTOR = 1.0f / FPS;

    /**
     * Told when an animation begins and ends. PieceView registers itself here and turns its touch
     * tracker off for the length of a fling.
     */
    Callback listener = null;
    PieceView view = null;
    SpriteRenderer renderer = null;
    int pageIndex = 0;
    private Timer timer = null;
    /**
     * Duration in seconds set by dampen just before each startFling call. startFling reads it, so
     * it must be assigned first.
     */
    private float scaleResult = 0.0f;
    /**
     * Ticks still to run. It counts down by one per tick, and finishFling acts only once it is
     * zero or less.
     */
    int frameCount = 0;
    /**
     * Scale change per cubed frame. A tick with k frames left adds accel * k^3.
     */
    float accel = 0.0f;
    private float targetZoom = 0.0f;
    /**
     * Position change per cubed frame, weighted the same way as accel.
     */
    PointF velocity = new PointF();
    PointF position = new PointF();
    private PointF endPosition = new PointF();
    private PointF startCenter = new PointF();
    private float startZoom = 0.0f;
    /**
     * Bound to the thread that built this object. Timer ticks are posted here, so renderer and
     * view changes run on that thread and not on the Timer's own thread.
     */
    Handler handler = new Handler();

    /**
     * Bounds of the duration, in seconds, that dampen returns.
     */
    private float dampFrom = 0.3f,
                  dampTo   = 0.5f;
    private int frameDelay = (int) (1.0f / FPS * 1000.0f);   // ~16ms

    private float clampedZoom = 0.0f;
    private RectF viewRect = new RectF();
    private RectF contentRect = new RectF();

    /**
     * Scale limits used by clampPosition. PieceView.setScaleRange keeps them the same as its own.
     */
    float maxScale = 2.0f,
          minScale = 0.5f;

    //==================== Inner Classes ====================

    public interface Callback {
        void onAnimationStart();
        void onAnimationEnd();
    }

    public Flinger(PieceView view) {
        this.view = view;
        this.renderer = view.renderer;
        this.pageIndex = 0;
    }

    //==================== Sprite Positioning ====================

    private void startFling(PointF endPos, float targetScale) {
        // A running animation is ended first. Forcing frameCount to zero makes finishFling snap it
        // to its old target and cancel its timer. This must happen before targetZoom and
        // endPosition are overwritten below.
        if (this.timer != null) {
            this.frameCount = 0;
            this.finishFling();
        }
        if (this.listener != null)
            this.listener.onAnimationStart();

        this.targetZoom = targetScale;
        this.endPosition.set(endPos);

        float dt = this.DAMPING_FACTOR;
        float scale = this.scaleResult;
        this.frameDelay = (int) (dt * 1000.0f);   // ~16ms
        // Example: a duration of 0.3 s gives about 18 ticks, and 0.5 s gives about 30.
        this.frameCount = (int) (scale / dt);

        // Prevent division by zero when scale is too small
        if (this.frameCount <= 0) return;

        // Calculate v
        float triangular = this.frameCount * 0.5f * (this.frameCount + 1.0f);
        float v = triangular * triangular;

        // Calculate scale step
        this.accel = (targetScale - this.renderer.getSpriteScale(this.pageIndex)) / v;

        // Calculate offset
        this.position = this.renderer.getSpriteCenter(this.pageIndex);
        this.position.x -= 0.0f;
        this.position.y -= 0.0f;
        this.velocity.set(endPos);
        this.velocity.x = (this.velocity.x - this.position.x) / v;
        this.velocity.y = (this.velocity.y - this.position.y) / v;

        // Start timer
        this.timer = new Timer();
        // Runs immediately and then every frameDelay ms, with fixed delay, on the Timer's thread.
        // The body only posts the real work to handler.
        this.timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                Flinger.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        float frameCubed = Flinger.this.frameCount * Flinger.this.frameCount * Flinger.this.frameCount;
                        // Reads the sprite's scale again on every tick. The cubed steps therefore
                        // add up to targetZoom only if nothing else changes that scale during the
                        // animation.
                        float newScale = Flinger.this.renderer.getSpriteScale(Flinger.this.pageIndex) + Flinger.this.accel * frameCubed;
                        Flinger.this.position.x += Flinger.this.velocity.x * frameCubed;
                        Flinger.this.position.y += Flinger.this.velocity.y * frameCubed;
                        Flinger.this.renderer.setSpriteScale(Flinger.this.pageIndex, newScale);
                        Flinger.this.view.centerOn(Flinger.this.position.x, Flinger.this.position.y);
                        Flinger.this.view.requestRenderNow();
                        Flinger.this.frameCount--;
                        // Does nothing until the last tick. That tick snaps scale and center to
                        // the exact targets, which removes the float rounding built up over the
                        // steps.
                        Flinger.this.finishFling();
                    }
                });
            }
        }, 0L, this.frameDelay);
    }

    /**
     * Maps distance linearly from [0, maxDist] onto [dampFrom, dampTo]. A negative distance gives
     * dampFrom and a larger one gives dampTo. Example: distance 100 with maxDist 200 gives 0.3 +
     * 0.2 * 0.5 = 0.4.
     */
    private float dampen(float distance, float maxDist) {
        float minDamp = this.dampFrom,
              maxDamp = this.dampTo,
              damping = minDamp;
        if (!(distance < 0)) {
            if (distance > maxDist) {
                damping = maxDamp;
            } else {
                float step = maxDamp - minDamp;
                damping += step * distance / maxDist;
            }
        }
        return damping;
    }

    /**
     * Bases the duration on how much the sprite's longer frame edge changes. Growth is measured
     * against a quarter of the view width, and shrinking against twice the view width. Example:
     * edge 1000, scale 1 to 1.5, view width 800. The change is 500, which exceeds 200, so the
     * duration is 0.5 s. Returns that duration.
     */
    public final float computeZoom(float newZoom, PointF endPos) {
        Sprite sprite = this.renderer.getSprite(this.pageIndex);
        PointF view = new PointF(this.renderer.viewWidth, this.renderer.viewHeight);

        // Preserve current frame
        this.startCenter = this.renderer.getSpriteCenter(this.pageIndex);
        this.startZoom = this.renderer.getSpriteScale(this.pageIndex);

        float longEdge = Math.max(sprite.frame.width, sprite.frame.height);
        // The old size comes from the sprite's own scale field, while startZoom comes from
        // getSpriteScale.
        float prev = longEdge * sprite.scale;
        float next = longEdge * newZoom;
        float dampRange = next - prev;

        float min;
        if (dampRange > 0.0f) {
            min = view.x * 0.25f;
        } else {
            min = view.x * 2.0f;
        }
        this.scaleResult = this.dampen(Math.abs(dampRange), min);
        this.startFling(endPos, newZoom);
        return this.scaleResult;
    }

    /**
     * Has no effect while ticks remain. A caller that wants to stop early must set frameCount to
     * zero first.
     */
    final void finishFling() {
        if (this.frameCount <= 0) {
            // Apply final zoom and position
            this.renderer.setSpriteScale(this.pageIndex, this.targetZoom);
            this.view.centerOn(this.endPosition.x, this.endPosition.y);

            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.listener != null)
                listener.onAnimationEnd();
        }
    }

    //-- Clamp sprite zoom to the scale range and pull it back into view
    public final void clampPosition(float preX, float preY) {
        this.viewRect.top    = 0.0f;
        this.viewRect.left   = 0.0f;
        this.viewRect.right  = this.renderer.viewWidth;
        this.viewRect.bottom = this.renderer.viewHeight;
        this.contentRect.left   = 0.0f;
        this.contentRect.top    = 0.0f;
        this.contentRect.right  = this.renderer.viewWidth;
        this.contentRect.bottom = this.renderer.viewHeight;

        // Calculate destination position/zoom
        float zoom = this.renderer.getSpriteScale(this.pageIndex);
        PointF endPosition = this.renderer.getSpriteCenter(this.pageIndex);
        PointF startPosition = new PointF(endPosition.x, endPosition.y);
        PointF startPivot = new PointF();
        PointF endPivot = new PointF();
        RectF endRect = this.renderer.getSpriteRect(this.pageIndex);
        RectF spriteRect = this.renderer.getSpriteRect(this.pageIndex);
        float endZoom = zoom;
        boolean compensated = false;
        boolean moveOffset = false;
        // Zoomed in too far. The touch point is turned into content coordinates at the old zoom.
        // The scale is then set to maxScale for a moment so that the center and rect below are
        // read at the clamped size.
        if (zoom > this.maxScale) {
            // Zoom > maxScale: zoom clamped to maxScale.
            endZoom = this.maxScale;

            // viewport coord -> content coord
            this.clampedZoom = endZoom;
            startPivot.x = (preX - endRect.left) / zoom;
            startPivot.y = (preY - endRect.top) / zoom;
            this.renderer.setSpriteScale(this.pageIndex, endZoom);
            this.renderer.fillSpriteCenter(this.pageIndex, endPosition);
            compensated = true;
            moveOffset = true;
        } else if (zoom < this.minScale) {
            // Zoom < minScale: zoom clamped to minScale.
            this.renderer.fillSpriteCenter(this.pageIndex, endPosition);

            endZoom = this.minScale;
            this.clampedZoom = endZoom;
            startPivot.x = (preX - endRect.left) / zoom;
            startPivot.y = (preY - endRect.top) / zoom;
            this.renderer.setSpriteScale(this.pageIndex, this.minScale);
            moveOffset = true;
        }

        // Content settings
        this.renderer.fillSpriteRect(this.pageIndex, endRect);
        // Only after a maxScale clamp: the rect is moved so the content point that was under
        // preX/preY at the old zoom lands under it again at endZoom. The target center moves by
        // the pivot difference times endZoom.
        if (compensated) {
            float width = endRect.width();
            float height = endRect.height();
            endRect.left = endPosition.x - width * 0.5f;
            endRect.top  = endPosition.y - height * 0.5f;
            endRect.left += (spriteRect.width() - width) * 0.5f;
            endRect.top  += (spriteRect.height() - height) * 0.5f;

            // viewport coord -> content coord at the clamped zoom
            endPivot.x = (preX - endRect.left) / endZoom;
            endPivot.y = (preY - endRect.top) / endZoom;

            // Correct position for compensation
            endPosition = new PointF(startPosition.x, startPosition.y);
            endPosition.x -= ((startPivot.x - endPivot.x) * endZoom);
            endPosition.y -= ((startPivot.y - endPivot.y) * endZoom);
            endRect.left -= ((startPivot.x - endPivot.x) * endZoom);
            endRect.top  -= ((startPivot.y - endPivot.y) * endZoom);
            endRect.right  = endRect.left + width;
            endRect.bottom = endRect.top + height;
        }

        // Alignment correction
        float vw = this.renderer.viewWidth;
        float vh = this.renderer.viewHeight;
        // If an edge has crossed the middle of the view, the target center is set so that edge
        // lands exactly on the middle. That center is the view's half width plus or minus half the
        // rect's width.
        if (endRect.left > vw * 0.5f) {
            endPosition.x = (this.viewRect.width() * 0.5f) + (endRect.width() * 0.5f);
            moveOffset = true;
        }
        if (endRect.top > vh * 0.5f) {
            endPosition.y = this.viewRect.height() * 0.5f + (endRect.height() * 0.5f);
            moveOffset = true;
        }
        if (endRect.right < vw * 0.5f) {
            endPosition.x = this.viewRect.width() * 0.5f - (endRect.width() * 0.5f);
            moveOffset = true;
        }
        if (endRect.bottom < vh * 0.5f) {
            endPosition.y = this.viewRect.height() * 0.5f - (endRect.height() * 0.5f);
            moveOffset = true;
        }
        // Both clamp branches set moveOffset, so any scale applied for measuring is put back here.
        // The fling then starts from the real zoom. Its duration comes from the distance to the
        // target center, measured against half of the shorter view side.
        if (moveOffset) {
            this.renderer.setSpriteScale(this.pageIndex, zoom);
            float edge = Math.min(vw, vh) * 0.5f;
            PointF startGap = this.renderer.getSpriteCenter(this.pageIndex);
            this.scaleResult = this.dampen((float) MathUtils.distance(startGap.x, startGap.y, endPosition.x, endPosition.y), edge);
            this.startFling(endPosition, endZoom);
        }
    }
}
