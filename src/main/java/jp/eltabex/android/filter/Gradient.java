/*
 * Holds a color code, a method and an opacity; the no-argument constructor zeroes all three, while
 * the two-argument one sets opacity to 1.0.
 */
package jp.eltabex.android.filter;

public final class Gradient {
    public int method;
    public float opacity;
    public int colors;

    public Gradient() {
        this.method = 0;
        this.opacity = 0.0f;
        this.colors = 0;
    }

    public Gradient(int colors, int method) {
        this.colors = colors;
        this.method = method;
        this.opacity = 1.0f;
    }
}
