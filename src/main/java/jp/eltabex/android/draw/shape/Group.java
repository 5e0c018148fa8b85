/*
 * Extends Rect with its own StrokeSettings, so a Group carries both a box and the settings
 * LayerRenderer uses to pick the drawn outline. Each Group keeps its own effect object, and copies
 * go through copyFrom rather than sharing the reference.
 */
package jp.eltabex.android.draw.shape;

import jp.eltabex.android.drawing.StrokeSettings;

public final class Group extends Rect {
    /**
     * Final and created per instance, so setWithEffect and copyGroupTo write into it instead of
     * replacing it.
     */
    public final StrokeSettings effect = new StrokeSettings();

    /**
     * The loop runs to the shorter of the two lengths; both arrays must hold non-null elements up
     * to it.
     */
    public static void copyAll(Group[] dst, Group[] src) {
        int n = dst.length;
        int length = src.length;
        if (length < n) {
            n = length;
        }
        for (int i = 0; i < n; i++) {
            src[i].copyGroupTo(dst[i]);
        }
    }

    public final void setWithEffect(float left, float top, float width, float height, StrokeSettings settings) {
        this.alpha = 0.3f;
        this.value = 0;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.angle = 0;
        this.flag = 0;
        this.param = 0;

        // A null settings argument resets the effect rather than keeping the previous values.
        if (settings == null) {
            this.effect.reset();
        } else {
            this.effect.copyFrom(settings);
        }
    }

    public final void copyGroupTo(Group dst) {
        super.copyTo(dst);
        dst.effect.copyFrom(this.effect);
    }
}
