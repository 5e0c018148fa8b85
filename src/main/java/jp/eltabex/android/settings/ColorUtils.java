package jp.eltabex.android.settings;

/**
 * Color and byte-packing helpers.
 */
public final class ColorUtils {
    /** Extracts the alpha byte of a packed ARGB color. */
    public static int getAlpha(int color) {
        return (color >> 24) & 0xFF;
    }

    /**
     * Read three big-endian bytes starting at {@code src[offset]} as an opaque ARGB int.
     */
    public static int readArgb(byte[] src, int offset) {
        int r = (src[offset + 0] & 0xFF) << 16;
        int g = (src[offset + 1] & 0xFF) << 8;
        int b = src[offset + 2] & 0xFF;
        // Example: bytes 0x12, 0x34, 0x56 give 0xFF123456.
        return 0xFF000000 | r | g | b;
    }

    /** Copy alpha/red/green/blue of {@code color} into a 4-element float RGBA array. */
    public static void colorToFloats(float[] dst, int color) {
        // The output order is RGBA even though the input is ARGB: alpha goes to dst[3].
        dst[3] = ((color >> 24) & 0xFF) / 255.0f;
        dst[0] = ((color >> 16) & 0xFF) / 255.0f;
        dst[1] = ((color >> 8) & 0xFF) / 255.0f;
        dst[2] = (color & 0xFF) / 255.0f;
    }

    /** Write the red, green and blue bytes of {@code color} into {@code dst[0..2]}. */
    public static void writeRgb(byte[] dst, int color) {
        // dst must hold at least 3 bytes; alpha is dropped.
        dst[0] = (byte) ((color >> 16) & 0xFF);
        dst[1] = (byte) ((color >> 8) & 0xFF);
        dst[2] = (byte) (color & 0xFF);
    }
}
