/*
 * Stores an ellipse's centre, two radii, rotation, alpha, a hidden code and a value x.
 * LayerRenderer scales a copy of it and fills a rotated oval mask from these fields.
 */
package jp.eltabex.android.draw.shape;

public final class Oval {
    public float alpha;
    public float centerX;
    public float centerY;
    public float angle;
    public int hidden;
    public float radiusX;
    public float radiusY;
    public float x;

    public Oval() {
        this.alpha = 0;
        this.x = 0;
        this.radiusX = 0;
        this.radiusY = 0;
        this.angle = 0;
        this.centerX = 0;
        this.centerY = 0;
        this.hidden = 0;
    }

    /**
     * Sets alpha to 1 and clears angle and hidden, so a freshly set oval is unrotated with hidden
     * at 0.
     */
    public final void set(float x, float radiusX, float radiusY, float centerX, float centerY) {
        this.alpha = 1;
        this.x = x;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.angle = 0;
        this.centerX = centerX;
        this.centerY = centerY;
        this.hidden = 0;
    }

    public final void copyTo(Oval dst) {
        dst.alpha = this.alpha;
        dst.x = this.x;
        dst.radiusX = this.radiusX;
        dst.radiusY = this.radiusY;
        dst.angle = this.angle;
        dst.centerX = this.centerX;
        dst.centerY = this.centerY;
        dst.hidden = this.hidden;
    }
}
