/*
 * Builds single-channel, one-byte-per-pixel effect maps with RenderScript and fits them to an
 * output buffer. processRegion and renderEffect are the entry points. Each computes a map at a
 * working size, or reuses the one kept in a SettingsState when its recorded size (and, for
 * renderEffect, its parameters) match. Each then passes the map to resizeTo when the output size
 * differs. resizeTo, preprocess, applyMultiScaleBlur and blurImage each take a RenderScript
 * context from BlurUtils and copy their results back into PixelBuffer pixel arrays.
 */
package jp.eltabex.android.filter;

import android.content.Context;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicResize;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.PixelBuffer;

/**
 * ビットマップフィルタ処理（RenderScript）
 */
public final class BitmapFilter {

    /**
     * RenderScript（ScriptIntrinsicResize bicubic）で 2 つのバッファ間をリサイズ。
     */
    private static PixelBuffer resizeTo(Context ctx, int dstWidth, int dstHeight, PixelBuffer src) {
        Boolean square = Boolean.FALSE;
        int nw = src.width, nh = src.height;
        
        // Keeps one source side and derives the other from the destination ratio. For example, src
        // 1000×800 into dst 400×200 gives r = 0.5, so the intermediate is 1000×500; a square
        // destination leaves nw×nh at the source size.
        if (dstWidth > dstHeight) {
            float r = (float) dstHeight / dstWidth;
            nw = src.width;
            nh = (int) (nw * r);
        } else if (dstWidth < dstHeight) {
            float r = (float) dstWidth / dstHeight;
            nh = src.height;
            nw = (int) (nh * r);
        } else {
            square = Boolean.TRUE;
        }
        
        // 出力と同じアスペクト比に揃えてから dstWidth×dstHeight へリサイズ
        PixelBuffer intermediate = new PixelBuffer();
        intermediate.allocate(nw, nh, 1);
        // Only a non-square destination goes through the d.p call into the intermediate; for a
        // square destination the source goes to the bicubic step as it is.
        if(!square) {
            jp.eltabex.android.a.d.p(intermediate.pixels, intermediate.width, intermediate.height, src.pixels, src.width, src.height);
            src = intermediate;
        }
        
        PixelBuffer dstBuf = new PixelBuffer();
        dstBuf.allocate(dstWidth, dstHeight, 1);

        RenderScript rs = BlurUtils.getRenderScript(ctx);
        ScriptIntrinsicResize resizer = BlurUtils.createResize(rs);

        // Both allocations use U8, one byte per cell, at the source and destination sizes; the
        // kernel samples srcAlloc bicubically to fill dstAlloc.
        Allocation srcAlloc = BlurUtils.createAllocation(rs, Element.U8(rs), src.width, src.height);
        Allocation dstAlloc = BlurUtils.createAllocation(rs, Element.U8(rs), dstBuf.width, dstBuf.height);

        srcAlloc.copyFrom(src.pixels);
        dstAlloc.copyFrom(dstBuf.pixels);
        resizer.setInput(srcAlloc);
        resizer.forEach_bicubic(dstAlloc);

        // Copies the kernel output back into dstBuf, so the caller gets a PixelBuffer of exactly
        // dstWidth×dstHeight.
        BlurUtils.copyFromAllocation(dstBuf, dstAlloc, dstBuf.width, dstBuf.height, 1);
        return dstBuf;
    }

    /**
     * 前処理：レベル補正 + ブラー
     */
    private static void preprocess(Context ctx, PixelBuffer temp, float blurRadius) {
        
        // Runs the d.n call with -1024, 1024 and 0 before blurring, so the blur works on its
        // result; the blur then replaces temp's pixels in place.
        jp.eltabex.android.a.d.n(
            temp.pixels, temp.width, temp.height,
            (0)-(0+(1024)),
            (0)+(0+(1024)),
            0);

        blurImage(ctx, temp, blurRadius);
    }

