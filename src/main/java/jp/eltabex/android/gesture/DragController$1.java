/*
 * Holds a DragController and, when run, reads that controller's listener, startPoint and
 * longPressRunnable fields directly, which the shared package allows.
 */
package jp.eltabex.android.gesture;

// Reports a long press to the listener, then clears the pending callback.
final class DragController$1 implements Runnable {
    final DragController dragController;

    DragController$1(DragController dragController) {
        super();
        this.dragController = dragController;
    }

    @Override
    public final void run() {
        if (dragController.listener != null) {
            DragController.DragListener dl = dragController.listener;
            float x = dragController.startPoint.x;
            float y = dragController.startPoint.y;
            dl.onLongPress();
        }
        // This runs even when there is no listener, so a later cancelPending finds nothing to
        // remove.
        dragController.longPressRunnable = null;
    }
}
