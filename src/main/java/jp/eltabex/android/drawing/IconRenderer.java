/*
 * Draws small vector icons on an Android Canvas and appends shape outlines to a caller's Path,
 * reading point lists back from arrays it passes to the c calls. Most drawing methods follow one
 * pattern: build paints, allocate x/y, segment-end and segment-type buffers, call c.j with a shape
 * code and the bounds, then hand the buffers to drawPathSegments, which turns each segment into a
 * path, wedge or circle. The add* methods instead read a point count from a one-element int array
 * and walk the points as polylines or cubic curves. Instance methods take stroke width, mode and
 * shape parameters from the shared settings object. appendShape picks one of the outline builders
 * from ranges of settings.offsetY.
 */
package jp.eltabex.android.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import jp.eltabex.android.a.c;

/**
 * Draws icon shapes and builds shape outlines from the native geometry generators.
 */
public final class IconRenderer {
    /**
     * Shared parameters for the instance methods; null until a caller assigns it. Each instance
     * method other than getSettings and appendShape reads a field through getSettings() with no
     * null check, so it has to be set before those are called.
     */
    public StrokeSettings settings = null;

    /**
     * Draws one closed path per segment listed by c.i for the given center, size and type code.
     * Points sit back to back in xs/ys, and ends[k] is the exclusive end index of segment k, so
     * segment k+1 starts where segment k stopped. Each segment's paint takes strokeWidths[k] and
     * is stroked when styles[k] is 1 and filled otherwise. Example: ends {4, 7, 0} draws points
     * 0-3 as one closed path and points 4-6 as a second, then stops at the zero.
     */
    public static void drawPolylines(Canvas canvas, PointF center, float width, float height, int type, int color) {
        Path path = new Path();
        // Fixed capacity of 300 points and 100 segments; the segment loop relies on a zero in
        // ends, which the new int array holds in every slot the call leaves unwritten.
        float[] xs = new float[300];
        float[] ys = new float[300];
        int[] ends = new int[100];
        int[] styles = new int[100];
        float[] strokeWidths = new float[100];
        c.i(xs, ys, ends, styles, strokeWidths, center.x, center.y, width, height, 0.0f, type);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Only a starting value; each segment sets its own style below.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        int index = 0;
        // a zero end index terminates the segment list
        for (int segment = 0; ends[segment] != 0; segment++) {
            // index is not reset between segments, so each segment begins at the point after the
            // previous segment's last one.
            path.moveTo(xs[index], ys[index]);
            index++;
            for (; index < ends[segment]; index++) {
                path.lineTo(xs[index], ys[index]);
            }
            // Every segment is closed, so even a stroked segment gets an edge from its last point
            // back to its first.
            path.close();
            paint.setStrokeWidth(strokeWidths[segment]);
            paint.setStyle(styles[segment] != 1 ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            // Resetting after each draw lets the one Path be reused without earlier segments being
            // drawn again with the next segment's paint.
            path.reset();
        }
    }

    /**
     * Draws three concentric filled circles in the hue of color with rising alpha, building by
     * hand the center/radius layout that drawPathSegments reads for type 31 and walking it
     * locally. Each circle uses two x slots (center x, then radius) and one y slot, and ends[k]
     * gives the index where circle k+1's data starts.
     */
    public static void drawGlowDot(Canvas canvas, RectF bounds, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] ends = new int[50];
        int[] types = new int[50];
        int[] colors = new int[50];
        int[] count = new int[1];
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;
        float width = Math.abs(right - left);
        float height = Math.abs(bottom - top);
        // The radius comes from the width alone while the center's y uses the height, so a
        // non-square bounds gets circles centered in the box but sized by its width. Example:
        // bounds (0, 0, 32, 20) gives center (16, 10) and radii 16, 10 and 6.
        float radius = width * 0.5f;
        float cx = left + radius;
        float cy = top + height * 0.5f;
        int shape = 0;
        // three concentric circles with increasing opacity
        xs[0] = cx;
        ys[0] = cy;
        xs[1] = radius;
        // Only the low 24 bits of the caller's color are kept, so its own alpha is dropped and
        // replaced by a fixed alpha per ring; the outer ring is the faintest and the inner one
        // opaque.
        int rgb = color & 0xffffff;
        colors[0] = 0x3a000000 | rgb;
        ends[0] = 2;
        types[0] = 31;
        xs[2] = cx;
        ys[2] = cy;
        xs[3] = 0.625f * width * 0.5f;
        colors[1] = rgb | 0x5f000000;
        ends[1] = 4;
        types[1] = 31;
        xs[4] = cx;
        ys[4] = cy;
        xs[5] = width * 0.375f * 0.5f;
        colors[2] = 0xff000000 | rgb;
        ends[2] = 6;
        types[2] = 31;
        // count plays the part of drawPathSegments' len argument; three circles were written
        // above.
        count[0] = 3;
        Path path = new Path();
        int total = count[0];
        int index = 0;
        // Each pass reads center and radius at index, then jumps index to ends[shape], two slots
        // further on in this layout.
        while (shape < total) {
            int next = ends[shape];
            float x = xs[index];
            float y = ys[index];
            float r = xs[index + 1];
            paint.setColor(colors[shape]);
            // The path is reset after each draw, so each later, more opaque circle is drawn alone
            // over the earlier ones.
            path.addCircle(x, y, r, Path.Direction.CW);
            canvas.drawPath(path, paint);
            path.reset();
            shape++;
            index = next;
        }
    }

