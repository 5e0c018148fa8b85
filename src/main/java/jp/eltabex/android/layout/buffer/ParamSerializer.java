/*
 * Flattens the editing parameters (color adjustment, segment matrices, the piece grid, pivots and
 * two Brush records) into 4-byte ints and floats, and reads them back in the same sequence.
 * encodeAll and decodeAll walk the groups in one fixed order. Each skips a null group without
 * moving the offset, so a reader must pass non-null for the same groups the writer did, or every
 * later value is read from the wrong place. Both return the offset past the last value, and
 * offsets returned by MatrixSerializer for transform blocks are threaded straight through.
 */
package jp.eltabex.android.layout.buffer;

import java.nio.ByteBuffer;

import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.matrix.Matrix3;
import jp.eltabex.android.draw.shape.Circle;
import jp.eltabex.android.draw.shape.Group;
import jp.eltabex.android.draw.shape.Oval;
import jp.eltabex.android.matrix2.MatrixSerializer;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.ColorAdjustment;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.Vec3;

/**
 * Serializes the editing parameters to and from a byte buffer.
 */
public final class ParamSerializer {

    private final Placeholder helper = new Placeholder();
    private final jp.eltabex.android.matrix.marker.Placeholder shapeTable = new jp.eltabex.android.matrix.marker.Placeholder();
    private final MatrixSerializer pointWriter = new MatrixSerializer();

    /** Writes each non-null parameter group to the buffer, starting at off
     *  (the color adjustment always sits at bytes 116 to 143 and moves the
     *  offset to 144), and returns the offset after the last value. */
    public static int encodeAll(ByteBuffer buffer, int off, ColorAdjustment adj, Segment[] segments, PieceSet grid, Brush settings_m, Brush settings_n, Vec3[] pivots) {
        // The adjustment is written at fixed absolute positions rather than at off. When adj is
        // present the passed off is discarded and every later group starts at 144.
        if (adj != null) {
            buffer.putFloat(116, adj.hue);
            buffer.putFloat(120, adj.brightness);
            buffer.putFloat(124, adj.contrast);
            buffer.putFloat(128, adj.shadows);
            buffer.putFloat(132, adj.temperature);
            buffer.putFloat(136, adj.sharpness);
            buffer.putFloat(140, adj.vignette);
            off = 144;
        }
        // Layout is an int count, then ten floats per segment (the nine matrix entries row by row,
        // then alpha), 40 bytes each. One segment written from 144 puts the count at 144 and the
        // values at 148 to 187, and returns 188.
        if (segments != null) {
            buffer.putInt(off, segments.length);
            off += 4;
            // Every element and its state must be non-null, since both are dereferenced without a
            // check.
            for (Segment segment : segments) {
                Matrix3 m = segment.state;
                buffer.putFloat(off, m.m00);
                off += 4;
                buffer.putFloat(off, m.m01);
                off += 4;
                buffer.putFloat(off, m.m02);
                off += 4;
                buffer.putFloat(off, m.m10);
                off += 4;
                buffer.putFloat(off, m.m11);
                off += 4;
                buffer.putFloat(off, m.m12);
                off += 4;
                buffer.putFloat(off, m.m20);
                off += 4;
                buffer.putFloat(off, m.m21);
                off += 4;
                buffer.putFloat(off, m.m22);
                off += 4;
                buffer.putFloat(off, segment.alpha);
                off += 4;
            }
        }
        // Grid layout is layer, flags and the cell count, then the background transform, the
        // circle (seven values, 28 bytes) and the oval (eight values, 32 bytes). Four more
        // transforms follow, then fifteen cells, each a transform plus twelve stroke values (48
        // bytes). Apart from the twenty transforms that is 12 + 28 + 32 + 720 = 792 bytes.
        if (grid != null) {
            buffer.putInt(off, grid.layer);
            off += 4;
            buffer.putInt(off, grid.flags);
            off += 4;
            // Number of shapes; cells 7 to 21 follow the seven fixed ones.
            buffer.putInt(off, 22);
            off += 4;
            // writeTransform returns the next free offset, which must replace off so the circle
            // fields land after the transform block.
            off = MatrixSerializer.writeTransform(buffer, off, grid.background);
            Circle circle = grid.circle;
            buffer.putFloat(off, circle.alpha);
            off += 4;
            buffer.putFloat(off, circle.x);
            off += 4;
            buffer.putFloat(off, circle.radius);
            off += 4;
            buffer.putFloat(off, circle.angle);
            off += 4;
            buffer.putFloat(off, circle.centerX);
            off += 4;
            buffer.putFloat(off, circle.centerY);
            off += 4;
            buffer.putInt(off, circle.mode);
            off += 4;
            Oval oval = grid.oval;
            buffer.putFloat(off, oval.alpha);
            off += 4;
            buffer.putFloat(off, oval.x);
            off += 4;
            buffer.putFloat(off, oval.radiusX);
            off += 4;
            buffer.putFloat(off, oval.radiusY);
            off += 4;
            buffer.putFloat(off, oval.angle);
            off += 4;
            buffer.putFloat(off, oval.centerX);
            off += 4;
            buffer.putFloat(off, oval.centerY);
            off += 4;
            buffer.putInt(off, oval.hidden);
            off += 4;
            // The four transforms go in the order frame, clip, path, group, and decodeAll reads
            // them back in that same order.
            off = MatrixSerializer.writeTransform(buffer, off, grid.frame);
            off = MatrixSerializer.writeTransform(buffer, off, grid.clip);
            off = MatrixSerializer.writeTransform(buffer, off, grid.path);
            off = MatrixSerializer.writeTransform(buffer, off, grid.group);
            // Only cells 7 to 21 are stored here. getCell must return a Group with a non-null
            // effect for each of these indices.
            for (int k = 7; k < 22; k++) {
                Group cell = grid.getCell(k);
                off = MatrixSerializer.writeTransform(buffer, off, cell);
                StrokeSettings s = cell.effect;
                buffer.putInt(off, s.offsetX);
                off += 4;
                buffer.putInt(off, s.offsetY);
                off += 4;
                buffer.putFloat(off, s.opacity);
                off += 4;
                buffer.putInt(off, s.colorIndex);
                off += 4;
                buffer.putInt(off, s.mode);
                off += 4;
                buffer.putFloat(off, s.scale);
                off += 4;
                buffer.putFloat(off, s.rotation);
                off += 4;
                buffer.putFloat(off, s.originX);
                off += 4;
                buffer.putFloat(off, s.originY);
                off += 4;
                buffer.putFloat(off, s.radius);
                off += 4;
                buffer.putFloat(off, s.hardness);
                off += 4;
                buffer.putInt(off, s.steps);
                off += 4;
            }
        }
        // Each pivot takes twelve bytes. Callers pass at least three pivots so that the bytes
        // written match the stored count.
        if (pivots != null) {
            // The count written is always 3, whatever the array length.
            buffer.putInt(off, 3);
            off += 4;
            for (int k = 0; k < 3 && k < pivots.length; k++) {
                Vec3 pivot = pivots[k];
                buffer.putFloat(off, pivot.first);
                off += 4;
                buffer.putFloat(off, pivot.second);
                off += 4;
                buffer.putFloat(off, pivot.third);
                off += 4;
            }
        }
        // The two Brush records come after the pivots in the stream, although they precede pivots
        // in the parameter list. decodeAll keeps this same order, m before n.
        if (settings_m != null) {
            off = encodeSettings(buffer, off, settings_m);
        }
        if (settings_n != null) {
            off = encodeSettings(buffer, off, settings_n);
        }
        // Absolute puts leave the buffer's position untouched, so the returned offset is the only
        // record of how far the data reaches.
        return off;
    }

