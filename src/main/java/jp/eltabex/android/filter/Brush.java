/*
 * Holds brush parameters with two level slots. Mode 1 sends getLevel and setLevel to levelAlt and
 * every other mode to level, so changing mode switches which stored value is active without losing
 * the other.
 */
package jp.eltabex.android.filter;

public final class Brush {
    public int source = -1;
    public int target = -1;
    public float level = 0.0f;
    public float levelAlt = 0.0f;
    public float scale = 0.0f;
    public float offset = 0.0f;
    public float spread = 0.0f;
    public int mode = 0;

    public final float getLevel() {
        return this.mode != 1 ? this.level : this.levelAlt;
    }

    public final void setLevel(float value) {
        if (this.mode != 1) {
            this.level = value;
        } else {
            this.levelAlt = value;
        }
    }

    /**
     * Copies all eight fields into dst, including both level slots, whatever the current mode.
     */
    public final void copyTo(Brush dst) {
        dst.source = this.source;
        dst.target = this.target;
        dst.level = this.level;
        dst.levelAlt = this.levelAlt;
        dst.scale = this.scale;
        dst.mode = this.mode;
        dst.offset = this.offset;
        dst.spread = this.spread;
    }
}
