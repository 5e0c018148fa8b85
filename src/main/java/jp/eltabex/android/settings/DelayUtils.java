package jp.eltabex.android.settings;

public final class DelayUtils {
    /** Sleep the current thread for 100 ms; returns false if interrupted. */
    public static boolean pauseBriefly() {
        try {
            // On interrupt the interrupted flag stays cleared, because it is not restored.
            Thread.sleep(100L);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
