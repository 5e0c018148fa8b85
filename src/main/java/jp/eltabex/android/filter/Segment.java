/*
 * Pairs a Matrix3 with an alpha that starts at 1.0; copyFrom pushes this alpha and matrix into its
 * argument, and differsFrom compares both.
 */
package jp.eltabex.android.filter;

import jp.eltabex.android.matrix.Matrix3;

public final class Segment {
    public Matrix3 state = new Matrix3();
    public float alpha = 1.0f;

    public final void copyFrom(Segment dst) {
        this.state.copyTo(dst.state);
        dst.alpha = this.alpha;
    }

    public final boolean differsFrom(Segment other) {
        return this.state.differs(other.state) || this.alpha != other.alpha;
    }
}
