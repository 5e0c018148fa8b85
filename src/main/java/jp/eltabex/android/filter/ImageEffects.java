/*
 * Applies color adjustments, resizing, sharpening, blur and shape or pattern overlays to RGBA
 * PixelBuffers, using RenderScript through BlurUtils for resizing and blurring. applyEffect
 * chooses one of three paths from bits of gradient.colors. Each path starts with
 * renderLayerEffects, which adjusts the source pixels in place and then fills and post-processes
 * the target. drawShape paints either one solid color or a Canvas-drawn gradient or pattern into a
 * buffer, and renderWithBorder, renderStyled and renderByMode build on it. renderWithBorder scales
 * the caller's PatternStyle in place and restores it before returning, so the style must not be
 * shared with another thread during the call.
 */
package jp.eltabex.android.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicResize;

import jp.eltabex.android.a.b;
import jp.eltabex.android.a.d;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.draw.shape.LayerRenderer;
import jp.eltabex.android.draw.shape.PatternDrawer;
import jp.eltabex.android.draw.shape.PatternStyle;
import jp.eltabex.android.draw.shape.Piece;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.MathUtils;

/**
 * The class has no fields; all state lives in the buffers and settings objects the caller passes
 * in.
 */
public final class ImageEffects {

    /**
     * Always returns 0. Bit 8192 of gradient.colors is tested before bit 131072, so with both set
     * (139264) only the first branch runs. In every branch the source pixels are changed in place
     * by renderLayerEffects.
     */
    public static int applyEffect(Context context, PixelBuffer source, PixelBuffer target, int filterId, int flags, ColorAdjustment adjustment, Segment segment, Gradient gradient, Brush brush, int[] colors, int shapeType, PatternStyle style, float scale, float targetScale) {
        if ((gradient.colors & 8192) != 0) {
            renderLayerEffects(context, source, target, flags, adjustment, segment, gradient, brush, colors, scale, targetScale);
            if (target != null) {
                PixelBuffer filtered;
                // 266240 is 262144 | 4096. When either bit is set, the alpha filter runs on a
                // copy, so target keeps its pre-filter pixels and can be blended with the filtered
                // copy.
                if ((flags & 266240) != 0) {
                    filtered = new PixelBuffer();
                    filtered.copyFrom(target);
                    applyAlphaFilter(filtered);
                    if ((flags & 4096) != 0) {
                        b.o(target.pixels, filtered.pixels, target.width, target.height, 1.0F);
                    }

                    if ((flags & 262144) != 0) {
                        b.q(target.pixels, filtered.pixels, target.width, target.height, 1.0F);
                    }
                } else {
                    applyAlphaFilter(target);
                    if ((flags & 524288) != 0) {
                        b.q(target.pixels, target.pixels, target.width, target.height, 1.0F);
                    }
                }
            }
        } else if ((gradient.colors & 131072) != 0) {
            // A null target makes renderLayerEffects only adjust the source and skip the copy and
            // post-processing. renderWithBorder then draws onto target and may blend it with that
            // adjusted source.
            renderLayerEffects(context, source, null, flags, adjustment, segment, gradient, brush, colors, scale, targetScale);
            renderWithBorder(context, source, target, filterId, gradient, segment, brush, colors, shapeType, style, targetScale);
        } else {
            renderLayerEffects(context, source, target, flags, adjustment, segment, gradient, brush, colors, scale, targetScale);
        }

        return 0;
    }

