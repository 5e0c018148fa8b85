/*
 * Holds three floats; copyFrom writes this instance's values into its argument, not the other way
 * round.
 */
package jp.eltabex.android.filter;

public final class Vec3 {
    public float first = 0.0f;
    public float second = 0.0f;
    public float third = 0.0f;

    public final void copyFrom(Vec3 dst) {
        dst.first = this.first;
        dst.second = this.second;
        dst.third = this.third;
    }
}