    /**
     * 複数スケールブラー適用ループ
     */
    private static void applyMultiScaleBlur(Context ctx, PixelBuffer temp, 
            int buffW, int buffH, float strength) {
        // levels is handed to d.s on each pass and counts 6, 5, 4, 3, 2, 1; scale doubles, so the
        // crops cover 1/2, 1/4 and so on down to 1/64 of each side.
        int levels = 6;
        float scale = 2.0f;
        // The radius follows the working width: buffW 512 gives baseBlur 0.5 and a radius of 1.25
        // on every pass, since blurR does not change with i.
        float baseBlur = buffW / 1024.0f;
        PixelBuffer origBuff = new PixelBuffer();

        // origBuff only supplies the buffW×buffH size for scaledBuff.
        origBuff.allocate(buffW,buffH, 1);
        PixelBuffer origTemp = new PixelBuffer();
        // origTemp goes through d.n with an upper value of 769×strength+255 (strength 0 gives 255,
        // 0.5 gives 639, 1 gives 1024) and then d.q; every pass crops from this one buffer.
        origTemp.allocate(buffW, buffH, 1);
        // レベル補正とグレースケール化
        jp.eltabex.android.a.d.n(
                origTemp.pixels, origTemp.width, origTemp.height,
                0,
                (int) (769.0f * strength) + 255,
                1);
        jp.eltabex.android.a.d.q(
                origTemp.pixels, origTemp.width, origTemp.height);
        
        // Reused by all six passes; it receives each pass's upscaled result before that result is
        // blended into temp.
        PixelBuffer scaledBuff = new PixelBuffer();
        scaledBuff.allocate(origBuff.width, origBuff.height, 1);
        for (int i = 0; i < 6; i++) {
            float blurR = baseBlur * 2.5f;
            
            // origTemp の左上から 1/scale の領域を切り出してブラー処理
            float scaleW = 1f / scale;
            float scaleH = 1f / scale;
            int newLeft   = 0;
            int newTop    = 0;
            // Top-left crop; with buffW 512 the widths over the six passes are 256, 128, 64, 32,
            // 16 and 8.
            int newRight  = (int)(origTemp.width * scaleW);
            int newBottom = (int)(origTemp.height * scaleH);       
            
            int newWidth  = newRight  - newLeft;
            int newHeight = newBottom - newTop;
            // A side that truncates to 0 is raised to 1 (width 40 at scale 64 gives 0), so
            // allocation and blur get a non-empty image.
            newWidth  = (newWidth  > 0) ? newWidth  : 1;
            newHeight = (newHeight > 0) ? newHeight : 1;
            
            PixelBuffer tempBuff = new PixelBuffer();
            tempBuff.allocate(newWidth, newHeight, 1);
            jp.eltabex.android.a.d.u(
                newLeft, newTop,
                tempBuff.pixels, origTemp.pixels, tempBuff.width, tempBuff.height, origTemp.width, origTemp.height);

            RenderScript rs = BlurUtils.getRenderScript(ctx);

            // ブラー後の拡大に使う bicubic リサイズ
            ScriptIntrinsicResize resizer = BlurUtils.createResize(rs);
            Allocation allocOrig = BlurUtils.createAllocation(rs, Element.U8(rs), tempBuff.width, tempBuff.height);
            allocOrig.copyFrom(tempBuff.pixels);

            // 切り出したサイズのままブラー適用
            ScriptIntrinsicResize blurResize = BlurUtils.createResize(rs);
            // Blurs at the cropped size, so the same radius covers a larger share of the image on
            // the later, smaller crops.
            Allocation resultAlloc = BlurUtils.blurAllocation(rs, blurResize, BlurUtils.createU8Blur(rs), allocOrig, tempBuff.width, tempBuff.height, blurR, Element.U8(rs));

            // ブラー結果を scaledBuff のサイズ（buffW×buffH）へリサイズ（bicubic）
            int scaledAllocWidth = scaledBuff.width > 0 ? scaledBuff.width : 1;
            int scaledAllocHeight = scaledBuff.height > 0 ? scaledBuff.height : 1;
            Allocation scaledAlloc = BlurUtils.createAllocation(rs, Element.U8(rs), scaledAllocWidth, scaledAllocHeight);
            // The blurred crop is stretched bicubically back to buffW×buffH, so a 1/64 crop is
            // enlarged about 64 times.
            resizer.setInput(resultAlloc);
            resizer.forEach_bicubic(scaledAlloc);

            // After this copy, scaledBuff and temp go to d.s with temp's size, so temp must be
            // buffW×buffH, as renderEffect allocates it.
            BlurUtils.copyFromAllocation(scaledBuff, scaledAlloc, scaledBuff.width, scaledBuff.height, 1);

            // scaledBuff を temp にブレンド
            jp.eltabex.android.a.d.s(
                    temp.pixels, scaledBuff.pixels, temp.width,
                    temp.height, 1, levels);

            scale *= 2;
            levels--;
            if (levels < 0) levels = 0;
        }
    }

    // ===========================================================================
    // 公開API
    // ===========================================================================