    /**
     * Returns null for a null source or any zero dimension; otherwise it returns a new ARGB_8888
     * bitmap of exactly width by height.
     */
    public static Bitmap createThumbnail(Context context, PixelBuffer source, int width, int height) {
        if (source != null && source.width != 0 && source.height != 0 && width != 0 && height != 0) {
            PixelBuffer scaled = new PixelBuffer();
            float targetSize;
            float sourceSize;
            // The scale ratio comes from the requested side that matches the source's shorter
            // side. For a 400x300 source and a 100x100 request, ratio = 100/300, giving a scaled
            // size of 133x100.
            if (source.width < source.height) {
                targetSize = (float)width;
                sourceSize = (float)source.width;
            } else {
                targetSize = (float)height;
                sourceSize = (float)source.height;
            }

            float ratio = targetSize / sourceSize;
            scaled.width = (int)Math.floor((double)((float)source.width * ratio));
            scaled.height = (int)Math.floor((double)((float)source.height * ratio));
            BlurUtils.scaleToBuffers(context, source, new PixelBuffer[]{scaled});
            PixelBuffer thumb = new PixelBuffer();
            thumb.allocate(width, height, 4);
            // Copy the centred region of the scaled image
            d.h((int)((double)0.5F * Math.floor((double)(scaled.width - thumb.width))), (int)((double)0.5F * Math.floor((double)(scaled.height - thumb.height))), thumb.pixels, scaled.pixels, thumb.width, thumb.height, scaled.width, scaled.height);
            // argb holds one int per pixel, so the row stride given to setPixels is the bitmap
            // width.
            int[] argb = new int[thumb.width * thumb.height];
            b.h(argb, thumb.pixels, thumb.width, thumb.height);
            Bitmap bitmap = Bitmap.createBitmap(thumb.width, thumb.height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Uses a fresh Piece for each call, so the handle copied for layerIndex never alters the
     * entries of pieces. The id map is looked up by the same layerIndex.
     */
    public static void renderLayer(Context context, int layerIndex, PieceSet pieces, PixelBuffer target, float scale) {
        Piece piece = new Piece();
        pieces.copyHandleFrom(layerIndex, piece);
        LayerRenderer.applyEffect(context, EffectTables.getIdMap(layerIndex), piece, target, scale);
    }

    /**
     * Blurs the buffer in place. Its pixels go up into an RGBA_8888 allocation, and the blurred
     * result is copied back at the same size with 4 channels.
     */
    private static void applyBlur(Context context, PixelBuffer buffer, float radius) {
        RenderScript script = BlurUtils.getRenderScript(context);
        Allocation allocation = BlurUtils.createAllocation(script, Element.RGBA_8888(script), buffer.width, buffer.height);
        allocation.copyFrom(buffer.pixels);
        BlurUtils.copyFromAllocation(buffer, BlurUtils.blurAllocation(script, BlurUtils.createResize(script), BlurUtils.createRgbaBlur(script), allocation, buffer.width, buffer.height, radius, Element.RGBA_8888(script)), buffer.width, buffer.height, 4);
    }

    /**
     * Both branches draw the shape first and the layer second. When the colors array is the
     * sentinel, the layer goes into its own zeroed-size buffer that is merged by b.p; otherwise it
     * is drawn straight over target. brush.offset and brush.spread are scaled and used as the
     * shape centre.
     */
    public static void renderStyled(Context context, PixelBuffer target, int layerIndex, PieceSet pieces, int[] colors, Brush brush, int shapeType, PatternStyle style, float scale, int renderMode, Vec3 vector, int primaryOption, int secondaryOption, SettingsState effectOptions, SettingsState regionOptions) {
        if (ColorUtils.isSentinel(colors)) {
            renderByMode(context, target, shapeType, colors, brush.offset * scale, brush.spread * scale, brush.scale, scale, style, brush, renderMode, vector, primaryOption, secondaryOption, effectOptions, regionOptions);
            PixelBuffer layer = new PixelBuffer();
            layer.allocate(target.width, target.height, 4);
            renderLayer(context, layerIndex, pieces, layer, scale);
            b.p(target.pixels, layer.pixels, layer.width, layer.height);
        } else {
            renderByMode(context, target, shapeType, colors, brush.offset * scale, brush.spread * scale, brush.scale, scale, style, brush, renderMode, vector, primaryOption, secondaryOption, effectOptions, regionOptions);
            renderLayer(context, layerIndex, pieces, target, scale);
        }

        // Runs after the layer is in place, so it affects the merged result.
        if (brush.mode == 1) {
            d.l(target.pixels, target.width, target.height, 0, 0, 0, 255);
        }

    }

    /**
     * Mode 0 draws the shape directly. Modes 1 and 2 go through a shape copy, an effect pass and a
     * highlight or shadow step. Any other renderMode leaves target unchanged.
     */
    public static void renderByMode(Context context, PixelBuffer target, int shapeType, int[] colors, float centerX, float centerY, float shapeScale, float scale, PatternStyle style, Brush brush, int renderMode, Vec3 vector, int primaryOption, int secondaryOption, SettingsState effectOptions, SettingsState regionOptions) {
        switch(renderMode) {
            case 0:
                drawShape(target, shapeType, colors, centerX, centerY, shapeScale, scale, style);
                break;
            case 1:
            case 2: {
                PixelBuffer shape = new PixelBuffer();
                // The shape buffer starts as a copy of target, so drawShape paints over the
                // current content, not over an empty buffer.
                shape.copyFrom(target);
                Brush adjusted = new Brush();
                brush.copyTo(adjusted);
                // The boost applies to a separate Brush, so the caller's brush keeps its level; a
                // level of 0.4 becomes 0.6 here.
                adjusted.level *= 1.5F;
                drawShape(shape, shapeType, PieceColors.getColors(adjusted.source, adjusted.target, adjusted.getLevel(), adjusted.mode), centerX, centerY, shapeScale, scale, style);
                // The strength falls as vector.second rises; for example, vector.second = 0.25
                // gives 10 * 0.75 = 7.5.
                BitmapFilter.renderEffect(context, target, shape, 10.0F * (1.0F - vector.second), primaryOption, secondaryOption, effectOptions);
                switch(brush.mode) {
                    case 0:
                        applyHighlight(context, target, shape);
                        break;
                    case 1:
                        applyShadow(context, target, shape);
                        break;
                    default:
                        break;
                }

                // Mode 2 additionally masks the result with a generated region
                if (renderMode == 2) {
                    PixelBuffer mask = new PixelBuffer();
                    // The mask has a single channel, unlike the 4-channel image buffers.
                    mask.allocate(target.width, target.height, 1);
                    BitmapFilter.processRegion(context, mask, primaryOption, secondaryOption, regionOptions);
                    d.z(target.pixels, mask.pixels, target.width, target.height);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Differs from applyShadow only in passing white (255,255,255) instead of black to d.t. Both
     * then blur by 2.5% of the longer side, so a 1000x800 target gives a radius of 25.
     */
    private static void applyHighlight(Context context, PixelBuffer target, PixelBuffer shape) {
        // A new zeroed 256-entry table is created on every call.
        int[] table = new int[256];
        d.t(target.pixels, shape.pixels, table, target.width, target.height, 255, 255, 255, 255);
        applyBlur(context, target, 0.025F * (float)Math.max(target.width, target.height));
    }

    /**
     * Does nothing if either buffer is null. With a positive radius, the blur runs at factor *
     * radius and the output is sized to target; for example, radius 4 and factor 0.5 give 2.
     * Otherwise pixels are copied only when the sizes match. BlurUtils.defaultMode() runs after
     * both branches. The callers in this class pass the same buffer as target and source.
     */
    public static void blendBlurred(Context context, PixelBuffer target, PixelBuffer source, float radius, float factor) {
        if (target != null && source != null) {
            if (radius > 0.0F) {
                RenderScript script = BlurUtils.getRenderScript(context);
                Allocation input = BlurUtils.createAllocation(script, Element.RGBA_8888(script), source.width, source.height);
                input.copyFrom(source.pixels);
                Allocation output = BlurUtils.blurBitmap(script, input, target.width, target.height, factor * radius, Element.RGBA_8888(script));
                output.copyTo(target.pixels);
            } else {
                target.copyPixelsIfSameSize(source);
            }

            BlurUtils.defaultMode();
        }
    }

    /**
     * colors must have at least one entry, because colors[0] is always read. Its RGB bytes are
     * normalised to 0..1, so 0xFF8040 gives 1.0, about 0.502 and about 0.251. The order of the
     * eleven params entries is what d.d and d.m receive.
     */
    private static void renderLayerEffects(Context context, PixelBuffer source, PixelBuffer target, int flags, ColorAdjustment adjustment, Segment segment, Gradient gradient, Brush brush, int[] colors, float scale, float targetScale) {
        float red = (float)(colors[0] >> 16 & 255) / 255.0F;
        float green = (float)(colors[0] >> 8 & 255) / 255.0F;
        float blue = (float)(colors[0] & 255) / 255.0F;
        float[] params = new float[]{adjustment.brightness, adjustment.hue, adjustment.contrast, adjustment.shadows, adjustment.temperature, adjustment.sharpness, red, green, blue, brush.getLevel(), adjustment.vignette};
        // Adjustment is skipped only when bit 65536 is set and all of the low seven bits (127) are
        // clear.
        if ((flags & 65536) == 0 || (flags & 127) != 0) {
            if (colors.length < 2) {
                d.d(source.pixels, source.width, source.height, flags, params);
            } else {
                // -769 clears bits 256 and 512, which are handled separately by the overlay step
                // below. d.d then runs only if a bit from 2175 (2048 | 127) remains.
                int baseFlags = flags & -769;
                if ((baseFlags & 2175) != 0) {
                    d.d(source.pixels, source.width, source.height, baseFlags, params);
                }

                if ((flags & 768) != 0) {
                    PixelBuffer overlay = new PixelBuffer();
                    overlay.copyFrom(source);
                    float level = brush.getLevel();
                    float factor;
                    // factor is 1.0 only on the 131072 path without 8192, when bit 262144 is set
                    // or gradient.method is neither 0 nor 2; every other case uses 0.2. A level of
                    // 0.5 therefore becomes 0.1 on the 8192 path.
                    if ((gradient.colors & 8192) == 0 && (gradient.colors & 131072) != 0) {
                        if ((gradient.colors & 262144) == 0) {
                            factor = (gradient.method == 0 || gradient.method == 2) ? 0.2F : 1.0F;
                        } else {
                            factor = 1.0F;
                        }
                    } else {
                        factor = 0.2F;
                    }

                    level *= factor;
                    // The overlay always uses shape type 1 and a null style, so no pattern cells
                    // are drawn, only a gradient over the copied source.
                    drawShape(overlay, 1, PieceLayout.paletteColor(brush.target, level), brush.offset * scale, brush.spread * scale, brush.scale, scale, null);
                    d.m(source.pixels, overlay.pixels, source.width, source.height, flags, params, level);
                }
            }
        }

        if (target != null) {
            // Equal sizes copy straight across; any other size is bicubically resized into
            // target's existing dimensions, which must already be set.
            if (source.width == target.width && source.height == target.height) {
                target.copyFrom(source);
            } else {
                RenderScript script = BlurUtils.getRenderScript(context);
                ScriptIntrinsicResize resize = BlurUtils.createResize(script);
                Allocation input = BlurUtils.createAllocation(script, Element.RGBA_8888(script), source.width, source.height);
                input.copyFrom(source.pixels);
                Allocation output = BlurUtils.createAllocation(script, Element.RGBA_8888(script), target.width, target.height);
                resize.setInput(input);
                resize.forEach_bicubic(output);
                output.copyTo(target.pixels);
            }
        }

        if (target != null) {
            // The else-if has the same effect as two independent checks: sharpness is applied when
            // bit 32768 is set and the value is positive, then gradient.opacity when bit 16384 is
            // set and the value is positive, in that order.
            if ((flags & 32768) != 0 && adjustment.sharpness > 0.0F) {
                b.f(target.pixels, target.width, target.height, adjustment.sharpness);
                if ((flags & 16384) != 0 && gradient.opacity > 0.0F) {
                    b.f(target.pixels, target.width, target.height, gradient.opacity);
                }
            } else if ((flags & 16384) != 0 && gradient.opacity > 0.0F) {
                b.f(target.pixels, target.width, target.height, gradient.opacity);
            }

            // Bit 131072 skips the whole blur stage. The blur radius is segment.state.m20, scaled
            // by targetScale.
            if ((flags & 131072) == 0) {
                if ((flags & 266240) != 0) {
                    // As in applyEffect, bits 4096 and 262144 blend target with a separately
                    // blurred copy, while bit 524288 blends the in-place result with itself.
                    PixelBuffer blurred = new PixelBuffer();
                    blurred.copyFrom(target);
                    blendBlurred(context, blurred, blurred, segment.state.m20, targetScale);
                    if ((flags & 4096) != 0) {
                        b.o(target.pixels, blurred.pixels, target.width, target.height, 1.0F);
                    }

                    if ((flags & 262144) != 0) {
                        b.q(target.pixels, blurred.pixels, target.width, target.height, 1.0F);
                    }
                } else {
                    blendBlurred(context, target, target, segment.state.m20, targetScale);
                    if ((flags & 524288) != 0) {
                        b.q(target.pixels, target.pixels, target.width, target.height, 1.0F);
                    }
                }
            }
        }

    }

    /**
     * Does nothing when target is null. The style is saved first because filter orders 14 to 16
     * change style.flags, cellSize and scale on the caller's object. The copy is restored at the
     * end so those changes do not outlast the call.
     */
    private static void renderWithBorder(Context context, PixelBuffer source, PixelBuffer target, int filterId, Gradient gradient, Segment segment, Brush brush, int[] colors, int shapeType, PatternStyle style, float scale) {
        if (target != null) {
            PatternStyle savedStyle = new PatternStyle();
            savedStyle.copyFrom(style);
            int color = ColorUtils.toAlpha(segment.state.m00);
            float blurRadius;
            switch(EffectTables.getFilterOrder(filterId)) {
                case 14:
                case 15:
                case 16:
                    if (colors.length < 2) {
                        // Clearing bit 1 of the style flags happens only when there are fewer than
                        // two colors.
                        style.flags &= -2;
                    }

                    style.cellSize *= segment.state.m21;
                    style.scale *= segment.state.m22;
                    // For example, with m20 = 2, a distance of 500 and a cellSize of 50, the
                    // quotient is 10, so blurRadius = 1.5 * 2 * 10 = 30. For other filter orders
                    // the radius is 0 and the later blur is skipped.
                    blurRadius = 1.5F * (segment.state.m20 * MathUtils.safeDivide((float)MathUtils.distance(0.0F, 0.0F, (float)target.width, (float)target.height), style.cellSize));
                    break;
                default:
                    blurRadius = 0.0F;
            }

            int[] layoutColors = PieceLayout.applyHighlight(filterId, colors, brush, color);
            // Shape type 0 is promoted to 1 when there are several layout colors, so the
            // multi-color path in drawShape has a gradient to draw.
            if (shapeType == 0 && layoutColors.length > 1) {
                shapeType = 1;
            }

            drawShape(target, shapeType, layoutColors, brush.offset * scale, brush.spread * scale, brush.scale, scale, style);
            if (blurRadius > 0.0F) {
                blendBlurred(context, target, target, blurRadius, 1.0F);
            }

            // With bit 262144, the adjusted source is brought to target's size and combined with
            // the drawn shape by b.q, and that base then replaces target.
            if ((gradient.colors & 262144) != 0) {
                PixelBuffer base = new PixelBuffer();
                if (source.width == target.width && source.height == target.height) {
                    base.copyFrom(source);
                } else {
                    base.allocate(target.width, target.height, 4);
                    BlurUtils.scaleInto(context, base, source);
                }

                b.q(base.pixels, target.pixels, base.width, base.height, 1.0F);
                target.assignFrom(base);
            }

            style.copyFrom(savedStyle);
        }

    }

    /**
     * One resize script with a single input fills two outputs. The first and second buffers must
     * already carry their widths and heights, because those set the output allocation sizes.
     */
    public static void resizeIntoBoth(Context context, PixelBuffer first, PixelBuffer second, PixelBuffer source) {
        RenderScript script = BlurUtils.getRenderScript(context);
        ScriptIntrinsicResize resize = BlurUtils.createResize(script);
        Allocation input = BlurUtils.createAllocation(script, Element.RGBA_8888(script), source.width, source.height);
        input.copyFrom(source.pixels);
        resize.setInput(input);
        Allocation output = BlurUtils.createAllocation(script, Element.RGBA_8888(script), first.width, first.height);
        resize.forEach_bicubic(output);
        BlurUtils.copyFromAllocation(first, output, first.width, first.height, 4);
        output = BlurUtils.createAllocation(script, Element.RGBA_8888(script), second.width, second.height);
        resize.forEach_bicubic(output);
        BlurUtils.copyFromAllocation(second, output, second.width, second.height, 4);
    }

    /**
     * allocate reuses each buffer's current width and height, so both must be set beforehand. Both
     * passes run at scale 1.0, and the source is changed in place by applyEffect.
     */
    public static void renderTwoLayers(Context context, PixelBuffer source, PixelBuffer target, PixelBuffer styledTarget, int filterId, int flags, ColorAdjustment adjustment, Segment segment, Gradient gradient, Brush brush, int[] colors, int layerIndex, PieceSet pieces, int[] styledColors, Brush styledBrush, int shapeType, PatternStyle style, int styledShapeType, PatternStyle styledStyle, int renderMode, Vec3 vector, int primaryOption, int secondaryOption, SettingsState effectOptions, SettingsState regionOptions) {
        target.allocate(target.width, target.height, 4);
        styledTarget.allocate(styledTarget.width, styledTarget.height, 4);
        applyEffect(context, source, target, filterId, flags, adjustment, segment, gradient, brush, colors, shapeType, style, 1.0F, 1.0F);
        renderStyled(context, styledTarget, layerIndex, pieces, styledColors, styledBrush, styledShapeType, styledStyle, 1.0F, renderMode, vector, primaryOption, secondaryOption, effectOptions, regionOptions);
    }

    /**
     * The copies are allocated at the sizes just produced by scaleEach, so each
     * copyPixelsIfSameSize call sees matching dimensions.
     */
    public static void prepareBuffers(Context context, PixelBuffer first, PixelBuffer second, PixelBuffer firstCopy, PixelBuffer secondCopy, PixelBuffer firstSpare, PixelBuffer secondSpare, PixelBuffer source) {
        BlurUtils.scaleEach(context, source, new PixelBuffer[]{first, second});
        firstCopy.allocate(first.width, first.height, 4);
        firstSpare.allocate(first.width, first.height, 4);
        secondCopy.allocate(second.width, second.height, 4);
        secondSpare.allocate(second.width, second.height, 4);
        firstCopy.copyPixelsIfSameSize(first);
        firstSpare.copyPixelsIfSameSize(first);
        secondCopy.copyPixelsIfSameSize(second);
        secondSpare.copyPixelsIfSameSize(second);
    }

    private static void applyAlphaFilter(PixelBuffer buffer) {
        b.s(buffer.pixels, buffer.width, buffer.height, 1, 127);
    }

    /**
     * An empty colors array leaves target untouched. One color fills with its RGB and full
     * opacity, since the color's own alpha byte is never read. Two or more colors are drawn on a
     * Canvas and written back into target. The style is copied, so the cellSize and lineWidth
     * changes below never reach the caller.
     */
    public static void drawShape(PixelBuffer target, int shapeType, int[] colors, float centerX, float centerY, float shapeScale, float scale, PatternStyle style) {
        switch(colors.length) {
            case 0:
                break;
            case 1: {
                int color = colors[0];
                byte[] rowBuffer = new byte[target.width * 4];
                b.n(target.pixels, rowBuffer, target.width, target.height, color >> 16 & 255, color >> 8 & 255, color & 255, 255);
                break;
            }
            default: {
                PatternStyle styleCopy = null;
                if (style != null) {
                    styleCopy = new PatternStyle();
                    styleCopy.copyFrom(style);
                }

                int width = target.width;
                int height = target.height;
                // Along each axis the half-size is the larger distance from the centre to an edge.
                // With width 200 and centerX 50 this gives 150; with height 100 and centerY 50 it
                // gives 50. The square bounds then span one radius on every side of the centre.
                float radius = (float)MathUtils.distance(0.0F, 0.0F, (float)width - centerX < centerX ? centerX : (float)width - centerX, (float)height - centerY < centerY ? centerY : (float)height - centerY);
                float left = centerX - radius;
                float right = centerX + radius;
                RectF bounds = new RectF(left, centerY - radius, right, centerY + radius);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                PatternDrawer drawer = new PatternDrawer();
                // Case 1 ignores the style. Cases 2, 4, 6 and the default draw only when a style
                // was given; without one the bitmap stays blank but is still merged into target
                // below.
                switch(shapeType) {
                    case 1:
                        drawer.drawLinearGradient(canvas, null, colors, centerX, centerY, shapeScale, width, height);
                        break;
                    case 2:
                        if (styleCopy != null) {
                            // Case 2 multiplies the cell size by scale. Cases 4 and the default
                            // replace it with the image diagonal divided by the cell size, and
                            // case 6 uses the longer side instead of the diagonal.
                            styleCopy.cellSize *= scale;
                            drawer.drawLines(canvas, centerX, centerY, bounds, colors, shapeScale, styleCopy, Boolean.FALSE);
                        }
                        break;
                    case 4:
                        if (styleCopy != null) {
                            styleCopy.cellSize = MathUtils.safeDivide((float)MathUtils.distance(0.0F, 0.0F, (float)width, (float)height), styleCopy.cellSize);
                            drawer.drawLines(canvas, centerX, centerY, bounds, colors, shapeScale, styleCopy, Boolean.FALSE);
                        }
                        break;
                    case 6:
                        if (styleCopy != null) {
                            styleCopy.cellSize = MathUtils.safeDivide((float)Math.max(width, height), styleCopy.cellSize);
                            styleCopy.lineWidth *= scale;
                            drawer.drawPattern(canvas, centerX, centerY, bounds, colors, shapeScale, styleCopy, Boolean.FALSE);
                        }
                        break;
                    default:
                        if (styleCopy != null) {
                            styleCopy.cellSize = MathUtils.safeDivide((float)MathUtils.distance(0.0F, 0.0F, (float)width, (float)height), styleCopy.cellSize);
                            drawer.drawCrossHatch(canvas, centerX, centerY, bounds, colors, shapeScale, styleCopy, Boolean.FALSE);
                        }
                        break;
                }

                int[] argb = new int[width * height];
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                // The pixels are read out before the bitmap is recycled; reversing these two steps
                // would read from a recycled bitmap.
                BitmapUtils.recycleBitmap(bitmap);
                b.c(target.pixels, argb, width, height);
                return;
            }
        }

    }

    /**
     * Same as applyHighlight but passes black (0,0,0) to d.t before the same 2.5% blur.
     */
    private static void applyShadow(Context context, PixelBuffer target, PixelBuffer shape) {
        int[] table = new int[256];
        d.t(target.pixels, shape.pixels, table, target.width, target.height, 0, 0, 0, 255);
        applyBlur(context, target, 0.025F * (float)Math.max(target.width, target.height));
    }
}
