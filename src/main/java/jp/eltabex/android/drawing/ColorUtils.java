/*
 * Converts float opacities in the range 0 to 1 into 8-bit channel values and combines them with
 * packed ARGB ints.
 */
package jp.eltabex.android.drawing;

public final class ColorUtils {
    /**
     * The opacity byte goes into red, green and blue with alpha fixed at 255. For example, 0.5
     * gives 127, which is 0xFF7F7F7F.
     */
    public static int toAlpha(float opacity) {
        int a = (int) (opacity * 255);
        return 0xFF000000 | (a << 16) | (a << 8) | a;
    }

    public static int getAlpha(int argb) {
        // The mask is needed because >> keeps the sign bit of the int.
        return (argb >> 24) & 0xFF;
    }

    public static int withAlpha(int argb, float opacity) {
        int alpha = (int) (opacity * 255);
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    public static boolean isSentinel(int[] arr) {
        return arr.length > 0 && arr[0] == 0x01FFFFFF;
    }

    /**
     * Scales the existing alpha instead of replacing it: alpha 200 at 0.5 gives 100.
     */
    public static int multiplyAlpha(int argb, float opacity) {
        int a = (int) (((argb >> 24) & 0xFF) * opacity);
        return (argb & 0x00FFFFFF) | (a << 24);
    }
}
