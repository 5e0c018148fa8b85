/*
 * Blurs and rescales images held in Bitmaps, byte arrays and PixelBuffers using RenderScript
 * intrinsics. Every helper that takes a Context gets one RenderScript context from
 * getRenderScript, which creates it lazily and keeps it in a static field until release clears it.
 * Blurring goes through blurAllocation, which does one of three things. It copies the source when
 * the radius is not positive, blurs directly for small radii, or shrinks, blurs at radius 24 and
 * enlarges for larger radii. The scaling helpers upload pixel bytes into a typed allocation, run a
 * bicubic resize into an output allocation of the target size, and copy the bytes back out.
 */
package jp.eltabex.android.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicResize;
import android.support.v8.renderscript.Type;

import jp.eltabex.android.a.b;

public final class BlurUtils {
    private static RenderScript renderScript;
    private static ScriptIntrinsicResize resizeIntrinsic;
    private static ScriptIntrinsicBlur blurU8;
    private static ScriptIntrinsicBlur blurRgba;

    /**
     * Builds a new resize and blur intrinsic on each call and passes them to blurAllocation. The
     * type argument sets both the blur's element and the element of the output allocation.
     */
    public static Allocation blurBitmap(RenderScript script, Allocation src, int w, int h, float radius, Element type) {
        return blurAllocation(script, ScriptIntrinsicResize.create(script), ScriptIntrinsicBlur.create(script, type), src, w, h, radius, type);
    }

    /**
     * The allocation has no bitmap behind it and is flagged for script use only, so results must
     * be copied out with copyTo.
     */
    public static Allocation createAllocation(RenderScript script, Element type, int w, int h) {
        return Allocation.createTyped(script, new Type.Builder(script, type).setX(w).setY(h).create(), Allocation.USAGE_SCRIPT);
    }

    /**
     * The blur must have been created for the same element as type and src. The result is always a
     * new allocation, and src is only read.
     */
    public static Allocation blurAllocation(RenderScript script, ScriptIntrinsicResize resizer, ScriptIntrinsicBlur blur, Allocation src, int w, int h, float radius, Element type) {
        // For a non-positive radius no blur is done, and the copy takes src's own type, so w, h
        // and type do not shape the result in this case.
        if (radius <= 0) {
            Allocation copy = Allocation.createTyped(script, src.getType(), Allocation.USAGE_SCRIPT);
            copy.copyFrom(src);
            return copy;
        }
        // Radii above the intrinsic's maximum of 24 are emulated by downscaling, blurring and upscaling.
        float scale = radius / 24f;
        // For example, radius 48 gives scale 2, so the image is halved, blurred at 24 and enlarged
        // again. Any radius of 24 or less takes the direct path.
        boolean needsScale = scale > 1f;
        Allocation dst = createAllocation(script, type, w, h);
        if (needsScale) {
            if (resizer == null) {
                resizer = ScriptIntrinsicResize.create(script);
            }
            // Worked example: w 1000 with radius 60 gives scale 2.5, so sw is ceil(400) = 400.
            int sw = (int) Math.ceil(w / scale);
            int sh = (int) Math.ceil(h / scale);
            // This clamp only takes effect when w or h is zero or negative, because the ceiling of
            // a positive quotient is at least 1.
            if (sw <= 0) sw = 1;
            if (sh <= 0) sh = 1;
            // The blur at reduced size reads small1 and writes small2, so input and output are
            // separate allocations.
            Allocation small1 = createAllocation(script, type, sw, sh);
            Allocation small2 = createAllocation(script, type, sw, sh);
            // The first bicubic pass shrinks src to sw by sh, since the size of the output
            // allocation sets the resize factor.
            resizer.setInput(src);
            resizer.forEach_bicubic(small1);
            blur.setRadius(24f);
            blur.setInput(small1);
            blur.forEach(small2);
            // Switching the resizer's input to the blurred small image lets the second pass
            // enlarge it into dst at the full w by h.
            resizer.setInput(small2);
            resizer.forEach_bicubic(dst);
        } else {
            // On this path the radius lies in the range above 0 up to 24, which setRadius accepts.
            blur.setRadius(radius);
            blur.setInput(src);
            blur.forEach(dst);
        }
        return dst;
    }

    /**
     * Later Context arguments are ignored while an instance exists, and a new instance is created
     * only on first use or after release.
     */
    public static RenderScript getRenderScript(Context context) {
        if (renderScript != null) {
            return renderScript;
        }
        renderScript = RenderScript.create(context);
        return renderScript;
    }

    public static ScriptIntrinsicResize createResize(RenderScript script) {
        return ScriptIntrinsicResize.create(script);
    }

    /**
     * This clears the four static references, so the next getRenderScript call builds a new
     * context.
     */
    public static void release() {
        if (renderScript != null) {
            renderScript = null;
        }
        if (resizeIntrinsic != null) {
            resizeIntrinsic = null;
        }
        if (blurU8 != null) {
            blurU8 = null;
        }
        if (blurRgba != null) {
            blurRgba = null;
        }
    }

