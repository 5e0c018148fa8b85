/*
 * Holds an image as a raw byte array together with its width, height, byte count and a scale
 * factor, and BlurUtils uses it as an RGBA source and target. allocate sizes a fresh array.
 * copyFrom and copyPixelsIfSameSize deep-copy bytes from another buffer, while assignFrom shares
 * that buffer's array.
 */
package jp.eltabex.android.drawing;

import jp.eltabex.android.settings.ArrayUtils;

public final class PixelBuffer {
    public int width;
    public int height;
    public byte[] pixels;
    public int size;
    public float scale;

    public PixelBuffer() {
        reset();
    }

    /**
     * Unlike reset, this keeps scale.
     */
    private void clearData() {
        width = 0;
        height = 0;
        size = 0;
        pixels = null;
    }

    public final void reset() {
        width = 0;
        height = 0;
        size = 0;
        scale = 0.0f;
        pixels = null;
    }

    /**
     * A non-positive argument leaves the buffer empty. For example, 640x480 with 4 channels gives
     * a size of 1228800.
     */
    public final void allocate(int w, int h, int channels) {
        clearData();
        if (w <= 0 || h <= 0 || channels <= 0) {
            return;
        }
        width = w;
        height = h;
        size = w * h * channels;
        try {
            pixels = new byte[size];
        } catch (OutOfMemoryError e) {
            clearData();
        }
    }

    /**
     * The array is reallocated only when the lengths differ. A null src or null src.pixels returns
     * false, and by then the size fields may already hold src's values.
     */
    public final boolean copyFrom(PixelBuffer src) {
        try {
            width = src.width;
            height = src.height;
            size = src.size;
            scale = src.scale;
            if (pixels == null || pixels.length != src.pixels.length) {
                pixels = new byte[src.pixels.length];
            }
            ArrayUtils.copyBytes(src.pixels, pixels, pixels.length);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    public final int byteLength() {
        return pixels != null ? pixels.length : 0;
    }

    /**
     * The array is shared, not copied, so later writes through either buffer show in both. Scale
     * is not touched.
     */
    public final void assignFrom(PixelBuffer src) {
        width = src.width;
        height = src.height;
        size = src.byteLength();
        pixels = src.pixels;
    }

    /**
     * Unlike copyFrom, this never reallocates or changes dimensions, and returns false unless both
     * arrays and sizes match.
     */
    public final boolean copyPixelsIfSameSize(PixelBuffer src) {
        if (pixels != null && src != null && src.pixels != null) {
            if (pixels.length == src.pixels.length && width == src.width && height == src.height) {
                ArrayUtils.copyBytes(src.pixels, pixels, pixels.length);
                return true;
            }
        }
        return false;
    }
}
