// Stand-in for the RenderScript support library's Allocation: a byte array of x * y cells
// (RGBA bytes for RGBA_8888, one byte for U8), copied to and from byte arrays and bitmaps.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    public static final int USAGE_SCRIPT = 1;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    final Type type;
    final byte[] data;

    private Allocation(Type type) {
        this.type = type;
        this.data = new byte[type.x * type.y * type.element.bytes];
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    /** An ALPHA_8 bitmap gives one byte per pixel, any other its 4 bytes per pixel as stored. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        // Here any config but ALPHA_8 is read as 4 bytes per pixel. The library instead gives
        // RGB_565 bitmaps a 2-byte RGB_565 element.
        Element element = bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? Element.U8(rs) : Element.RGBA_8888(rs);
        Allocation allocation = new Allocation(new Type(element, bitmap.getWidth(), bitmap.getHeight()));
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        int row = bitmap.getWidth() * element.bytes;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            System.arraycopy(buffer.array(), y * bitmap.getRowBytes(), allocation.data, y * row, row);
        }
        return allocation;
    }

    public Type getType() {
        return type;
    }

    public void copyFrom(Allocation src) {
        System.arraycopy(src.data, 0, data, 0, data.length);
    }

    public void copyFrom(byte[] src) {
        System.arraycopy(src, 0, data, 0, data.length);
    }

    public void copyTo(byte[] dst) {
        System.arraycopy(data, 0, dst, 0, data.length);
    }

    public void copyTo(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        int row = type.x * type.element.bytes;
        for (int y = 0; y < type.y; y++) {
            System.arraycopy(data, y * row, buffer.array(), y * bitmap.getRowBytes(), row);
        }
        bitmap.copyPixelsFromBuffer(buffer);
    }
}