    /**
     * w and h should equal the bitmap's size, because the output allocation is sized from them and
     * its pixels are copied back into bmp. The RGBA_8888 element matches an ARGB_8888 bitmap.
     */
    public static void blurBitmapInPlace(Context context, Bitmap bmp, int w, int h, float radius) {
        RenderScript script = getRenderScript(context);
        Allocation src = Allocation.createFromBitmap(script, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation dst = blurBitmap(script, src, w, h, radius, Element.RGBA_8888(script));
        dst.copyTo(bmp);
    }

    /**
     * When the sizes are equal this is a plain byte copy. Otherwise src is bicubically resized
     * into dst's existing pixel array, which must already hold outW * outH * 4 bytes.
     */
    public static void scaleInto(Context context, PixelBuffer dst, PixelBuffer src) {
        PixelBuffer dstBuffer = dst;
        if (dstBuffer.width == src.width && dstBuffer.height == src.height) {
            dstBuffer.copyFrom(src);
            return;
        }
        byte[] outBytes = dstBuffer.pixels;
        int outW = dstBuffer.width;
        int outH = dstBuffer.height;
        byte[] inBytes = src.pixels;
        int inW = src.width;
        int inH = src.height;
        RenderScript script = getRenderScript(context);
        ScriptIntrinsicResize resizer = ScriptIntrinsicResize.create(script);
        Element type = Element.RGBA_8888(script);
        // The clamp is applied after outBytes was read, so a destination with width or height zero
        // is resized as one pixel wide or high.
        if (outW <= 0) outW = 1;
        if (outH <= 0) outH = 1;
        Allocation inAlloc = createAllocation(script, type, inW, inH);
        Allocation outAlloc = createAllocation(script, type, outW, outH);
        inAlloc.copyFrom(inBytes);
        resizer.setInput(inAlloc);
        resizer.forEach_bicubic(outAlloc);
        outAlloc.copyTo(outBytes);
    }

    /**
     * Uploads src once and resizes it into dsts[0], which gets a new pixel array through
     * copyFromAllocation. The loop body runs once, with i equal to 0.
     */
    public static void scaleToBuffers(Context context, PixelBuffer src, PixelBuffer[] dsts) {
        RenderScript script = getRenderScript(context);
        ScriptIntrinsicResize resizer = ScriptIntrinsicResize.create(script);
        Allocation inAlloc = createAllocation(script, Element.RGBA_8888(script), src.width, src.height);
        inAlloc.copyFrom(src.pixels);
        resizer.setInput(inAlloc);
        for (int i = 0; i <= 0; i++) {
            PixelBuffer dst = dsts[0];
            Allocation outAlloc = createAllocation(script, Element.RGBA_8888(script), dst.width, dst.height);
            resizer.forEach_bicubic(outAlloc);
            copyFromAllocation(dst, outAlloc, dst.width, dst.height, 4);
        }
    }

    /**
     * dst is read as single-byte U8 elements, so it serves as the blur source, expected to be w by
     * h. The w * h byte result goes with outPixels to b.j when smooth is true and to b.k
     * otherwise.
     */
    public static void blurToBytes(Context context, byte[] outPixels, Bitmap dst, int w, int h, float radius, boolean smooth) {
        RenderScript script = getRenderScript(context);
        Allocation blurred = blurBitmap(script,
                Allocation.createFromBitmap(script, dst, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT),
                w, h, radius, Element.U8(script));
        byte[] tmp = new byte[w * h];
        blurred.copyTo(tmp);
        if (smooth) {
            b.j(outPixels, tmp, w, h);
            return;
        }
        b.k(outPixels, tmp, w, h);
    }

    /**
     * Replaces dst's pixel array with a new array filled from src and sets width, height and size
     * to match. Scale is left unchanged. For example, 100 by 50 with 4 bytes per pixel gives 20000
     * bytes.
     */
    public static void copyFromAllocation(PixelBuffer dst, Allocation src, int w, int h, int bytesPerPixel) {
        int size = w * h * bytesPerPixel;
        byte[] data;
        try {
            data = new byte[size];
        } catch (OutOfMemoryError e) {
            data = new byte[size];
        }
        src.copyTo(data);
        dst.width = w;
        dst.height = h;
        dst.size = size;
        dst.pixels = data;
    }

    public static int defaultMode() {
        return 0;
    }

    /**
     * Blur intrinsic for single-byte allocations, such as those built with Element.U8.
     */
    public static ScriptIntrinsicBlur createU8Blur(RenderScript script) {
        return ScriptIntrinsicBlur.create(script, Element.U8(script));
    }

    /**
     * The passes chain. For src 800x600 and dsts of 400x300 then 200x150, the second result is
     * resized from the first result, not from src.
     */
    public static void scaleEach(Context context, PixelBuffer src, PixelBuffer[] dsts) {
        RenderScript script = getRenderScript(context);
        ScriptIntrinsicResize resizer = ScriptIntrinsicResize.create(script);
        Allocation inAlloc = createAllocation(script, Element.RGBA_8888(script), src.width, src.height);
        inAlloc.copyFrom(src.pixels);
        resizer.setInput(inAlloc);
        for (PixelBuffer dst : dsts) {
            Allocation outAlloc = createAllocation(script, Element.RGBA_8888(script), dst.width, dst.height);
            resizer.forEach_bicubic(outAlloc);
            copyFromAllocation(dst, outAlloc, dst.width, dst.height, 4);
            // Feeding this output back in as input makes the next destination resize from the
            // previous result.
            resizer.setInput(outAlloc);
        }
    }

    public static ScriptIntrinsicBlur createRgbaBlur(RenderScript script) {
        return ScriptIntrinsicBlur.create(script, Element.RGBA_8888(script));
    }
}
