package jp.eltabex.android.filter;

public final class Vec3 {
    public float i = 0.0f;
    public float j = 0.0f;
    public float k = 0.0f;

    /**
     * This writes this vector's components into the argument.
     */
    public final void copyFrom(Vec3 dst) {
        dst.i = this.i;
        dst.j = this.j;
        dst.k = this.k;
    }
}
