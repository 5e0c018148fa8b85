/*
 * Keeps touch state for one controller, including start, last and current points, pointer id, tap
 * count, velocity and press and cancel flags, and forwards events to a DragListener. A pending
 * long press is held in longPressRunnable and removed from the main-looper Handler by
 * cancelPending. reset ends a press in progress by reporting a zero-length drag at the start point
 * before clearing the flags.
 */
package jp.eltabex.android.gesture;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import jp.eltabex.android.Dimens;

public final class DragController {
    DragListener listener = null;
    double threshold = 20.0;
    public boolean active = false;
    PointF startPoint = new PointF();
    PointF lastPoint = new PointF();
    int pointerId = -1;
    double lastTime = -1.0;
    boolean moved = false;
    int tapCount = 0;
    long downTime = 0;
    float velocity = 0f;
    boolean pressed = false;
    boolean cancelled = false;
    PointF currentPoint = new PointF();
    /**
     * Bound to the main looper, so runnables posted to it, such as DragController$1, run on the
     * main thread whatever thread posted them.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable longPressRunnable = null;

    public DragController() {
        super();
        // The 20.0 initializer is overwritten here, so the threshold comes from Dimens.
        threshold = Dimens.dragThreshold();
    }

    /**
     * The points, downTime and active are left as they are, and a pending long press is not
     * cancelled here.
     */
    final void reset() {
        if (pressed) {
            dispatchScroll(startPoint.x, startPoint.y, startPoint.x, startPoint.y);
            pressed = false;
        }
        pointerId = -1;
        lastTime = -1.0;
        moved = false;
        pressed = false;
        cancelled = false;
        tapCount = 0;
        velocity = 0f;
    }

    /**
     * Forwards only to onDrag, and a null listener drops the event.
     */
    final void dispatchScroll(float x1, float y1, float x2, float y2) {
        if (listener != null) {
            listener.onDrag(x1, y1, x2, y2);
        }
    }

    /**
     * Clearing the field after removal makes a second call do nothing.
     */
    final void cancelPending() {
        if (longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
    }

    /**
     * Reports onCancel, not onEnd.
     */
    final void dispatchFinish() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * DragController and DragController$1 call onDrag, onCancel and onLongPress on this listener.
     */
    public interface DragListener {
        void onPinch(float x1, float y1, float x2, float y2, float scale);

        void onMoveStart(float startX, float startY);

        void onScrollStart(float x1, float y1, float x2, float y2);

        void onMoveUpdate(float curX, float curY);

        void onScrollUpdate(float x1, float y1, float x2, float y2);

        void onTap(float x, float y);

        void onDrag(float x1, float y1, float x2, float y2);

        void onFlick(float x1, float y1, float x2, float y2);

        void onEnd();

        void onCancel();

        void onLongPress();
    }
}
