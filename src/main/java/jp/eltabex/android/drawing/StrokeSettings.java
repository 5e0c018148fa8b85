/*
 * Plain holder of brush stroke parameters whose public fields are read and written directly. reset
 * restores default values and copyFrom copies another instance field by field.
 */
package jp.eltabex.android.drawing;

public class StrokeSettings {
    public int offsetX = 0;
    public int offsetY = 0;
    public float opacity = 0.8f;
    public int colorIndex = -1;
    public int mode = 0;
    public float rotation = 1f;
    public float originX = 0;
    public float originY = 0;
    public float radius = 0;
    public float hardness = 0;
    public float scale = 0;
    public int steps = 2;

    /**
     * Because reset runs here, mode ends up -1 instead of the 0 from its declaration, while steps
     * keeps 2.
     */
    public StrokeSettings() {
        reset();
    }

    /**
     * rotation and originY have no parameters and keep their defaults.
     */
    public StrokeSettings(int offsetX, int offsetY, float opacity, int colorIndex, int mode,
                          float scale, float originX, float radius, float hardness, int steps) {
        // reset is not called in this constructor, so fields not passed in keep their declared
        // values.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.opacity = opacity;
        this.colorIndex = colorIndex;
        this.mode = mode;
        this.scale = scale;
        this.originX = originX;
        this.radius = radius;
        this.hardness = hardness;
        this.steps = steps;
    }

    // Restores defaults for every field except steps.
    public final void reset() {
        // Steps is kept because it is left out here, while copyFrom does overwrite it.
        offsetX = 0;
        offsetY = 0;
        opacity = 0.8f;
        colorIndex = -1;
        mode = -1;
        rotation = 1f;
        originX = 0;
        originY = 0;
        radius = 0;
        hardness = 0;
        scale = 0;
    }

    /**
     * All twelve fields are primitives, so the two instances share no state afterwards.
     */
    public final void copyFrom(StrokeSettings other) {
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        opacity = other.opacity;
        colorIndex = other.colorIndex;
        mode = other.mode;
        rotation = other.rotation;
        originX = other.originX;
        originY = other.originY;
        radius = other.radius;
        hardness = other.hardness;
        scale = other.scale;
        steps = other.steps;
    }
}
