/*
 * Holds a 3×3 float matrix as nine public row-column fields, with a field-by-field copy into
 * another instance and an exact inequality test.
 */
package jp.eltabex.android.matrix;

/**
 * 3×3 行列
 */
public final class Matrix3 {

	public float m00, m01, m02;
	public float m10, m11, m12;
	public float m20, m21, m22;

	public final void copyTo(Matrix3 other) {
		other.m00 = m00;
		other.m01 = m01;
		other.m02 = m02;
		other.m10 = m10;
		other.m11 = m11;
		other.m12 = m12;
		other.m20 = m20;
		other.m21 = m21;
		other.m22 = m22;
	}

	/**
	 * Uses !=, so a NaN entry always counts as different while 0.0 and -0.0 count as equal.
	 */
	public final boolean differs(Matrix3 other) {
		return (m00 != other.m00) || (m01 != other.m01) || (m02 != other.m02)
				|| (m10 != other.m10) || (m11 != other.m11)
				|| (m12 != other.m12) || (m20 != other.m20)
				|| (m21 != other.m21) || (m22 != other.m22);
	}
}
