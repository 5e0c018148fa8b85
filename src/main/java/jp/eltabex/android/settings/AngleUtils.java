package jp.eltabex.android.settings;

public final class AngleUtils {
    /**
     * Reduce {@code n} modulo 24. Returns 0 for negative inputs.
     */
    public static int modulo24(int n) {
        // Example: 50 gives 2, and -3 gives 0.
        if (n < 0) return 0;
        while (true) {
            if (n < 24) return n;
            n -= 24;
            if (n < 0) return 0;
        }
    }
}
