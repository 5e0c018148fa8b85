/*
 * Renders one layer of a Piece into a PixelBuffer's byte pixels. applyEffect picks the record by
 * the same type numbers Piece uses and copies it so the stored values stay unscaled. It multiplies
 * the copy's coordinates by scale. It then either draws a white anti-aliased shape into a
 * buffer-sized ALPHA_8 mask and passes that mask with the pixels to BlurUtils.blurToBytes, or
 * calls a.a, a.b or b.m directly on the pixel array. Types 5 and 6 share drawRect; types outside 2
 * to 9 do nothing.
 */
package jp.eltabex.android.draw.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.eltabex.android.a.a;
import jp.eltabex.android.a.b;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.IconRenderer;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.StrokeSettings;

public final class LayerRenderer {

    /**
     * scale multiplies the stored coordinates before drawing. buffer.width and buffer.height size
     * every mask, so parts of a shape beyond them are clipped by the Canvas.
     */
    public static void applyEffect(Context context, int type, Piece piece, PixelBuffer buffer, float scale) {
        RectF rect;
        IconRenderer renderer;

        switch (type) {
            // Type 2 draws no shape: only the background record's alpha reaches the pixels,
            // through applyAlpha.
            case 2:
                applyAlpha(buffer, piece.background);
                break;
            case 3:
                {
                    Oval data = piece.oval;
                    Oval copy = new Oval();
                    // Working on a copy keeps piece.oval in stored units, so repeated renders at
                    // different scales do not compound.
                    data.copyTo(copy);

                    // x is scaled along with the geometry, so it stays proportional to the shape
                    // size when passed to blurToBytes.
                    copy.x *= scale;
                    copy.radiusX *= scale;
                    copy.radiusY *= scale;
                    copy.centerX *= scale;
                    copy.centerY *= scale;

                    Bitmap mask = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ALPHA_8);
                    Canvas canvas = new Canvas(mask);
                    // Rotation is set before the path is drawn so the oval turns about its own
                    // centre; the angle itself is not scaled.
                    canvas.rotate(copy.angle, copy.centerX, copy.centerY);
                    Paint paint = new Paint(1);
                    paint.setColor(-1);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);

                    Path path = new Path();
                    rect = new RectF();
                    rect.left = copy.centerX - copy.radiusX;
                    rect.top = copy.centerY - copy.radiusY;
                    rect.right = copy.radiusX + copy.centerX;
                    rect.bottom = copy.radiusY + copy.centerY;
                    path.addOval(rect, Path.Direction.CW);
                    canvas.drawPath(path, paint);
                    // The last argument is true only while hidden is 0.
                    BlurUtils.blurToBytes(context, buffer.pixels, mask, buffer.width, buffer.height, copy.x, copy.hidden == 0);

                    break;
                }
            case 4:
                {
                    Circle data = piece.circle;
                    Circle copy = new Circle();
                    data.copyTo(copy);

                    copy.x *= scale;
                    copy.radius *= scale;
                    copy.centerX *= scale;
                    copy.centerY *= scale;

                    // No rotation is applied to the circle mask, so the circle's angle field has
                    // no effect here.
                    Bitmap mask = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ALPHA_8);
                    Canvas canvas = new Canvas(mask);
                    Paint paint = new Paint(1);
                    paint.setColor(-1);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    canvas.drawCircle(copy.centerX, copy.centerY, copy.radius, paint);
                    // mode plays the role hidden plays for the oval: blurToBytes gets true only
                    // when it is 0.
                    BlurUtils.blurToBytes(context, buffer.pixels, mask, buffer.width, buffer.height, copy.x, copy.mode == 0);

