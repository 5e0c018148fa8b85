package jp.eltabex.android.settings;

import android.graphics.PointF;

/**
 * Small math helpers.
 */
public final class MathUtils {
    /** Euclidean distance between two points. */
    public static double distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Round half-away-from-zero. */
    public static int roundToInt(float n) {
        // Example: -2.5 gives -3 and 2.5 gives 3.
        if (n < 0.0f) return (int) (n - 0.5f);
        return (int) (n + 0.5f);
    }

    /**
     * Tolerance comparison with a 1e-5 epsilon. Returns 0 when the two values
     * are within 1e-5 of each other, otherwise -1.
     */
    public static int floatEquals(float a, float b) {
        float d = a - b;
        // A NaN difference fails both tests, so NaN never compares equal.
        if (!(-1.0E-5f < d) || !(d < 1.0E-5f)) {
            return -1;
        }
        return 0;
    }

    /** ceil(log2(x)). */
    public static int log2Ceil(int x) {
        // Example: 5 gives 3 and 8 gives 3. For x of 0 or below, the log is -infinity or NaN.
        return (int) Math.ceil(Math.log(x) / Math.log(2.0d));
    }

    /** Returns {@code v} if it lies in [0, 2], otherwise {@code def}. */
    public static int clampOrDefault(int v, int def) {
        return (v < 0 || v > 2) ? def : v;
    }

    /** Sets {@code p} to the midpoint of the two points. */
    public static void setMidpoint(PointF p, float x1, float y1, float x2, float y2) {
        p.set((x1 + x2) * 0.5f, (y1 + y2) * 0.5f);
    }

    /** Wrap an angle into the 0 to 360 degree range. */
    public static float normalizeDegrees(float deg) {
        // Exactly 360 is returned unchanged, while values above it end in [0, 360). Large
        // magnitudes loop many times.
        if (deg < 0.0f) {
            while (deg < 0.0f) deg += 360.0f;
        } else if (deg > 360.0f) {
            while (deg >= 360.0f) deg -= 360.0f;
        }
        return deg;
    }

    /** {@code a / b} returning 0 when {@code b} is exactly zero. */
    public static float safeDivide(float a, float b) {
        return (b == 0.0f) ? 0.0f : a / b;
    }
}
