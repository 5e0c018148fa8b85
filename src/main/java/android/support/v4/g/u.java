package android.support.v4.g;

/**
 * Update listener for r, called on every animation frame.
 */
public interface u {
    /**
     * This runs on every animation frame, so the work done here should stay short.
     */
    void a();
}
