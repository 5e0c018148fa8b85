/*
 * Stores a circle's centre, radius, rotation, a mode code, an alpha and a value x in public fields
 * that callers read and write directly; copyTo duplicates all seven so a copy can be changed
 * alone.
 */
package jp.eltabex.android.draw.shape;

public final class Circle {
    public float alpha;
    public float centerX;
    public float centerY;
    public int mode;
    public float angle;
    public float x;
    public float radius;

    public Circle() {
        this.alpha = 0;
        this.x = 0;
        this.radius = 0;
        this.angle = 0;
        this.centerX = 0;
        this.centerY = 0;
        this.mode = 0;
    }

    /**
     * Sets alpha to 1 and clears angle and mode, unlike the constructor, which leaves alpha at 0.
     */
    public final void set(float x, float radius, float centerX, float centerY) {
        this.alpha = 1;
        this.x = x;
        this.radius = radius;
        this.angle = 0;
        this.centerX = centerX;
        this.centerY = centerY;
        this.mode = 0;
    }

    public final void copyTo(Circle dst) {
        dst.alpha = this.alpha;
        dst.x = this.x;
        dst.radius = this.radius;
        dst.angle = this.angle;
        dst.centerX = this.centerX;
        dst.centerY = this.centerY;
        dst.mode = this.mode;
    }
}
