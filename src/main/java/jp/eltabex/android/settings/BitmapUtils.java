/*
 * Stores pixel caches in the app's private files and provides Bitmap helpers. A cache file is a
 * 12-byte header of three big-endian ints (width, height, payload size) followed by the payload
 * bytes. saveCacheData writes that layout and readCacheData parses it back into a PixelBuffer. The
 * remaining methods check, recycle and pull bitmaps out of image views. They also read the EXIF
 * orientation of a file and apply it through a Matrix, and tint a bitmap while keeping its
 * per-pixel alpha.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.layout.DrawGuardView;

public final class BitmapUtils {
    /**
     * The success flag from readCacheData is dropped. A missing file or failed read still returns
     * a buffer, holding whatever fields were set before reading stopped.
     */
    public static PixelBuffer loadCacheData(final Context context, final String fileName) {
        final PixelBuffer pixelBuffer = new PixelBuffer();
        readCacheData(context, fileName, pixelBuffer);
        return pixelBuffer;
    }

    /**
     * Returns true when the header and payload were both read in full. It also returns true when
     * the header reads as zero or negative size, which clears the pixels. A header shorter than 12
     * bytes returns true too, leaving the buffer untouched. Returns false on an IOException or a
     * short payload read.
     */
    private static boolean readCacheData(final Context context, final String fileName, final PixelBuffer pixelBuffer) {
        final byte[] array = new byte[12];
        FileInputStream openFileInput = null;
        boolean b = false;
        BufferedInputStream bufferedInputStream = null;
        try {
            openFileInput = context.openFileInput(fileName);
            bufferedInputStream = new BufferedInputStream(openFileInput);
            if (bufferedInputStream.read(array, 0, 12) == 12) {
                pixelBuffer.width = ByteBuffer.wrap(array, 0, 4).getInt();
                pixelBuffer.height = ByteBuffer.wrap(array, 4, 4).getInt();
                final int dataSize = ByteBuffer.wrap(array, 8, 4).getInt();
                if (dataSize > 0) {
                    // The pixel array is reallocated only when the size differs from what the
                    // buffer reports, so a same-sized buffer reuses its array.
                    if (pixelBuffer.byteLength() != dataSize) {
                        pixelBuffer.size = dataSize;
                        pixelBuffer.pixels = new byte[pixelBuffer.size];
                    }
                    // A single read returning fewer than size bytes counts as failure, and the
                    // pixels are cleared rather than left half filled.
                    if (bufferedInputStream.read(pixelBuffer.pixels, 0, pixelBuffer.size) != pixelBuffer.size) {
                        pixelBuffer.size = 0;
                        pixelBuffer.pixels = null;
                    } else {
                        b = true;
                    }
                } else {
                    pixelBuffer.size = 0;
                    pixelBuffer.pixels = null;
                    b = true;
                }
            } else {
                b = true;
            }
        } catch (IOException ex) {
            // A missing or unreadable file leaves the result false.
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException ex) {
                }
            }
            if (openFileInput != null) {
                try {
                    openFileInput.close();
                } catch (IOException ex) {
                }
            }
        }
        return b;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so any existing file of that name is replaced. A 2x2 buffer
     * with size 16 produces a 28-byte file: 12 header bytes plus 16 pixel bytes. Returns false on
     * any IOException during writing, otherwise true.
     */
    public static boolean saveCacheData(final Context context, final String fileName, final PixelBuffer pixelBuffer) {
        FileOutputStream openFileOutput = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            openFileOutput = context.openFileOutput(fileName, 0);
            bufferedOutputStream = new BufferedOutputStream(openFileOutput);
            bufferedOutputStream.write(ByteBuffer.allocate(4).putInt(pixelBuffer.width).array(), 0, 4);
            bufferedOutputStream.write(ByteBuffer.allocate(4).putInt(pixelBuffer.height).array(), 0, 4);
            bufferedOutputStream.write(ByteBuffer.allocate(4).putInt(pixelBuffer.size).array(), 0, 4);
            if (pixelBuffer.pixels != null) {
                // The whole pixels array is written. A null array writes the header only.
                bufferedOutputStream.write(pixelBuffer.pixels, 0, pixelBuffer.pixels.length);
            }
            bufferedOutputStream.flush();
            openFileOutput.close();
        } catch (IOException ex) {
            return false;
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException ex) {
                }
            }
            if (openFileOutput != null) {
                try {
                    openFileOutput.close();
                } catch (IOException ex) {
                }
            }
        }
        return true;
    }

    public static boolean isNullOrRecycled(final Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
     */
    public static void recycleBitmap(final Bitmap bitmap) {
        if (!isNullOrRecycled(bitmap)) {
            bitmap.recycle();
        }
    }

    /**
     * Returns null unless the view currently shows a BitmapDrawable. The bitmap stays attached to
     * the view.
     */
    public static Bitmap extractBitmap(final DrawGuardView drawGuardView) {
        Bitmap bitmap = null;
        if (drawGuardView != null && drawGuardView.getDrawable() != null) {
            bitmap = null;
            if (drawGuardView.getDrawable() instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawGuardView.getDrawable()).getBitmap();
            }
        }
        return bitmap;
    }

    /**
     * The view is cleared before recycling, so it never holds a drawable whose bitmap is recycled.
     */
    public static void recycleImageView(final DrawGuardView drawGuardView) {
        if (drawGuardView != null && drawGuardView.getDrawable() != null && drawGuardView.getDrawable() instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) drawGuardView.getDrawable()).getBitmap();
            drawGuardView.setImageBitmap((Bitmap) null);
            recycleBitmap(bitmap);
        }
    }

    /**
     * Returns the EXIF Orientation tag as an int, expected to be 1 to 8. It returns 0 when the tag
     * is absent or not a number, or when opening the file throws.
     */
    public static int readOrientation(final String path) {
        int intValue = 0;
        try {
            final String value = new android.media.ExifInterface(path).getAttribute("Orientation");
            if (value != null) {
                intValue = Integer.parseInt(value);
            }
        } catch (Exception ex) {
        }
        return intValue;
    }

    /**
     * Maps an EXIF orientation to a flip and a rotation about the origin. 1 does nothing, 2 flips
     * X, 3 rotates 180, 4 flips Y, 5 flips Y and rotates 90, 6 rotates 90, 7 flips Y and rotates
     * 270, 8 rotates 270. createBitmap shifts the transformed bounds back to the origin, so
     * negative coordinates are fine. For example, orientation 6 at scale 0.5 turns a 400x300 image
     * into 150x200. The source bitmap is not recycled. Returns null only for a null input.
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, final int orientation, final float scale) {
        if (bitmap == null) {
            return null;
        }
        final Matrix matrix = new Matrix();
        matrix.reset();
        // These starting values are what case 7 uses unchanged. Case 8 only resets scaleY.
        float rotation = 270.0f;
        float scaleY = -1.0f;
        float scaleX = 1.0f;
        switch (orientation) {
            default:
                // An unknown orientation at scale 1 returns a plain copy. At any other scale it
                // falls through and is scaled like orientation 1.
                if (scale == 1.0f) {
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                // otherwise scale only, as for orientation 1
            case 1:
                rotation = 0.0f;
                scaleY = 1.0f;
                break;
            case 2:
                rotation = 0.0f;
                scaleY = 1.0f;
                scaleX = -1.0f;
                break;
            case 3:
                rotation = 180.0f;
                scaleY = 1.0f;
                break;
            case 4:
                rotation = 0.0f;
                break;
            case 5:
                rotation = 90.0f;
                break;
            case 6:
                rotation = 90.0f;
                scaleY = 1.0f;
                break;
            case 7:
                break;
            case 8:
                scaleY = 1.0f;
                break;
        }
        matrix.preScale(scaleX * scale, scaleY * scale);
        matrix.postRotate(rotation, 0.0f, 0.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Keeps each pixel's alpha and replaces its RGB with the given values, which should lie in 0
     * to 255. For example, pixel 0x80112233 tinted (255, 0, 0) becomes 0x80FF0000. The input
     * bitmap is recycled, so callers must use only the returned mutable copy.
     */
    public static Bitmap tintBitmap(final Bitmap bitmap, final int red, final int green, final int blue) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] array = new int[width * height];
        bitmap.getPixels(array, 0, width, 0, 0, width, height);
        for (int i = array.length - 1; i >= 0; --i) {
            // The shift binds tighter than the mask, so this is (pixel >> 24) & 0xFF, the pixel's
            // alpha byte.
            array[i] = Color.argb(0xFF & array[i] >> 24, red, green, blue);
        }
        final Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
        copy.setPixels(array, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
        recycleBitmap(bitmap);
        return copy;
    }
}
