/*
 * Computes one uniform scale that fits a srcW by srcH rectangle inside maxW by maxH.
 */
package jp.eltabex.android.drawing;

public final class ScaleUtils {
    /**
     * Fits the longer side first, then shrinks if the other side overflows. For example, 400x100
     * into 200x40 gives 0.5, the height becomes 50, which is more than 40, so the scale becomes
     * 0.5 * 0.8 = 0.4.
     */
    public static float fitScale(int srcW, int srcH, int maxW, int maxH) {
        float scale;
        if (srcW > srcH) {
            scale = (float) maxW / srcW;
            float scaledH = scale * srcH;
            if (scaledH > (float) maxH) {
                scale *= (float) maxH / scaledH;
            }
        } else {
            scale = (float) maxH / srcH;
            float scaledW = scale * srcW;
            if (scaledW > (float) maxW) {
                scale *= (float) maxW / scaledW;
            }
        }
        return scale;
    }
}