    /**
     * Draws len segments from shared point buffers, where types[k] picks the primitive and ends[k]
     * marks where segment k's points stop. strokePaint and fillPaint serve the stroked and filled
     * variants; a local paint in extraColor serves types 22, 32 and 33 and, when needColorClear is
     * true, uses PorterDuff CLEAR so those shapes erase what lies beneath instead of painting.
     * Callers may pass one paint for both slots, which makes stroked and filled variants look the
     * same.
     */
    public static void drawPathSegments(Canvas canvas, float[] xs, float[] ys, int[] ends, int[] types, int len,
            Paint strokePaint, Paint fillPaint, int extraColor, boolean needColorClear) {

        Path path = new Path();
        RectF box = new RectF();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(extraColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        if (needColorClear) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        // Start index of the current segment in xs/ys, carried from one iteration to the next
        // through end.
        int i = 0;
        // Paint for the path drawn after the switch; the default case leaves it at the previous
        // segment's paint.
        Paint childPaint = strokePaint;
        for (int segment = 0; segment < len; segment++) {
            int end = ends[segment];
            // arcs are drawn directly and skip the path drawing below
            boolean drawsPath = true;
            switch (types[segment]) {
                case 0: // closed polyline, stroked
                    path.moveTo(xs[i], ys[i]);
                    // The pre-increment skips the move point. Example: with i at 4 and end 7,
                    // lines go to points 5 and 6 and i leaves as 7, so end = i starts the next
                    // segment at the first unread point.
                    while (++i < end) {
                        path.lineTo(xs[i], ys[i]);
                    }
                    path.close();
                    childPaint = strokePaint;
                    end = i;
                    break;

                case 1: // closed polyline, filled
                    path.moveTo(xs[i], ys[i]);
                    while (++i < end) {
                        path.lineTo(xs[i], ys[i]);
                    }
                    path.close();
                    childPaint = fillPaint;
                    end = i;
                    break;

                case 2: // closed curve, stroked
                    path.moveTo(xs[i], ys[i]);
                    // Curves are read in triples starting at the move point itself, so the first
                    // control point equals the start. Example: start 0 and end 6 draw curves
                    // through points 0-2 and 3-5 and leave i at 6.
                    for (; i < end; i += 3) {
                        path.cubicTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
                    }
                    path.close();
                    childPaint = strokePaint;
                    end = i;
                    break;

                case 3: // closed curve, filled
                    path.moveTo(xs[i], ys[i]);
                    for (; i < end; i += 3) {
                        path.cubicTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
                    }
                    path.close();
                    childPaint = fillPaint;
                    end = i;
                    break;

                case 4: // open polyline
                    // Same point walk as case 0 but with no close, so the last point is not joined
                    // back to the first.
                    path.moveTo(xs[i], ys[i]);
                    while (++i < end) {
                        path.lineTo(xs[i], ys[i]);
                    }
                    childPaint = strokePaint;
                    end = i;
                    break;

                case 5: // open curve
                    // Same triple walk as case 2 but left open.
                    path.moveTo(xs[i], ys[i]);
                    for (; i < end; i += 3) {
                        path.cubicTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
                    }
                    childPaint = strokePaint;
                    end = i;
                    break;

                case 10: // rectangle, stroked
                    // Rectangles read two corners, (xs[i], ys[i]) and (xs[i+1], ys[i+1]); end is
                    // untouched, so the next segment starts at ends[segment].
                    path.addRect(xs[i], ys[i], xs[i + 1], ys[i + 1], Path.Direction.CCW);
                    childPaint = strokePaint;
                    break;

                case 11: // rectangle, filled
                    path.addRect(xs[i], ys[i], xs[i + 1], ys[i + 1], Path.Direction.CCW);
                    childPaint = fillPaint;
                    break;

                case 20: // arc: oval bounds, then start and sweep angles
                    // With useCenter true, drawArc draws a wedge closed through the oval's center;
                    // the start angle is xs[i+2] and the sweep ys[i+2], in degrees as
                    // Canvas.drawArc takes them.
                    box.left = xs[i];
                    box.top = ys[i];
                    box.right = xs[i + 1];
                    box.bottom = ys[i + 1];
                    canvas.drawArc(box, xs[i + 2], ys[i + 2], true, strokePaint);
                    drawsPath = false;
                    break;

                // Same wedge, drawn with the fill paint.
                case 21:
                    box.left = xs[i];
                    box.top = ys[i];
                    box.right = xs[i + 1];
                    box.bottom = ys[i + 1];
                    canvas.drawArc(box, xs[i + 2], ys[i + 2], true, fillPaint);
                    drawsPath = false;
                    break;

                // Same wedge, drawn with the local extraColor paint, which erases when
                // needColorClear is set.
                case 22:
                    box.left = xs[i];
                    box.top = ys[i];
                    box.right = xs[i + 1];
                    box.bottom = ys[i + 1];
                    canvas.drawArc(box, xs[i + 2], ys[i + 2], true, paint);
                    drawsPath = false;
                    break;

                case 30: // circle: center, then radius in the next x
                    // Circle center is (xs[i], ys[i]) and its radius xs[i+1]; ys[i+1] is not read.
                    path.addCircle(xs[i], ys[i], xs[i + 1], Path.Direction.CW);
                    childPaint = strokePaint;
                    break;

                case 31:
                    path.addCircle(xs[i], ys[i], xs[i + 1], Path.Direction.CW);
                    childPaint = fillPaint;
                    break;

                // Circle in the local extraColor paint.
                case 32:
                    path.addCircle(xs[i], ys[i], xs[i + 1], Path.Direction.CW);
                    childPaint = paint;
                    break;

                // Rectangle from two corners in the local extraColor paint.
                case 33:
                    path.addRect(xs[i], ys[i], xs[i + 1], ys[i + 1], Path.Direction.CCW);
                    childPaint = paint;
                    break;

                default:
                    // An unknown type consumes no points: end = i makes the next segment start at
                    // the same index, and the still empty path is drawn with the previous paint.
                    end = i;
                    break;

            } // end switch

            // Wedge cases drew straight to the canvas, so their untouched, empty path needs
            // neither drawing nor a reset.
            if (drawsPath) {
                canvas.drawPath(path, childPaint);
                path.reset();
            }
            // Taking i from end rather than ends[segment] matters for the curve cases, whose walk
            // stops at the first index past the last triple read; with start 0 and end 7 it stops
            // at 9.
            i = end;

        } // end for

    }

    /**
     * Appends a closed curved outline with pieces sides, enlarging both radii by (radius + 1)
     * before passing the box around the center to c.a. Example: radiusX 10 with radius 0.2 gives a
     * half-width of 12. Fewer than three pieces leaves the path unchanged.
     */
    public static void addSmoothPolygon(Path path, float centerX, float centerY, float radiusX, float radiusY, int pieces, float radius) {
        if (pieces <= 2) {
            return;
        }
        float scale = radius + 1.0f;
        float scaledX = radiusX * scale;
        float scaledY = scale * radiusY;
        // Ten buffer slots per piece are the capacity handed to the call.
        int dataSize = pieces * 10;
        float[] xs = new float[dataSize];
        float[] ys = new float[dataSize];
        int i = 1;
        int[] sizeBuf = new int[1];
        c.a(xs, ys, sizeBuf, centerX - scaledX, centerY - scaledY, centerX + scaledX, centerY + scaledY, pieces, radius, 0.0f);
        int size = sizeBuf[0];
        path.moveTo(xs[0], ys[0]);
        // Consecutive curves share end points: each uses points i-1, i and i+1, and i steps by
        // two. Example: size 7 gives curves through 0-1-2 and 2-3-4, then the closing curve
        // through 4 and 5 back to point 0.
        while (i + 2 < size) {
            path.cubicTo(xs[i - 1], ys[i - 1], xs[i], ys[i], xs[i + 1], ys[i + 1]);
            i += 2;
        }
        // The last curve ends at point 0 rather than at a stored point, so the outline meets its
        // start before close.
        path.cubicTo(xs[i - 1], ys[i - 1], xs[i], ys[i], xs[0], ys[0]);
        path.close();
    }

    /**
     * Appends a closed outline for bounds and radius, read as a start point followed by groups of
     * four: a line end, then three curve points. Example: size 17 gives groups at indices 1, 5, 9
     * and 13, the last reading up to index 16. The buffers hold 50 points.
     */
    public static void addBlobShape(Path path, RectF bounds, float radius) {
        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] sizeBuf = new int[1];
        c.f(xs, ys, sizeBuf, bounds.left, bounds.top, bounds.right, bounds.bottom, 0, radius, 0.0f);
        path.moveTo(xs[0], ys[0]);
        int size = sizeBuf[0];
        // each corner: a straight edge followed by a rounding curve
        for (int i = 1; i < size; i += 4) {
            path.lineTo(xs[i], ys[i]);
            path.cubicTo(xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2], xs[i + 3], ys[i + 3]);
        }
        path.close();
    }

    /**
     * Appends a closed polyline for bounds, radius and hardness. The point count is capped at the
     * 720-slot buffer, and a count of zero or less adds nothing. Example: a reported size of 900
     * draws the first 720 points, a size of 300 draws all 300.
     */
    public static void addSmoothOutline(Path path, RectF bounds, float radius, float hardness) {
        int i = 1;
        int[] sizeBuf = new int[1];
        int count = 720;
        float[] xs = new float[720];
        float[] ys = new float[720];
        c.g(xs, ys, sizeBuf, bounds.left, bounds.top, bounds.right, bounds.bottom, radius, hardness);
        int size = sizeBuf[0];
        if (size > 0) {
            if (size <= 720) {
                count = size;
            }
            path.moveTo(xs[0], ys[0]);
            for (; i < count; i++) {
                path.lineTo(xs[i], ys[i]);
            }
            path.close();
        }
    }

    /**
     * Appends a closed outline of cubic curves: point 0 is the start and each following triple is
     * one curve. Example: size 13 gives curves through points 1-3, 4-6, 7-9 and 10-12. The buffers
     * hold 50 points.
     */
    public static void addCurvedOutline(Path path, RectF bounds, int type, float radius) {
        float[] xs = new float[50];
        float[] ys = new float[50];
        int i = 1;
        int[] sizeBuf = new int[1];
        c.c(xs, ys, sizeBuf, bounds.left, bounds.top, bounds.right, bounds.bottom, type, radius, 0.0f);
        int size = sizeBuf[0];
        path.moveTo(xs[0], ys[0]);
        for (; i < size; i += 3) {
            path.cubicTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
        }
        path.close();
    }

    /**
     * Appends a closed polyline through the points c.a returns for box, sides, radius and corner,
     * with ten buffer slots per side. Fewer than three sides leaves the path unchanged, which
     * covers the zero and negative counts appendShape's subtractions can produce.
     */
    public static void addPolygon(Path path, RectF box, int sides, float radius, float corner) {
        if (sides <= 2) {
            return;
        }
        int arraySize = sides * 10;
        float[] xs = new float[arraySize];
        float[] ys = new float[arraySize];
        int i = 1;
        int[] sizeBuf = new int[1];

        c.a(xs, ys, sizeBuf, box.left, box.top, box.right, box.bottom, sides, radius, corner);

        int size = sizeBuf[0];
        path.moveTo(xs[0], ys[0]);
        for (; i < size; i++) {
            path.lineTo(xs[i], ys[i]);
        }
        path.close();
    }

    /**
     * Draws the segment set c.j returns for code 41 and gap, clipped to a circle on the bounds'
     * center. save and restore bracket the clip, so later drawing on the canvas is not clipped.
     */
    public static void drawDiscWithRing(Canvas canvas, RectF bounds, float gap, int strokeColor, int fillColor) {
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        canvas.save();
        Path clipPath = new Path();

        // The radius is half the width, so for a bounds taller than it is wide the clip circle
        // does not reach the top and bottom edges.
        clipPath.addCircle(bounds.centerX(), bounds.centerY(), 0.5f * bounds.width() * 1.0f, Path.Direction.CW);
        canvas.clipPath(clipPath);

        fillPaint.setColor(strokeColor);

        float[] xs = new float[300];
        float[] ys = new float[300];
        int[] lineTypes = new int[300];
        int[] modes = new int[300];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, 41, bounds.left, bounds.top, bounds.right, bounds.bottom, gap);

        // Both paint slots get the same fill paint, set to strokeColor, so stroked and filled
        // segment types all render as solid shapes; extraColor is 0 and no CLEAR mode is used.
        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], fillPaint, fillPaint, 0, false);

        canvas.restore();
    }

    /**
     * Draws three rounded four-sided dots around a point a tenth of the box height above its
     * center, at 0.4 of the box width from it. Each dot's frame is 0.85 times the previous one,
     * and each dot is squeezed to half its width while drawn.
     */
    public static void drawRadialDots(Canvas canvas, RectF box, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        PointF center = new PointF(box.centerX(), box.centerY() - box.height() * 0.1f);
        float distance = box.width() * 0.4f;

        RectF frame = new RectF();
        Path shape = new Path();
        float angle = 1.8325957f;
        float dotSizeRate = 1.0f;
        // With steps 0 the outer loop runs once, so three dots are drawn.
        int steps = 0;
        for (int loop = 0; loop <= steps; ++loop) {
            for (int j = 0; j < 3; ++j) {
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);

                PointF point = new PointF(center.x, center.y);
                point.x += cos * distance;
                point.y += sin * distance;

                // The frame is built first as a size, then centered on the dot point and turned
                // into right/bottom edges. Example: a box 100 wide at rate 0.85 gives an 85-wide
                // frame whose left edge sits 42.5 left of the point.
                frame.right = box.width() * 1.0f * dotSizeRate;
                frame.bottom = box.height() * 1.0f * dotSizeRate;

                frame.left = point.x - frame.right * 0.5f;
                frame.top = point.y - frame.bottom * 0.5f;

                frame.right += frame.left;
                frame.bottom += frame.top;
                addPolygon(shape, frame, 4, 0.8f, 0.0f);
                // Scaling x by 0.5 about the dot's center halves its width in place; the scale by
                // 2 after drawing undoes it so the next dot starts from the unscaled matrix.
                canvas.scale(0.5f, 1.0f, frame.centerX(), frame.centerY());
                canvas.drawPath(shape, paint);
                shape.reset();
                canvas.scale(2.0f, 1.0f, frame.centerX(), frame.centerY());

                // a third of a turn per dot, each dot smaller than the last
                angle += -2.0943952f;
                // Rates run 1, 0.85 and 0.7225 for the three dots.
                dotSizeRate = (float) (dotSizeRate * 0.85);
            }
        }
    }

    /**
     * Draws the code-14 segment set from c.j inside an inner box, optionally over a solid disc of
     * fillColor. When filled, the disc's radius is half the width and the inner box shrinks to
     * 62.5% of the bounds, centered; otherwise the inner box is the bounds.
     */
    public static void drawRingIcon(Canvas canvas, RectF bounds, int strokeColor, int fillColor, boolean filled) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float strokeWidth = bounds.width() * 0.05f;
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        float ratio;
        if (filled) {
            ratio = 0.625f;
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() * 0.5f, fillPaint);
        } else {
            ratio = 1.0f;
        }
        RectF innerBox = new RectF(bounds);
        // right and bottom briefly hold the inner size, then left and top move by half the
        // leftover and the size is added back. Example: bounds 20..100 when filled give size 50,
        // left 20 + 15 = 35 and right 85, centered on 60 like the bounds.
        innerBox.right = innerBox.width() * ratio;
        innerBox.bottom = innerBox.height() * ratio;
        innerBox.left += 0.5 * (bounds.width() - innerBox.right);
        innerBox.top += 0.5 * (bounds.height() - innerBox.bottom);
        innerBox.right += innerBox.left;
        innerBox.bottom += innerBox.top;

        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The ring width is 5% of the inner width, so it follows the shrunken box.
        float ringWidth = innerBox.width() * 0.05f;
        ringPaint.setColor(strokeColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setAntiAlias(true);

        Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        solidPaint.setColor(strokeColor);
        solidPaint.setStyle(Paint.Style.FILL);
        solidPaint.setAntiAlias(true);

        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] lineTypes = new int[50];
        int[] modes = new int[50];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, 14, innerBox.left, innerBox.top, innerBox.right, innerBox.bottom, 0.0f);

        // Stroked segment types use ringPaint and filled types solidPaint, both in strokeColor.
        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], ringPaint, solidPaint, 0, false);
    }

    /**
     * Appends a closed cubic outline in the box spanning cx plus or minus rx and cy plus or minus
     * ry, with size and offsetDegrees forwarded to c.e. Point 0 starts the path and each following
     * triple is one curve.
     */
    public static void addOvalCurve(Path path, float cx, float cy, float rx, float ry, int size, float offsetDegrees) {
        float[] array_a = new float[50];
        float[] array_b = new float[50];
        int[] _size = new int[1];
        c.e(array_a, array_b, _size, cx - rx, cy - ry, cx + rx, cy + ry, size, offsetDegrees, 0.0f);
        int end = _size[0];
        path.moveTo(array_a[0], array_b[0]);
        int i = 1;
        while (i < end) {
            path.cubicTo(array_a[i], array_b[i], array_a[i + 1], array_b[i + 1], array_a[i + 2], array_b[i + 2]);
            i += 3;
        }
        path.close();
    }

    /**
     * Appends an open polyline of up to 1440 points for bounds; no close is added, and a null path
     * or a non-positive count adds nothing. The buffer length is both the limit passed to the call
     * and the loop's cap.
     */
    private static void addPathOutline(Path path, RectF bounds) {
        if (path != null) {
            float[] xs = new float[1440];
            float[] ys = new float[1440];
            int i = 1;
            int[] sizeBuf = new int[1];
            c.l(xs, ys, sizeBuf, 1440, bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f, 0.0f);
            int size = sizeBuf[0];
            if (size > 0) {
                path.moveTo(xs[0], ys[0]);
                for (; i < size && i < 1440; i++) {
                    path.lineTo(xs[i], ys[i]);
                }
            }
        }
    }

    /**
     * Appends a composite outline for type codes 28002 and 28004, where len[0] counts entries in
     * xs/ys and len[1] entries in cxs/cys. 28003 and any other code add nothing. Each part is
     * built in a scratch Path and appended on its own so it can be rotated separately.
     */
    private static void addTypedShape(Path path, RectF bounds, int type, float arg) {
        float[] xs = new float[50];
        float[] ys = new float[50];
        float[] cxs = new float[50];
        float[] cys = new float[50];
        float[] angles = new float[50];
        int[] len = new int[50];

        c.h(xs, ys, cxs, cys, angles, len, bounds.left, bounds.top, bounds.right, bounds.bottom, type, arg);
        Path shape = new Path();
        int stat1 = 0;

        switch (type) {
            case 28002: {
                // the first point is the rotation pivot of the outline
                float cx = xs[0];
                float cy = ys[0];

                // The outline starts at point 1 because point 0 is the pivot, and walks curves two
                // points at a time. Example: len[0] 6 gives the curve 1-2-3, then the closing
                // curve through 3 and 4 back to point 1.
                shape.moveTo(xs[1], ys[1]);
                int i = 2;

                while ((i + 2) < len[0]) {
                    shape.cubicTo(xs[i - 1], ys[i - 1], xs[i], ys[i], xs[i + 1], ys[i + 1]);
                    i += 2;
                }
                shape.cubicTo(xs[i - 1], ys[i - 1], xs[i], ys[i], xs[1], ys[1]);

                Matrix matrix = new Matrix();
                // A quarter turn about the pivot, applied to the whole outline before it joins
                // path.
                matrix.setRotate(-90.0f, cx, cy);
                shape.transform(matrix);
                path.addPath(shape);
                shape.reset();

                RectF bubbleBox = new RectF();
                int stat2 = 0;

                // cxs/cys hold oval corners in pairs, (left, top) then (right, bottom), while
                // angles holds one rotation per oval; stat1 steps by two and stat2 by one to stay
                // in step. Example: len[1] 4 gives two ovals, turned by angles[0] and angles[1]
                // about their own centers.
                while (stat1 < len[1]) {
                    bubbleBox.left = cxs[stat1];
                    bubbleBox.top = cys[stat1];
                    bubbleBox.right = cxs[stat1 + 1];
                    bubbleBox.bottom = cys[stat1 + 1];
                    shape.addOval(bubbleBox, Path.Direction.CW);
                    matrix = new Matrix();
                    matrix.setRotate(angles[stat2], bubbleBox.centerX(), bubbleBox.centerY());
                    shape.transform(matrix);
                    path.addPath(shape);
                    shape.reset();
                    stat1 += 2;
                    stat2 += 1;
                }
            }
            break;

            case 28003:
                return;

            case 28004: {
                RectF bubbleBox = new RectF();

                // In this layout xs/ys hold oval corners in pairs rather than an outline.
                for (int i = 0; i < len[0]; i += 2) {
                    bubbleBox.set(xs[i], ys[i], xs[i + 1], ys[i + 1]);
                    shape.addOval(bubbleBox, Path.Direction.CW);
                    path.addPath(shape);
                    shape.reset();
                }

                for (; stat1 < len[1]; stat1 += 2) {
                    // Circles take center (cxs[k], cys[k]) and radius cxs[k+1]; cys[k+1] is not
                    // read.
                    shape.addCircle(cxs[stat1], cys[stat1], cxs[stat1 + 1], Path.Direction.CW);
                    path.addPath(shape);
                    shape.reset();
                }
            }
            break;

            default:
                break;

        }
    }

    /**
     * Fills three rounded five-sided shapes of falling size as one path, each turned about its own
     * center. The rotation pair around each addPath turns the shapes already collected by -a and
     * then +a about the same pivot, which cancels, and leaves only the new shape turned by +a; the
     * net turns are 75, 30 and 15 degrees.
     */
    public static void drawLeafCluster(Canvas canvas, RectF bounds, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        RectF box = new RectF();
        Path shape = new Path();
        Path addPath = new Path();
        Matrix matrix = new Matrix();
        new PointF(bounds.centerX(), bounds.centerY());
        // Example for width 64: newSize 40 and offset 89.6, and the three shapes get half-sizes
        // 25, 15 and 9.375.
        float newSize = bounds.width() * 0.625f;
        float offset = bounds.width() * 1.4f;
        float halfOffset = offset * 0.5f;

        // each leaf is rotated into place by turning the collected shape back and forth
        PointF firstCenter = new PointF(bounds.left + 0.2f * offset, bounds.top + halfOffset);
        float firstSize = newSize * 0.625f;
        // A square of half-size firstSize around the center, so addPolygon sees equal width and
        // height.
        box.set(firstCenter.x - firstSize, firstCenter.y - firstSize, firstCenter.x + firstSize, firstCenter.y + firstSize);
        addPolygon(addPath, box, 5, 0.5f, 0.0f);
        matrix.setRotate(-75.0f, firstCenter.x, firstCenter.y);
        shape.transform(matrix);
        shape.addPath(addPath);
        addPath.reset();
        matrix.setRotate(75.0f, firstCenter.x, firstCenter.y);
        shape.transform(matrix);

        PointF secondCenter = new PointF(bounds.left + offset * 0.625f, bounds.top + halfOffset);
        float secondSize = newSize * 0.375f;
        box.set(secondCenter.x - secondSize, secondCenter.y - secondSize, secondCenter.x + secondSize, secondCenter.y + secondSize);
        addPolygon(addPath, box, 5, 0.5f, 0.0f);
        matrix.setRotate(-30.0f, secondCenter.x, secondCenter.y);
        shape.transform(matrix);
        shape.addPath(addPath);
        addPath.reset();
        matrix.setRotate(30.0f, secondCenter.x, secondCenter.y);
        shape.transform(matrix);

        PointF thirdCenter = new PointF(bounds.left + 0.45f * offset, bounds.top + offset * 0.15f);
        float thirdSize = secondSize * 0.625f;
        box.set(thirdCenter.x - thirdSize, thirdCenter.y - thirdSize, thirdCenter.x + thirdSize, thirdCenter.y + thirdSize);
        addPolygon(addPath, box, 5, 0.5f, 0.0f);
        matrix.setRotate(-15.0f, thirdCenter.x, thirdCenter.y);
        shape.transform(matrix);
        shape.addPath(addPath);
        addPath.reset();
        matrix.setRotate(15.0f, thirdCenter.x, thirdCenter.y);
        shape.transform(matrix);

        // One draw at the end fills all three shapes with a single paint call.
        canvas.drawPath(shape, paint);
    }

    /**
     * Appends a closed curved outline like addSmoothPolygon but without enlarging the radii and
     * starting from point 1, with centerYOffset passed in the slot addSmoothPolygon fills with
     * radius. Example: size 6 moves to point 1, draws curves 1-2-3 and 3-4-5, then closes with a
     * curve through 5 and 0 back to 1. Fewer than three pieces leaves the path unchanged.
     */
    private static void addClosedCurve(Path path, float centerX, float centerY, float radiusX, float radiusY, int pieces, float centerYOffset) {
        int i = 2;
        if (pieces <= 2) {
            return;
        }
        int dataSize = pieces * 10;
        float[] xs = new float[dataSize];
        float[] ys = new float[dataSize];
        int[] sizeBuf = new int[1];

        c.a(xs, ys, sizeBuf, centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY, pieces, centerYOffset, 0.0f);

        int size = sizeBuf[0];
        path.moveTo(xs[1], ys[1]);
        for (; i < size; i += 2) {
            path.cubicTo(xs[i - 1], ys[i - 1], xs[i], ys[i], xs[i + 1], ys[i + 1]);
        }
        path.cubicTo(xs[i - 1], ys[i - 1], xs[0], ys[0], xs[1], ys[1]);
        path.close();
    }

    /**
     * Draws the code-30 segment set with one fill paint in both slots, so all its segments fill in
     * color; extraColor reaches the types that use drawPathSegments' local paint.
     */
    public static void drawFilledDisc(Canvas canvas, RectF bounds, int color, int extraColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] lineTypes = new int[50];
        int[] modes = new int[50];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, 30, bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f);

        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], paint, paint, extraColor, false);
    }

    /**
     * Returns the shared settings field as it is, null until assigned.
     */
    public final StrokeSettings getSettings() {
        return settings;
    }

    /**
     * Draws the code-40 segment set in a box on the bounds' center with the bounds' own half-width
     * and half-height, passing variation on to c.j. The stroke width comes from settings.scale,
     * and the buffers hold five entries, so this code's segment data has to fit in five slots.
     */
    public final void drawFramedCircle(Canvas canvas, RectF bounds, float variation, int strokeColor, int fillColor) {

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        canvas.save();
        RectF box = new RectF();
        float rX, rY;
        rX = 0.5f * bounds.width() * 1.0f;
        rY = 0.5f * bounds.height() * 1.0f;
        box.left = bounds.centerX() - rX;
        box.top = bounds.centerY() - rY;
        box.right = bounds.centerX() + rX;
        box.bottom = bounds.centerY() + rY;

        float[] xs = new float[5];
        float[] ys = new float[5];
        int[] lineTypes = new int[5];
        int[] modes = new int[5];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, 40, box.left, box.top, box.right, box.bottom, variation);

        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], strokePaint, fillPaint, 0, false);
        canvas.restore();

    }

    /**
     * Draws the code-2 segment set turned by -135 degrees. settings.steps 2 selects the stroke
     * paint and insets frame by settings.scale; any other value selects the fill paint. Both slots
     * of drawPathSegments get the chosen paint, so stroked and filled segment types look alike.
     */
    public final void drawRotatedFrame(Canvas canvas, RectF bounds, int strokeColor, int fillColor) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        Paint paint = strokePaint;
        RectF frame = new RectF(bounds);
        if (getSettings().steps == 2) {
            frame.left += getSettings().scale;
            frame.top += getSettings().scale;
            frame.right -= getSettings().scale;
            frame.bottom -= getSettings().scale;
        } else {
            paint = fillPaint;
        }

        // The inset is equal on all sides, so frame's center matches the bounds' center either
        // way. The rotation is not undone before returning, so it stays on the canvas for later
        // drawing.
        canvas.rotate(-135.0f, frame.centerX(), frame.centerY());

        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] lineTypes = new int[50];
        int[] modes = new int[50];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, 2, bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f);

        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], paint, paint, 0, false);
    }

    /**
     * Draws the segment set for whatever c.j code arrives as type, in one color for stroke and
     * fill; extraColor serves the types that use drawPathSegments' local paint, and the stroke
     * width comes from settings.scale.
     */
    public final void drawTypedShape(Canvas canvas, RectF bounds, int type, int color, int extraColor) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] lineTypes = new int[50];
        int[] modes = new int[50];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, type, bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f);

        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], strokePaint, fillPaint, extraColor, false);
    }

    /**
     * Draws the segment set for code 0 when flag is true and code 35 when it is false, with the
     * stroke width from settings.scale.
     */
    public final void drawOptionalBorder(Canvas canvas, RectF bounds, int strokeColor, int fillColor, boolean flag) {
        int mode = 0;
        if (!flag) {
            mode = 35;
        }
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] lineTypes = new int[50];
        int[] modes = new int[50];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, mode, bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f);

        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], strokePaint, fillPaint, 0, false);

    }

    /**
     * Strokes the bounds rectangle and, when filled is true, also draws the code-15 segment set in
     * a box half the size of the bounds.
     */
    public final void drawBoxWithBar(Canvas canvas, RectF bounds, boolean filled, int strokeColor) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        canvas.drawRect(bounds, strokePaint);
        if (filled) {
            RectF bar = new RectF();
            bar.right = bounds.width() * 0.5f;
            bar.bottom = bounds.height() * 0.5f;
            // bar.width() is still the half width here because left has not been set yet, so the
            // box moves left by a tenth of it. Example: bounds 0..100 give left 25 - 5 = 20 and
            // right 70, with top 25 and bottom 75.
            bar.left = (bounds.width() - bar.right) * 0.5f + bounds.left - bar.width() * 0.1f;
            bar.top = (bounds.height() - bar.bottom) * 0.5f + bounds.top;
            bar.right += bar.left;
            bar.bottom += bar.top;

            float[] xs = new float[50];
            float[] ys = new float[50];
            int[] lineTypes = new int[50];
            int[] modes = new int[50];
            int[] len = new int[1];

            c.j(xs, ys, lineTypes, modes, len, 15, bar.left, bar.top, bar.right, bar.bottom, 0.0f);

            // Both slots get the stroke paint, so filled segment types are stroked too.
            drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], strokePaint, strokePaint, 0, false);
        }

    }

    /**
     * Appends a closed polyline from c.b in the box spanning cx plus or minus rx and cy plus or
     * minus ry, with settings.radius as its shape parameter. A size of two or less adds nothing;
     * buffers get ten slots per unit of size.
     */
    public final void addLoopCurve(Path path, float cx, float cy, float rx, float ry, int size) {
        if (size > 2) {
            float[] array_a = new float[size * 10];
            float[] array_b = new float[size * 10];
            int[] _size = new int[1];
            c.b(array_a, array_b, _size, cx - rx, cy - ry, cx + rx, cy + ry, size, getSettings().radius);

            int end = _size[0];
            path.moveTo(array_a[0], array_b[0]);
            int i = 1;
            while (i < end) {
                path.lineTo(array_a[i], array_b[i]);
                i++;
            }
            path.close();
        }
    }

    /**
     * Appends one outline chosen by settings: only offsetX 0 or 2 do anything, and then offsetY
     * picks a builder by range, often passing the remainder above a band base as the count. Below
     * 100 and 100-199 give polygons, 200-999 grouped polylines, 1000-1999 curve outlines,
     * 2000-2999 a polygon with an inner curve, and 5000 upward a run of bands for oval, loop,
     * curve, rectangle, typed and smooth outlines. 3000-4999 and 31000 upward add nothing, and a
     * null settings returns at once.
     */
    public final void appendShape(Path path, RectF bounds) {
        if (settings == null) {
            return;
        }
        int kind = getSettings().offsetX;
        if (kind == 0 || kind == 2) {
            if (getSettings().offsetY < 100) {
                // offsetY itself is the side count here, so 0 to 2 and negative values add
                // nothing.
                addPolygon(path, bounds, getSettings().offsetY, getSettings().radius, getSettings().hardness);
                return;
            }
            if (getSettings().offsetY < 200) {
                // Example: offsetY 106 gives six sides.
                addPolygon(path, bounds, getSettings().offsetY - 100, getSettings().radius, getSettings().hardness);
                return;
            }
            if (getSettings().offsetY < 1000) {
                int size = getSettings().offsetY - 200;
                float variation = getSettings().radius;
                if (size > 2) {
                    int arraySize = size * 10;
                    float[] xs = new float[arraySize];
                    float[] ys = new float[arraySize];
                    // ends holds the layout code in ends[0], a count in ends[1] and group end
                    // indices from ends[2]; it is two longer than the point buffers, matching
                    // those two header slots.
                    int[] ends = new int[arraySize + 2];

                    c.k(xs, ys, ends, bounds.left, bounds.top, bounds.right, bounds.bottom, size, 0.0f, variation);

                    if (path != null) {
                        // Layout 1 is one closed polyline of ends[1] points, layout 2 is ends[1]
                        // groups, and any other code adds nothing.
                        switch (ends[0]) {
                            case 1: {
                                path.moveTo(xs[0], ys[0]);
                                for (int i = 1; i < ends[1]; i++) {
                                    path.lineTo(xs[i], ys[i]);
                                }
                                path.close();
                            }
                            break;

                            case 2: {
                                int shapeLen = ends[1];
                                path.moveTo(xs[0], ys[0]);
                                // point index runs on across all groups
                                int j = 1;
                                // For each group ending at ne, lines go to points up to ne - 2,
                                // the contour closes, then a line runs to point ne. Example: ends
                                // {2, 2, 4, 8} draws lines to 1 and 2, closes, lines to 4, then
                                // lines to 3 through 6, closes, and lines to 8.
                                for (int i = 0; i < shapeLen; i++) {
                                    int ne = ends[i + 2];
                                    for (; j < ne - 1; j++) {
                                        path.lineTo(xs[j], ys[j]);
                                    }
                                    path.close();
                                    path.lineTo(xs[ne], ys[ne]);
                                }
                            }
                            break;

                            default:
                                break;

                        } // end switch

                    } // end path is not null

                } // end size > 2.
                return;
            }
            if (getSettings().offsetY < 2000) {
                if (getSettings().offsetY < 1100) {
                    // In 1000-1099 the full offsetY, not a remainder, is passed as the type code.
                    addCurvedOutline(path, bounds, getSettings().offsetY, getSettings().radius);
                    return;
                }
                // From 1100 to 1999 the full offsetY is the point parameter, and the result is
                // read as a start point followed by curve triples.
                int points = getSettings().offsetY;
                float radius = getSettings().radius;
                float hardness = getSettings().hardness;
                float[] xs = new float[50];
                float[] ys = new float[50];
                int[] len = new int[1];
                c.d(xs, ys, len, bounds.left, bounds.top, bounds.right, bounds.bottom, points, radius, hardness);
                int end = len[0];
                path.moveTo(xs[0], ys[0]);
                for (int i = 1; i < end; i += 3) {
                    path.cubicTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
                }
                path.close();
                return;
            }
            if (getSettings().offsetY < 3000) {
                float defaultRadius;
                // The subtracted base sets the side count: 2000-2099 subtract 2000, 2100-2199
                // subtract 2100, and 2200-2999 subtract nothing, so offsetY itself is the count.
                // Example: 2105 gives five sides.
                if (getSettings().offsetY < 2100) {
                    defaultRadius = 2000.0f;
                } else if (getSettings().offsetY < 2200) {
                    defaultRadius = 2100.0f;
                } else {
                    defaultRadius = 0.0f;
                }
                addPolygon(path, bounds, getSettings().offsetY - (int) defaultRadius, getSettings().radius, getSettings().hardness);
                // The inner curve's radius is 0.09375 of the width, scaled by the size of hardness
                // when hardness is nonzero. Example: width 64 gives 6, and hardness -2 makes it
                // 12.
                float radius = bounds.width() * 0.5f * 0.375f * 0.5f;
                if (getSettings().hardness < 0.0f) {
                    radius *= -getSettings().hardness;
                } else if (getSettings().hardness > 0.0f) {
                    radius *= getSettings().hardness;
                }
                // The inner curve goes into the same path after the polygon, with the same piece
                // count.
                addClosedCurve(path, bounds.centerX(), bounds.centerY(), radius, radius, getSettings().offsetY - (int) defaultRadius, 0.95f);
                return;
            }
            if (getSettings().offsetY >= 5000) {
                if (getSettings().offsetY < 6000) {
                    // Here offsetY itself is the size, and settings.radius the offset.
                    addOvalCurve(path, bounds.centerX(), bounds.centerY(), 0.5f * bounds.width(), 0.5f * bounds.height(), getSettings().offsetY, getSettings().radius);
                    return;
                }
                if (getSettings().offsetY < 21000) {
                    // The size is offsetY - 20000, so 6000-19999 give a negative size and add
                    // nothing, as do 20000-20002; only 20003-20999 produce a loop.
                    addLoopCurve(path, bounds.centerX(), bounds.centerY(), 0.5f * bounds.width(), 0.5f * bounds.height(), getSettings().offsetY - 20000);
                    return;
                }
                if (getSettings().offsetY < 22000) {
                    float rx = 0.5f * bounds.width();
                    float ry = 0.5f * bounds.height();
                    // A negative hardness scales the vertical radius by its size and a positive
                    // one the horizontal radius; zero keeps both at half the bounds.
                    if (getSettings().hardness < 0.0f) {
                        ry *= -getSettings().hardness;
                    } else if (getSettings().hardness > 0.0f) {
                        rx *= getSettings().hardness;
                    }
                    addClosedCurve(path, bounds.centerX(), bounds.centerY(), rx, ry, getSettings().offsetY - 21000, getSettings().radius);
                    return;
                }
                if (getSettings().offsetY < 23000) {
                    float radius = 0.5f * bounds.width();
                    float radius2 = 0.5f * bounds.height();
                    // Half the height goes in as radiusX and half the width as radiusY, swapped
                    // relative to the oval bands.
                    addSmoothPolygon(path, bounds.centerX(), bounds.centerY(), radius2, radius, getSettings().offsetY - 22000, getSettings().radius);
                    return;
                }
                if (getSettings().offsetY < 25000) {
                    // All of 23000-24999 give the same shape, size 0 and offset 0.5, whatever
                    // offsetY is.
                    addOvalCurve(path, bounds.centerX(), bounds.centerY(), 0.5f * bounds.width(), 0.5f * bounds.height(), 0, 0.5f);
                    return;
                }
                if (getSettings().offsetY < 26000) {
                    float rx = 0.5f * bounds.width();
                    float ry = 0.5f * bounds.height();
                    addLoopCurve(path, bounds.centerX(), bounds.centerY(), rx, ry, getSettings().offsetY - 25000);
                    return;
                }
                if (getSettings().offsetY < 27000) {
                    // This band matches only three exact codes; any other value in it adds
                    // nothing.
                    switch (getSettings().offsetY) {
                        case 26500: {
                            RectF addBounds = new RectF(bounds);
                            // 26500 passes a copy, so the outline builder never sees the caller's
                            // RectF.
                            addPathOutline(path, addBounds);
                        }
                        break;

                        case 26000:
                            path.addArc(bounds, 0.0f, 360.0f); // full circle
                            break;

                        case 26001: {
                            RectF addBounds = new RectF(bounds);
                            // 26001 trims 18.75% of the height from the top and bottom of a copy.
                            // Example: height 80 loses 15 on each side, leaving a 50-tall oval.
                            float longHeight = addBounds.height() * 0.375f * 0.5f;
                            addBounds.top += longHeight;
                            addBounds.bottom -= longHeight;
                            path.addOval(addBounds, Path.Direction.CW);
                        }
                        break;

                        default:
                            break;

                    }
                    return;
                }
                if (getSettings().offsetY < 28000) {
                    // Codes 27002 to 27004 change the caller's bounds in place before adding their
                    // shape, unlike 26001, which works on a copy.
                    switch (getSettings().offsetY) {
                        case 27000:
                            path.addRect(bounds, Path.Direction.CW);
                            break;

                        case 27001:
                            addBlobShape(path, bounds, getSettings().radius);
                            break;

                        case 27002: {
                            float longHeight = bounds.height() * 0.375f * 0.5f;
                            bounds.top += longHeight;
                            bounds.bottom -= longHeight;
                            path.addRect(bounds, Path.Direction.CW);
                        }
                        break;

                        case 27003: {
                            float longHeight = bounds.height() * 0.375f * 0.5f;
                            bounds.top += longHeight;
                            bounds.bottom -= longHeight;
                            addBlobShape(path, bounds, getSettings().radius);
                        }
                        break;

                        case 27004: {
                            // A negative radius narrows the width to its size times the width,
                            // centered; a positive one narrows the height the same way; zero keeps
                            // the full bounds. Example: width 100 and radius -0.4 leave a 40-wide
                            // rectangle.
                            if (getSettings().radius < 0.0f) {
                                float radius = bounds.width() * (-getSettings().radius) * 0.5f;
                                float cx = bounds.centerX();
                                bounds.left = cx - radius;
                                bounds.right = cx + radius;
                            } else if (getSettings().radius > 0.0f) {
                                float radius = bounds.height() * getSettings().radius * 0.5f;
                                float cy = bounds.centerY();
                                bounds.top = cy - radius;
                                bounds.bottom = cy + radius;
                            }
                            path.addRect(bounds, Path.Direction.CW);
                        }
                        break;

                        default:
                            break;
                    }
                    return;
                }
                if (getSettings().offsetY < 29000) {
                    // settings.rotation becomes addTypedShape's extra argument; only 28002 and
                    // 28004 add anything there.
                    addTypedShape(path, bounds, getSettings().offsetY, getSettings().rotation);
                    return;
                }
                if (getSettings().offsetY < 31000) {
                    // 29000-30999 all give the same outline, driven by radius and hardness rather
                    // than offsetY.
                    addSmoothOutline(path, bounds, getSettings().radius, getSettings().hardness);
                }
            }
        }
    }

    /**
     * Draws the rotated frame of drawRotatedFrame, turns the canvas back, then draws three dots
     * placed like drawRadialDots but in a box with halved coordinates, at a quarter of that box's
     * width from its raised center.
     */
    public final void drawRotatedFrameWithDots(Canvas canvas, RectF bounds, int strokeColor, int fillColor) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        Paint paint = strokePaint;
        RectF frame = new RectF(bounds);
        if (getSettings().steps == 2) {
            frame.left += getSettings().scale;
            frame.top += getSettings().scale;
            frame.right -= getSettings().scale;
            frame.bottom -= getSettings().scale;
        } else {
            paint = fillPaint;
        }

        // Same turn as in drawRotatedFrame, but here it is undone after the frame is drawn.
        canvas.rotate(-135.0f, frame.centerX(), frame.centerY());

        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] lineTypes = new int[50];
        int[] modes = new int[50];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, 2, bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f);

        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], paint, paint, 0, false);
        // frame and bounds share a center, so turning by +135 about the bounds' center cancels the
        // earlier -135 and the dots are drawn unrotated.
        canvas.rotate(135.0f, bounds.centerX(), bounds.centerY());

        // These scale a copy of the caller's coordinates toward the origin, not about the box
        // center, so the caller's bounds are left as they were.
        bounds = new RectF(bounds);
        bounds.left *= 0.5f;
        bounds.top *= 0.5f;
        bounds.right *= 0.5f;
        bounds.bottom *= 0.5f;

        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(fillColor);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        // Example: bounds (40, 40, 120, 120) halve to (20, 20, 60, 60), giving center (40, 36) and
        // distance 10.
        PointF center = new PointF(bounds.centerX(), bounds.centerY() - bounds.height() * 0.1f);
        float distance = bounds.width() * 0.25f;

        RectF dotFrame = new RectF();
        Path shape = new Path();
        float angle = 1.8325957f;
        float dotSizeRate = 1.0f;
        int steps = 0;
        // steps 0 again means one pass of three dots.
        for (int loop = 0; loop <= steps; ++loop) {
            for (int j = 0; j < 3; ++j) {
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);

                PointF point = new PointF(center.x, center.y);
                point.x += cos * distance;
                point.y += sin * distance;

                dotFrame.right = bounds.width() * 1.0f * dotSizeRate;
                dotFrame.bottom = bounds.height() * 1.0f * dotSizeRate;

                dotFrame.left = point.x - dotFrame.right * 0.5f;
                dotFrame.top = point.y - dotFrame.bottom * 0.5f;

                dotFrame.right += dotFrame.left;
                dotFrame.bottom += dotFrame.top;
                addPolygon(shape, dotFrame, 4, 0.8f, 0.0f);
                // Same half-width squeeze and undo as in drawRadialDots.
                canvas.scale(0.5f, 1.0f, dotFrame.centerX(), dotFrame.centerY());
                canvas.drawPath(shape, dotPaint);
                shape.reset();
                canvas.scale(2.0f, 1.0f, dotFrame.centerX(), dotFrame.centerY());

                angle += -2.0943952f;
                dotSizeRate = (float) (dotSizeRate * 0.85);
            }
        }
    }

    /**
     * Draws the segment set for the given c.j code in one color, stroke width from settings.scale.
     * pointsLen sets the capacity of every buffer, so the caller must pass a size that covers all
     * of that code's segment data.
     */
    public final void drawSegmentedRing(Canvas canvas, RectF bounds, int type, int strokeColor, int pointsLen) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(strokeColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        float[] xs = new float[pointsLen];
        float[] ys = new float[pointsLen];
        int[] lineTypes = new int[pointsLen];
        int[] modes = new int[pointsLen];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, type, bounds.left, bounds.top,
                bounds.right, bounds.bottom, 0.0f);
        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], strokePaint, fillPaint, 0, false);
    }

    /**
     * Draws the code-3 segment set turned by -135 degrees about the bounds' center, with the fill
     * paint in both slots so every segment fills in fillColor. The rotation is not undone before
     * returning.
     */
    public final void drawRotatedFill(Canvas canvas, RectF bounds, int strokeColor, int fillColor) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        canvas.rotate(-135.0f, bounds.centerX(), bounds.centerY());

        float[] xs = new float[50];
        float[] ys = new float[50];
        int[] lineTypes = new int[50];
        int[] modes = new int[50];
        int[] len = new int[1];

        c.j(xs, ys, lineTypes, modes, len, 3, bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f);

        drawPathSegments(canvas, xs, ys, lineTypes, modes, len[0], fillPaint, fillPaint, 0, false);
    }

    /**
     * Draws a 2 by 2 grid of rounded tiles over the bounds. settings.steps 0 fills the tiles in
     * four fixed colors; any other value strokes all four in strokeColor.
     */
    public final void drawColorTiles(Canvas canvas, RectF bounds, int strokeColor, int fillColor) {
        int[] colors = new int[4];
        Paint.Style style = Paint.Style.FILL;
        if (getSettings().steps == 0) {
            colors[0] = Color.argb(255, 223, 191, 255);
            colors[1] = Color.argb(255, 255, 191, 191);
            colors[2] = Color.argb(255, 223, 255, 191);
            colors[3] = Color.argb(255, 191, 223, 255);
        } else {
            colors[0] = strokeColor;
            colors[1] = strokeColor;
            colors[2] = strokeColor;
            colors[3] = strokeColor;
            style = Paint.Style.STROKE;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        paint.setStyle(style);
        paint.setAntiAlias(true);

        PointF size = new PointF();
        size.x = bounds.width();
        size.y = bounds.height();
        float tileWidth = size.x * 0.5f;
        // Each tile is half the bounds in each direction, so the four tiles cover it exactly
        // before their insets.
        float tileHeight = size.y * 0.5f;
        float left = bounds.left;
        float top = bounds.top;
        Path path = new Path();
        int index = 0;
        // 2 x 2 grid of rounded tiles
        for (int row = 0; row < 2; row++) {
            float x = left;
            for (int col = 0; col < 2; col++) {
                float nextX = x + tileWidth;
                RectF tile = new RectF(x, top, nextX, top + tileHeight);
                RectF inner = new RectF(tile);
                // The inset is 5% on the left and top, then the width left after that inset is
                // scaled by 0.9, so the margins are uneven. Example: a 50-wide tile gets left x +
                // 2.5 and width 47.5 * 0.9 = 42.75, ending at x + 45.25.
                inner.left += inner.width() * 0.05f;
                inner.top += inner.height() * 0.05f;
                inner.right = inner.width() * 0.9f + inner.left;
                inner.bottom = inner.height() * 0.9f + inner.top;
                // Tiles are taken in row order: index 0 top-left, 1 top-right, 2 bottom-left, 3
                // bottom-right.
                paint.setColor(colors[index]);
                addBlobShape(path, inner, 0.2f);
                canvas.drawPath(path, paint);
                path.reset();
                index++;
                x = nextX;
            }
            // top moves down one row while x restarts at the left edge for each row.
            top += tileHeight;
        }
    }

    /**
     * Draws a camera outline in the bounds: a body box whose height is its width divided by 1.414,
     * a raised part above it and a lens circle. settings.steps 0 draws only a thick lens ring and
     * returns; other values draw the full outline and the lens with a line a twentieth of the
     * width thick.
     */
    public final void drawCameraIcon(Canvas canvas, RectF bounds, int strokeColor, int fillColor) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        if (getSettings().steps == 2) {
            strokePaint.setColor(fillColor);
            fillPaint.setColor(strokeColor);
        }

        float width = bounds.width();
        float height = bounds.height();
        float unit = width / 40.0f;

        RectF body = new RectF();
        body.right = width * 1.0f * 1.0f;
        body.bottom = body.width() / 1.414f;
        body.left = bounds.left + (width - body.width()) * 0.5f;
        float bodyTop = bounds.top + height - body.height();
        // The height factor cancels when height is nonzero, leaving half of height minus 0.875 of
        // the width; a zero height makes it NaN. Example: an 80 by 80 box gives (80 - 70) / 2 = 5.
        float margin = height * ((height - width * 0.89285713f * 0.98f * 1.0f) * 0.5f / height);
        // The body is lifted by the margin from the bottom of the bounds.
        body.top = bodyTop - margin;
        body.right += body.left;
        body.bottom += body.top;

        RectF hump = new RectF();
        hump.right = body.width() * 0.89285713f * 0.8f;
        hump.bottom = body.height() * 0.89285713f;
        hump.left = bounds.left + (width - hump.width()) * 0.5f;
        hump.top = bounds.top + margin;
        hump.right += hump.left;
        hump.bottom += hump.top;
        // Each side of the raised part is pulled in by 10% of its width.
        float inset = hump.width() * 0.1f;
        hump.left += inset;
        hump.right -= inset;

        PointF lensCenter = new PointF();
        lensCenter.x = body.centerX();
        lensCenter.y = body.centerY();
        // The lens radius is half the body height.
        float lensRadius = body.height() * 0.5f;

        // In steps 0 the body and raised outline are never drawn; only the lens ring appears.
        if (getSettings().steps == 0) {
            float ringWidth = (lensRadius - 0.89285713f * lensRadius) * 1.5f;
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setColor(strokeColor);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(ringWidth);
            ringPaint.setAntiAlias(true);
            // The ring is raised by half its width, and its radius shrinks by its full width to
            // pull the stroke inside lensRadius.
            canvas.drawCircle(lensCenter.x, lensCenter.y - 0.5f * ringWidth, lensRadius - ringWidth * 1.0f, ringPaint);
            return;
        }

        // The line is two of the fortieth-width units. Example: width 80 gives a 4-unit line and
        // halfLine 2.
        float lineWidth = unit * 2.0f;
        Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(strokeColor);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(lineWidth);
        outlinePaint.setAntiAlias(true);

        Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        solidPaint.setColor(fillColor);
        solidPaint.setStyle(Paint.Style.FILL);
        solidPaint.setStrokeWidth(lineWidth);
        solidPaint.setAntiAlias(true);

        float halfLine = 0.5f * lineWidth;
        // Every edge moves in by half the line width so the centered stroke stays inside the boxes
        // computed above.
        hump.left = hump.left + halfLine;
        hump.top += halfLine;
        hump.right -= halfLine;
        hump.bottom -= halfLine;
        body.left += halfLine;
        body.top += halfLine;
        body.right -= halfLine;
        body.bottom -= halfLine;

        // body outline with the raised part on top
        Path path = new Path();
        // The outline runs along the top of the raised part, slants down to the body top 1.15 of
        // its width from its left, goes around the body, and comes back along the body top to 0.15
        // of its width left of it before closing to the start.
        path.moveTo(hump.left, hump.top);
        path.lineTo(hump.right, hump.top);
        path.lineTo(hump.left + hump.width() * 1.15f, body.top);
        path.lineTo(body.left + body.width(), body.top);
        path.lineTo(body.left + body.width(), body.top + body.height());
        path.lineTo(body.left, body.top + body.height());
        path.lineTo(body.left, body.top);
        path.lineTo(hump.left - hump.width() * 0.15f, body.top);
        path.close();
        canvas.drawPath(path, outlinePaint);
        // The lens is raised by half the line width and drawn with radius lensRadius minus twice
        // the line width.
        canvas.drawCircle(lensCenter.x, lensCenter.y - halfLine, lensRadius - lineWidth * 2.0f, outlinePaint);
    }

    /**
     * Strokes a circle and draws two triangles in it, one stroked right of center and one filled
     * at the mirrored position, all clipped to the circle; save and restore bracket the clip and
     * the rotation.
     */
    public final void drawSplitCircle(Canvas canvas, RectF bounds, int strokeColor, int fillColor) {
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getSettings().scale);
        strokePaint.setAntiAlias(true);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        canvas.save();
        float radius = bounds.width() * 0.5f;
        PointF center = new PointF(bounds.centerX(), bounds.centerY());
        Path path = new Path();
        path.addCircle(center.x, center.y, radius, Path.Direction.CW);
        canvas.clipPath(path);
        // The outline circle sits one unit inside the clip circle.
        canvas.drawCircle(center.x, center.y, bounds.width() * 0.5f - 1.0f, strokePaint);
        // Half the radius minus one sets each triangle's half-size, and the triangle centers sit
        // 0.175 of the height from the center.
        float halfRadius = radius * 1.0f * 0.5f - 1.0f;
        PointF rightCenter = new PointF(center.x, center.y);
        PointF leftCenter = new PointF(center.x, center.y);
        rightCenter.x += bounds.height() * 0.175f;
        leftCenter.x -= bounds.height() * 0.175f;
        path.reset();
        // The stroked triangle's box is one unit smaller on each side than the filled one's.
        addPolygon(path, new RectF(rightCenter.x - halfRadius + 1.0f, rightCenter.y - halfRadius + 1.0f,
                rightCenter.x + halfRadius - 1.0f, rightCenter.y + halfRadius - 1.0f), 3, 0.0f, -0.625f);
        canvas.rotate(0.0f, bounds.centerX(), bounds.centerY());
        canvas.drawPath(path, strokePaint);
        path.reset();
        addPolygon(path, new RectF(rightCenter.x - halfRadius + 0.0f, rightCenter.y - halfRadius + 0.0f,
                rightCenter.x + halfRadius - 0.0f, rightCenter.y + halfRadius - 0.0f), 3, 0.0f, -0.625f);
        // the half turn moves the second triangle to the opposite side
        canvas.rotate(180.0f, bounds.centerX(), bounds.centerY());
        // The half turn is about the bounds' center, so the filled triangle lands 0.175 of the
        // height left of center, turned through 180 degrees.
        canvas.drawPath(path, fillPaint);
        canvas.restore();
    }

}
