package jp.eltabex.android.settings;

/**
 * Array copy helpers that ignore copy failures.
 */
public final class ArrayUtils {
    /**
     * Copy a float array via {@code System.arraycopy}, swallowing any
     * exception into a silent no-op.
     */
    public static void copyFloats(float[] src, float[] dst, int count) {
        try {
            // On a null or short array, or a count that is too large, nothing is reported; dst may
            // be left untouched.
            System.arraycopy(src, 0, dst, 0, count);
        } catch (Exception ingored) {
        }
    }

    /** Bounded byte array copy with the same defensive semantics. */
    public static void copyBytes(byte[] src, byte[] dst, int count) {
        try {
            System.arraycopy(src, 0, dst, 0, count);
        } catch (Exception ingored) {
        }
    }

    /** Bounded int array copy, same defensive contract as the others. */
    public static void copyInts(int[] src, int[] dst, int count) {
        try {
            System.arraycopy(src, 0, dst, 0, count);
        } catch (Exception ingored) {
        }
    }
}