    /** Writes one Brush as eight values. */
    private static int encodeSettings(ByteBuffer buffer, int off, Brush settings) {
        // Brush layout is 32 bytes: source and target as ints, five floats (level, levelAlt,
        // scale, offset, spread), then mode as an int.
        buffer.putInt(off, settings.source);
        off += 4;
        buffer.putInt(off, settings.target);
        off += 4;
        buffer.putFloat(off, settings.level);
        off += 4;
        buffer.putFloat(off, settings.levelAlt);
        off += 4;
        buffer.putFloat(off, settings.scale);
        off += 4;
        buffer.putFloat(off, settings.offset);
        off += 4;
        buffer.putFloat(off, settings.spread);
        off += 4;
        buffer.putInt(off, settings.mode);
        off += 4;
        return off;
    }

    /** Reads the parameter groups written by encodeAll from params, starting
     *  at off, and returns the offset after the last value. */
    public static int decodeAll(ColorAdjustment adj, Segment[] segments, PieceSet grid, Brush settings_m, Brush settings_n, Vec3[] pivots, byte[] params, int off) {
        // Each value is read through a 4-byte window wrapped over params, which reads big-endian.
        // This matches encodeAll only when the buffer it wrote to kept the default big-endian
        // order. A window running past the array end throws IndexOutOfBoundsException.
        if (adj != null) {
            adj.hue = ByteBuffer.wrap(params, 116, 4).getFloat();
            adj.brightness = ByteBuffer.wrap(params, 120, 4).getFloat();
            adj.contrast = ByteBuffer.wrap(params, 124, 4).getFloat();
            adj.shadows = ByteBuffer.wrap(params, 128, 4).getFloat();
            adj.temperature = ByteBuffer.wrap(params, 132, 4).getFloat();
            adj.sharpness = ByteBuffer.wrap(params, 136, 4).getFloat();
            adj.vignette = ByteBuffer.wrap(params, 140, 4).getFloat();
            // As in encodeAll, a present adjustment resets off to 144 regardless of the value
            // passed.
            off = 144;
        }
        if (segments != null) {
            // The stored count can differ from the array length, and only the first min(count,
            // length) segments are filled. The offset advances 40 bytes only per filled segment,
            // so the array should hold at least count segments for the grid and later groups to be
            // read from the right place.
            int count = ByteBuffer.wrap(params, off, 4).getInt();
            off += 4;
            for (int i = 0; i < segments.length && i < count; i++) {
                Segment segment = segments[i];
                Matrix3 m = segment.state;
                m.m00 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m01 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m02 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m10 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m11 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m12 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m20 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m21 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                m.m22 = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                segment.alpha = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
            }
        }
        if (grid != null) {
            grid.layer = ByteBuffer.wrap(params, off, 4).getInt();
            off += 4;
            grid.flags = ByteBuffer.wrap(params, off, 4).getInt();
            off += 4;
            // oval here is the stored cell count (22 as written by encodeAll), and it bounds the
            // cell loop below.
            int oval = ByteBuffer.wrap(params, off, 4).getInt();
            off += 4;
            off = MatrixSerializer.readTransform(grid.background, params, off);
            Circle circle = grid.circle;
            circle.alpha = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            circle.x = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            circle.radius = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            circle.angle = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            circle.centerX = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            circle.centerY = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            circle.mode = ByteBuffer.wrap(params, off, 4).getInt();
            off += 4;
            Oval ov = grid.oval;
            ov.alpha = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            ov.x = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            ov.radiusX = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            ov.radiusY = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            ov.angle = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            ov.centerX = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            ov.centerY = ByteBuffer.wrap(params, off, 4).getFloat();
            off += 4;
            ov.hidden = ByteBuffer.wrap(params, off, 4).getInt();
            off += 4;
            off = MatrixSerializer.readTransform(grid.frame, params, off);
            off = MatrixSerializer.readTransform(grid.clip, params, off);
            off = MatrixSerializer.readTransform(grid.path, params, off);
            off = MatrixSerializer.readTransform(grid.group, params, off);
            // Cells are read while k is below both the stored count and 22. With the count of 22
            // that encodeAll writes, this reads cells 7 to 21. A stored count of 10 reads only
            // cells 7, 8 and 9 and leaves the rest unchanged.
            for (int k = 7; k < oval && k < 22; k++) {
                Group cell = grid.getCell(k);
                off = MatrixSerializer.readTransform(cell, params, off);
                StrokeSettings s = cell.effect;
                s.offsetX = ByteBuffer.wrap(params, off, 4).getInt();
                off += 4;
                s.offsetY = ByteBuffer.wrap(params, off, 4).getInt();
                off += 4;
                s.opacity = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                s.colorIndex = ByteBuffer.wrap(params, off, 4).getInt();
                off += 4;
                s.mode = ByteBuffer.wrap(params, off, 4).getInt();
                off += 4;
                s.scale = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                s.rotation = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                s.originX = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                s.originY = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                s.radius = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                s.hardness = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                s.steps = ByteBuffer.wrap(params, off, 4).getInt();
                off += 4;
            }
        }
        // The stored count is 3 from encodeAll. Pivots beyond the array length are not read, and
        // as with segments the offset moves 12 bytes only per pivot actually read.
        if (pivots != null) {
            int count = ByteBuffer.wrap(params, off, 4).getInt();
            off += 4;
            for (int i = 0; i < count && i < pivots.length; i++) {
                Vec3 pivot = pivots[i];
                pivot.first = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                pivot.second = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
                pivot.third = ByteBuffer.wrap(params, off, 4).getFloat();
                off += 4;
            }
        }
        // settings_m must be read before settings_n to mirror the write order.
        if (settings_m != null) {
            off = decodeSettings(settings_m, params, off);
        }
        if (settings_n != null) {
            off = decodeSettings(settings_n, params, off);
        }
        // The result equals the offset encodeAll returned when the same groups are non-null and
        // the arrays are long enough for the stored counts.
        return off;
    }

    /** Reads one Brush written by encodeSettings. */
    private static int decodeSettings(Brush settings, byte[] params, int off) {
        // Fields are assigned in the order encodeSettings wrote them. Moving any line here without
        // the matching change in encodeSettings shifts every later value.
        settings.source = ByteBuffer.wrap(params, off, 4).getInt();
        off += 4;
        settings.target = ByteBuffer.wrap(params, off, 4).getInt();
        off += 4;
        settings.level = ByteBuffer.wrap(params, off, 4).getFloat();
        off += 4;
        settings.levelAlt = ByteBuffer.wrap(params, off, 4).getFloat();
        off += 4;
        settings.scale = ByteBuffer.wrap(params, off, 4).getFloat();
        off += 4;
        settings.offset = ByteBuffer.wrap(params, off, 4).getFloat();
        off += 4;
        settings.spread = ByteBuffer.wrap(params, off, 4).getFloat();
        off += 4;
        settings.mode = ByteBuffer.wrap(params, off, 4).getInt();
        off += 4;
        return off;
    }
}
