/*
 * Converts a Rect to and from a fixed 36-byte record of nine big-endian 4-byte fields. The fields
 * run in this order: value, alpha, left, top, width, height, angle, flag (an int), param. The read
 * and write methods must keep that order in step. Each method returns the offset just past the
 * record, so several records can be packed or unpacked back to back. For example, starting at
 * offset 36 returns 72.
 */
package jp.eltabex.android.matrix2;

import java.nio.ByteBuffer;

import jp.eltabex.android.draw.shape.Rect;

public final class MatrixSerializer {
    /**
     * Each offset variable is computed one field ahead of its use. wrap throws
     * IndexOutOfBoundsException when fewer than 36 bytes remain after offset.
     */
    public static int readTransform(Rect rect, byte[] bytes, int offset) {
        int alphaOffset = offset + 4;
        rect.value = ByteBuffer.wrap(bytes, offset, 4).getFloat();
        int leftOffset = alphaOffset + 4;
        rect.alpha = ByteBuffer.wrap(bytes, alphaOffset, 4).getFloat();
        int topOffset = leftOffset + 4;
        rect.left = ByteBuffer.wrap(bytes, leftOffset, 4).getFloat();
        int widthOffset = topOffset + 4;
        rect.top = ByteBuffer.wrap(bytes, topOffset, 4).getFloat();
        int heightOffset = widthOffset + 4;
        rect.width = ByteBuffer.wrap(bytes, widthOffset, 4).getFloat();
        int angleOffset = heightOffset + 4;
        rect.height = ByteBuffer.wrap(bytes, heightOffset, 4).getFloat();
        int flagOffset = angleOffset + 4;
        rect.angle = ByteBuffer.wrap(bytes, angleOffset, 4).getFloat();
        int paramOffset = flagOffset + 4;
        // The only integer field; reading it with getFloat would misinterpret its bits.
        rect.flag = ByteBuffer.wrap(bytes, flagOffset, 4).getInt();
        int end = paramOffset + 4;
        rect.param = ByteBuffer.wrap(bytes, paramOffset, 4).getFloat();
        return end;
    }

    /**
     * Uses absolute puts, so the buffer's position is left unchanged. The buffer needs at least
     * offset + 36 bytes of capacity.
     */
    public static int writeTransform(ByteBuffer byteBuffer, int offset, Rect rect) {
        byteBuffer.putFloat(offset, rect.value);
        int alphaOffset = offset + 4;
        byteBuffer.putFloat(alphaOffset, rect.alpha);
        int leftOffset = alphaOffset + 4;
        byteBuffer.putFloat(leftOffset, rect.left);
        int topOffset = leftOffset + 4;
        byteBuffer.putFloat(topOffset, rect.top);
        int widthOffset = topOffset + 4;
        byteBuffer.putFloat(widthOffset, rect.width);
        int heightOffset = widthOffset + 4;
        byteBuffer.putFloat(heightOffset, rect.height);
        int angleOffset = heightOffset + 4;
        byteBuffer.putFloat(angleOffset, rect.angle);
        int flagOffset = angleOffset + 4;
        byteBuffer.putInt(flagOffset, rect.flag);
        int paramOffset = flagOffset + 4;
        byteBuffer.putFloat(paramOffset, rect.param);
        return paramOffset + 4;
    }
}