    /**
     * 前処理・補正フローを実行
     *
     * @param ctx      Android コンテキスト（RenderScript 用）
     * @param dest     出力先
     * @param cacheImg キャッシュ画像
     */
    public static void processRegion(Context ctx, PixelBuffer dest, int buffW, int buffH, SettingsState cacheImg) {
        // A 256-entry array shared by both d.aa calls, so whatever the first call leaves in it
        // reaches the second.
        int[] h = new int[256];
        PixelBuffer temp = new PixelBuffer();
        temp.allocate(buffW, buffH, 1);
        PixelBuffer torgImg = new PixelBuffer();
 
        // The cache is judged on size alone: when cacheImg.value is already buffW×buffH, its
        // pixels are reused whatever produced them. cacheImg is dereferenced here, so it must not
        // be null.
        if ((cacheImg.value.width != buffW)
                || (cacheImg.value.height != buffH)) {
            // 前処理1
            torgImg.allocate(buffW, buffH, 1);
            // torgImg is freshly allocated; after the radius-8 preprocess it goes to d.aa with
            // temp, 140, 255 and 2.
            preprocess(ctx, torgImg, 8f);
            jp.eltabex.android.a.d.aa(
                temp.pixels, torgImg.pixels, h, temp.width, temp.height,
                140, 255, 2);
            
            // 前処理2
            preprocess(ctx, torgImg, 1.5f);
            // By now torgImg has been preprocessed twice, at radius 8 and then at 1.5, before this
            // second d.aa call with 180 and 255.
            jp.eltabex.android.a.d.aa(
                    temp.pixels, torgImg.pixels, h, temp.width, temp.height,
                    180, 255, 2);

            // ぼかし処理
            blurImage(ctx, temp, 2.5f);

            // キャッシュ保存
            cacheImg.value.copyFrom(temp);
        } else {
            // On a size match, temp becomes a buffer filled from the cache, and no preprocessing
            // or blur runs.
            torgImg.copyFrom(cacheImg.value);
            temp = torgImg;
        }

        // 出力サイズへリサイズ
        PixelBuffer torgImg2;
        
        // Resizes only when the working size differs from dest. For example, working 512×512 into
        // a 1024×768 dest has r = 0.75, giving a 512×384 intermediate and then a bicubic upscale.
        if ((temp.width != dest.width)
                || (temp.height != dest.height)) {
            torgImg2 = resizeTo(ctx, dest.width, dest.height, temp);
        } else {
            torgImg2 = temp;
        }
        // dest に転送
        dest.copyFrom(torgImg2);
    }

    /**
     * 画像効果フローを実行
     *
     * @param ctx      Android コンテキスト（RenderScript 用）
     * @param dest     出力先
     * @param cacheImg キャッシュ画像（null 可）
     */
    public static void renderEffect(Context ctx, PixelBuffer dest, PixelBuffer src, float strength, int scaledBuffW, int scaledBuffH, SettingsState cacheImg) {

        // The cached map is reused only when cacheImg is non-null, matches
        // scaledBuffW×scaledBuffH, has posX 1.0f and has posY exactly equal to strength; any other
        // strength, even a nearby float, recomputes it.
        PixelBuffer temp = new PixelBuffer();
        PixelBuffer torgImg;
        
        // 複数スケールぼかし処理
        if ((cacheImg != null)
                && (cacheImg.value.width == scaledBuffW)
                && (cacheImg.value.height == scaledBuffH)
                && (cacheImg.posX == 1.0f)
                && (cacheImg.posY == strength)) {
        	temp.copyFrom(cacheImg.value);
        } else {
        	temp.allocate(scaledBuffW, scaledBuffH, 1);
        	applyMultiScaleBlur(ctx, temp, scaledBuffW, scaledBuffH, strength);
        	if (cacheImg != null) {
                // The cache is reset before storing. posX and posY become the keys checked above,
                // and mode and level receive the working size.
                cacheImg.reset();
                cacheImg.value.copyFrom(temp);
                cacheImg.posX = 1.0f;
                cacheImg.posY = strength;
                cacheImg.mode = scaledBuffW;
                cacheImg.level = scaledBuffH;
            }
        }
        
        // 出力サイズへリサイズ＆乗数合成
        if ((temp.width != dest.width) || (temp.height != dest.height)) {
            torgImg = resizeTo(ctx, dest.width, dest.height, temp);
        } else {
            torgImg = temp;
        }
        
        // dest に転送
        dest.copyPixelsIfSameSize(src);
        // dest already holds src's pixels at this point, and d.r gets it together with the map
        // sized to dest by the step above.
        jp.eltabex.android.a.d.r(
                dest.pixels, torgImg.pixels, dest.width, dest.height);
    }

    /**
     * 内部用：ブラー処理。
     */
    private static void blurImage(Context ctx, PixelBuffer image, float radius) {
        // Uploads the image, blurs it through BlurUtils.blurAllocation with a new resize and U8
        // blur intrinsic, and copies the result back into the same buffer, so callers see the blur
        // in place.
        RenderScript rs = BlurUtils.getRenderScript(ctx);
        Allocation srcAlloc = BlurUtils.createAllocation(rs, Element.U8(rs), image.width, image.height);
        srcAlloc.copyFrom(image.pixels);
        
        ScriptIntrinsicResize resizer = BlurUtils.createResize(rs);
        Allocation resultAlloc = BlurUtils.blurAllocation(rs, resizer, BlurUtils.createU8Blur(rs), srcAlloc, image.width, image.height, radius, Element.U8(rs));
        BlurUtils.copyFromAllocation(image, resultAlloc, image.width, image.height, 1);
    }
}
