package jp.eltabex.android.drawing;

import android.graphics.RectF;

public final class RectFactory {
    /**
     * The third and fourth arguments are sizes, not right and bottom.
     */
    public static RectF create(float left, float top, float width, float height) {
        // Example: create(10, 20, 30, 40) gives right 40 and bottom 60.
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Moves the origin back to 0,0, so a reused rect does not drift between rebuilds.
     */
    public static void setSize(RectF rect, float width, float height) {
        // The rect's old left and top are dropped.
        rect.set(0, 0, width, height);
    }
}
