package jp.eltabex.android.settings;

/** Tolerant {@code Integer.parseInt} wrapper. */
public final class IntParser {
    /** Parse {@code s} as a base-10 int. Any exception → {@code fallback}. */
    public static int parseIntOrDefault(String s, int fallback) {
        try {
            // null, blank or out-of-range text yields fallback.
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