                    break;
                }
            // frame and clip go through the same drawRect path and differ only in which record is
            // passed.
            case 5:
                drawRect(context, buffer, piece.frame, scale);
                break;
            case 6:
                drawRect(context, buffer, piece.clip, scale);
                break;
            case 7:
                {
                    Rect data = piece.path;
                    LayerRenderer dummy = new LayerRenderer();
                    Rect copy = new Rect();
                    data.copyTo(copy);
                    // value is not scaled in this case, unlike types 5, 6 and 9, and goes to a.a
                    // as stored.
                    copy.left *= scale;
                    copy.top *= scale;
                    copy.width *= scale;
                    copy.height *= scale;

                    byte[] pixels = buffer.pixels;
                    int width = buffer.width;
                    int height = buffer.height;
                    rect = new RectF();
                    rect.left = copy.left;
                    rect.right = copy.left + copy.width;
                    rect.top = copy.top;
                    rect.bottom = copy.top + copy.height;

                    // The centre is truncated to int pixels, and the end offset lies on the
                    // ellipse inscribed in the rect. For example, a 100 by 40 rect at angle 90
                    // gives an offset of (0, 20).
                    int centerX = (int) rect.centerX();
                    int centerY = (int) rect.centerY();
                    double radian = Math.toRadians(copy.angle);
                    float distX = rect.width() * 0.5f;
                    float distY = rect.height() * 0.5f;
                    float targetX = (float) Math.cos(radian) * distX;
                    float targetY = (float) Math.sin(radian) * distY;
                    // The gradient runs from the centre towards the edge point at the given angle.
                    a.a(pixels, width, height, centerX, centerY, centerX + ((int) targetX), centerY + ((int) targetY), copy.value);
                    // A non-zero flag runs b.e over the whole buffer after a.a.
                    if (copy.flag != 0) {
                        b.e(buffer.pixels, buffer.width, buffer.height);
                    }
                    break;
                }
            // Same geometry as type 7, but this case reads piece.group and calls a.b instead of
            // a.a.
            case 8:
                {
                    Rect data = piece.group;
                    LayerRenderer dummy = new LayerRenderer();
                    Rect copy = new Rect();
                    data.copyTo(copy);
                    copy.left *= scale;
                    copy.top *= scale;
                    copy.width *= scale;
                    copy.height *= scale;

                    byte[] pixels = buffer.pixels;
                    int width = buffer.width;
                    int height = buffer.height;
                    rect = new RectF();
                    rect.left = copy.left;
                    rect.right = copy.left + copy.width;
                    rect.top = copy.top;
                    rect.bottom = copy.top + copy.height;

                    int centerX = (int) rect.centerX();
                    int centerY = (int) rect.centerY();
                    double radian = Math.toRadians(copy.angle);
                    float distX = rect.width() * 0.5f;
                    float distY = rect.height() * 0.5f;
                    float targetX = (float) Math.cos(radian) * distX;
                    float targetY = (float) Math.sin(radian) * distY;
                    a.b(pixels, width, height, centerX, centerY, centerX + ((int) targetX), centerY + ((int) targetY), copy.value);

                    if (copy.flag != 0) {
                        b.e(buffer.pixels, buffer.width, buffer.height);
                    }
                    break;
                }
            case 9:
                {
                    // Only the Rect part of the Group is copied and scaled; the StrokeSettings is
                    // read straight from piece.shape, unchanged.
                    Group data = piece.shape;
                    Rect copy = new Rect();
                    data.copyTo(copy);
                    copy.value *= scale;
                    copy.left *= scale;
                    copy.top *= scale;
                    copy.width *= scale;
                    copy.height *= scale;

                    RectF rect2 = new RectF();
                    rect2.left = copy.left;
                    rect2.top = copy.top;
                    rect2.right = copy.left + copy.width;
                    rect2.bottom = copy.top + copy.height;

                    Bitmap mask = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ALPHA_8);
                    Canvas canvas = new Canvas(mask);
                    Paint paint = new Paint(1);
                    paint.setColor(-1);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);

                    StrokeSettings settings = data.effect;
                    // Total rotation adds the settings' originX to the record's angle; the rotate
                    // call is skipped when the sum is exactly 0.
                    float angle = settings.originX + copy.angle;
                    if (angle != 0.0f) {
                        canvas.rotate(angle, rect2.centerX(), rect2.centerY());
                    }

                    renderer = new IconRenderer();
                    // The renderer holds piece.shape.effect itself, not a copy, so appendShape
                    // works on the stored settings.
                    renderer.settings = settings;

                    int mode = settings.offsetY;
                    // Shape codes 29000-29999 are drawn as polylines instead of a filled path.
                    if (29000 <= mode && mode < 30000) {
                        // The code is reduced to the 0-999 range before drawPolylines, so 29012
                        // becomes 12. The polylines use half the rect's width and height.
                        mode -= 29000;
                        PointF pt = new PointF(rect2.centerX(), rect2.centerY());
                        IconRenderer.drawPolylines(canvas, pt, rect2.width() * 0.5f, rect2.height() * 0.5f, mode, -1);
                    } else {
                        Path path = new Path();
                        renderer.appendShape(path, rect2);
                        canvas.drawPath(path, paint);

                        // offsetY is read again after appendShape, so whatever the settings hold
                        // at that point decides whether the outer ring is drawn.
                        mode = renderer.settings.offsetY;
                        // These shape ranges also get a thin outer ring.
                        if ((100 < mode && mode < 200) || (2100 < mode && mode < 2200)) {
                            path.reset();
                            // The ring's stroke width is 1% of the rect width and its radius
                            // 31.25% of that width. A 200-wide rect gets a 2-pixel stroke at
                            // radius 62.5.
                            float lineWidth = rect2.width() * 0.01f;
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(lineWidth);
                            float r = rect2.width() * 0.625f * 0.5f;
                            path.addCircle(rect2.centerX(), rect2.centerY(), r, Path.Direction.CW);
                            canvas.drawPath(path, paint);
                        }
                    }

                    // The scaled value and flag == 0 go to blurToBytes in the same way as in
                    // drawRect.
                    BlurUtils.blurToBytes(context, buffer.pixels, mask, buffer.width, buffer.height, copy.value, copy.flag == 0);
                    break;
                }
        }
    }

    /**
     * Scales value with the geometry and rotates the mask about the rect centre. It fills the
     * outline from IconRenderer.addBlobShape, with param left unscaled, then hands the mask to
     * blurToBytes.
     */
    private static void drawRect(Context context, PixelBuffer buffer, Rect data, float scale) {
        Rect copy = new Rect();
        data.copyTo(copy);
        copy.value *= scale;
        copy.left *= scale;
        copy.top *= scale;
        copy.width *= scale;
        copy.height *= scale;

        RectF rect = new RectF();
        rect.left = copy.left;
        rect.top = copy.top;
        rect.right = copy.left + copy.width;
        rect.bottom = copy.top + copy.height;

        Bitmap mask = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        canvas.rotate(copy.angle, rect.centerX(), rect.centerY());
        Paint paint = new Paint(1);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        IconRenderer renderer = new IconRenderer();
        Path path = new Path();
        IconRenderer.addBlobShape(path, rect, copy.param);
        canvas.drawPath(path, paint);
        BlurUtils.blurToBytes(context, buffer.pixels, mask, buffer.width, buffer.height, copy.value, copy.flag == 0);
    }

    /**
     * Uses the bounds record of a Layers; only its alpha affects the result.
     */
    public static void applyLayerAlpha(Layers layer, PixelBuffer buffer) {
        applyAlpha(buffer, layer.bounds);
    }

    private static void applyAlpha(PixelBuffer buffer, Rect alphaData) {
        // An alpha of 1 gives 255 and 0.5 gives 127, since the cast truncates 127.5.
        b.m(buffer.pixels, (int) (alphaData.alpha * 255.0f), buffer.width, buffer.height);
    }
}
