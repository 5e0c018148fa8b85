/*
 * Derives working-buffer sizes and scale ratios from a device class and a source image, plus
 * screen anchor points for layout. configureForDevice must run first, because updateSizes reads
 * maxSize and the five limits it sets. computeZoom, createLayoutBuffer and createAltBuffer then
 * read what updateSizes stores. fitWithin scales a source to a limit, and computeFitPoint enlarges
 * that fit by half the gap between its shorter side and the limit, bounded by the largest allowed
 * canvas.
 */
package jp.eltabex.android.filter;

import android.graphics.Point;
import android.graphics.PointF;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.PointGroup;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.settings.MathUtils;

/**
 * レイアウト寸法計算クラス
 *
 * <p>デバイス種別に応じた各種キャンバスサイズ・スケール値を計算・保持する。
 */
public final class LayoutCalculator {
	public int baseWidth = 0;
	public int maxSize = 0;

	// Sv サイズ

	public int sizeLarge = 0;
	public int sizeMedium = 0;
	public int sizeSmall = 0;
	public int sizeTiny = 0;
	public int sizeThumb = 0;

	// フィットサイズ

	public Point fitSize = new Point();

	public Point fitSizeAlt = new Point();

	// Sv サイズ

	public Point size1024 = new Point();

	public Point size1024Alt = new Point();

	public Point size512 = new Point();

	public Point size512Alt = new Point();

	// スケール

	public float scale1024 = 0;
	public float scale512 = 0;
	public float scale512Alt = 0;
	public float scaleAlt = 0;

	// 比率

	public float ratioA = 0;

	public float ratioB = 0;

	public float ratioC = 0;

	// ズーム

	public float zoom = 1;

	public float invScale = 0;

	public final PointGroup layoutState = new PointGroup();
	public final float minSize = 20;
	public float padding = 0;
	public final PointF offset = new PointF();
	/**
	 * デバイス種別に応じて各種サイズを設定する。
	 *
	 * @param opt 種別（1, 2, それ以外）
	 */
	public final void configureForDevice(long st, int scaledWidth, int opt) {
		// A scaledWidth above 2048 keeps the per-class defaults. Otherwise 2048 itself is swapped
		// for a class value and every size becomes half of the width: opt 1 with 2048 gives
		// maxSize 1280 and sizes of 640, and with 1080 gives 1080 and 540.
		switch (opt) {
		case 2:
			// For opt 2, an st above 1,500,000,000 picks the larger maximum.
			maxSize = st > 1500000000L ? 3264 : 2560;
			sizeSmall = 1024;
			sizeTiny = 1024;
			sizeThumb = 512;
			sizeMedium = 1024;
			sizeLarge = 1632;
			if (scaledWidth > 2048) break;
			if (scaledWidth == 2048) scaledWidth = 1920;
			maxSize = scaledWidth;
			sizeSmall = (int) Math.floor(scaledWidth * 0.5f);
			sizeTiny = (int) Math.floor(scaledWidth * 0.5f);
			sizeThumb = (int) Math.floor(scaledWidth * 0.5f);
			sizeMedium = (int) Math.floor(scaledWidth * 0.5f);
			sizeLarge = (int) Math.floor(scaledWidth * 0.5f);
			break;
		case 1:
			maxSize = 1920;
			sizeSmall = 1024;
			sizeTiny = 1024;
			sizeThumb = 512;
			sizeMedium = 1024;
			sizeLarge = 1440;
			if (scaledWidth > 2048) break;
			if (scaledWidth == 2048) scaledWidth = 1280;
			maxSize = scaledWidth;
			sizeSmall = (int) Math.floor(scaledWidth * 0.5f);
			sizeTiny = (int) Math.floor(scaledWidth * 0.5f);
			sizeThumb = (int) Math.floor(scaledWidth * 0.5f);
			sizeMedium = (int) Math.floor(scaledWidth * 0.5f);
			sizeLarge = (int) Math.floor(scaledWidth * 0.5f);
			break;
		default:
			maxSize = 1280;
			sizeSmall = 1024;
			sizeTiny = 1024;
			sizeThumb = 512;
			sizeMedium = 1024;
			sizeLarge = 1280;
			if (scaledWidth > 2048) break;
			if (scaledWidth == 2048) scaledWidth = 960;
			maxSize = scaledWidth;
			sizeSmall = (int) Math.floor(scaledWidth * 0.5f);
			sizeTiny = (int) Math.floor(scaledWidth * 0.5f);
			sizeThumb = (int) Math.floor(scaledWidth * 0.5f);
			sizeMedium = (int) Math.floor(scaledWidth * 0.5f);
			sizeLarge = (int) Math.floor(scaledWidth * 0.5f);
			break;
		}
	}

	/**
	 * アスペクト比を維持したフィット矩形を計算する。
	 */
	private static Point fitWithin(int srcWidth, int srcHeight,
			int maxWidth, int maxHeight) {
		// If either side is above maxWidth, the longer side scales to maxWidth, so 4000×3000 with
		// 1280 gives 1280×960. Otherwise the source is kept when its longer side reaches
		// maxHeight, and is scaled up to maxHeight when it does not. With maxHeight -1, as
		// updateSizes passes, the result is never enlarged.
		int maxCanvas = Math.max(srcWidth, srcHeight);
		PointF result;
		if (srcWidth > maxWidth || srcHeight > maxWidth) {
			result = scaleToLimit(srcWidth, srcHeight, maxWidth);
		} else if (maxCanvas >= maxHeight) {
			result = new PointF(srcWidth, srcHeight);
		} else {
			result = scaleToLimit(srcWidth, srcHeight, maxHeight);
		}
		return new Point((int) Math.floor(result.x), (int) Math.floor(result.y));
	}

	/**
	 * size512 の寸法とスケールを持つバッファを生成する。
	 */
	public final PixelBuffer createLayoutBuffer() {
		PixelBuffer scaler = new PixelBuffer();
		fillLayoutBuffer(scaler);
		return scaler;
	}

	/**
	 * Sets only width, height and scale; these stay zero until updateSizes runs.
	 */
	private void fillLayoutBuffer(PixelBuffer scaler) {
		scaler.width = size512.x;
		scaler.height = size512.y;
		scaler.scale = scale512;
	}

	private static Point fitWithinScaled(int srcWidth, int srcHeight,
			int maxWidth, int maxHeight,
			int maxCanvas) {
		return computeFitPoint(srcWidth, srcHeight, maxWidth, maxHeight, maxCanvas);
	}

	private static PointF scaleToLimit(float srcWidth, float srcHeight,
			float maxSide) {
		float scale = computeScaleFactor(srcWidth, srcHeight, maxSide);
		return new PointF(srcWidth * scale, srcHeight * scale);
	}

	private static float computeScaleFactor(float srcWidth, float srcHeight,
			float maxSide) {
		return srcWidth > srcHeight ? MathUtils.safeDivide(maxSide, srcWidth) : MathUtils.safeDivide(maxSide, srcHeight);
	}

	private static Point computeFitPoint(int srcWidth, int srcHeight,
			int maxWidth, int maxHeight,
			int maxCanvas) {
		Point fit = fitWithin(srcWidth, srcHeight, maxWidth, maxHeight);
		// 短辺が maxWidth に届かない分の半分だけ拡大する
		int padding = (int)((maxWidth - Math.min(fit.x, fit.y)) * 0.5f);
		if(padding > 0){
			float ratio = (fit.x>fit.y) 
						  ? (fit.x+padding)/(float)fit.x 
						  : (fit.y+padding)/(float)fit.y;
			int hfitx = (int)(fit.x*ratio);
			int hfity = (int)(fit.y*ratio);
			// Growing applies only when both fit sides are below maxCanvas. If the grown size
			// would pass maxCanvas, a source larger than maxCanvas still takes the grown size, and
			// any other source falls back to its own size.
			if( fit.x<maxCanvas && fit.y<maxCanvas ){
				if( hfitx>maxCanvas || hfity>maxCanvas ){
					if( srcWidth>maxCanvas || srcHeight>maxCanvas ){
						fit.x = hfitx;
						fit.y = hfity;
					} else {
						fit.x = srcWidth;
						fit.y = srcHeight;
					}
				} else {
					fit.x = hfitx;
					fit.y = hfity;
				}
			}
		}
		return fit;
	}

	private void fillAltBuffer(PixelBuffer scaler) {
		scaler.width = size512Alt.x;
		scaler.height = size512Alt.y;
		scaler.scale = scale512Alt;
	}

	public final void setScreenSize(float deviceWidth, float deviceHeight){
		float head = Dimens.getTopInset();

		// origin is the full width by the height below the top inset, and end is half of it; start
		// reuses minSize, which is 20.
		float screenCenterX = deviceWidth;
		float screenCenterY = deviceHeight - head;
		
		layoutState.origin = new PointF(screenCenterX, screenCenterY);

		layoutState.start = new PointF(minSize, minSize);

		layoutState.end = new PointF(layoutState.origin.x * 0.5f, layoutState.origin.y * 0.5f);

		// This local padding shadows the field, so the padding field is left unchanged.
		float padding = Dimens.getMargin();
		float placeTop = 0;
		float viewWidth = deviceWidth;
		float viewHeight = deviceHeight;

		layoutState.topLeft = new PointF(viewWidth,viewHeight);

		int sizeContainer = EffectTables.getSizeLarge();

		// Half the width, and half of the height left after the margin and
		// EffectTables.getSizeLarge().
		layoutState.bottomRight = new PointF(layoutState.topLeft.x * 0.5f,(layoutState.topLeft.y-(placeTop+padding+sizeContainer)) * 0.5f);

		layoutState.translate = new PointF(deviceWidth, deviceHeight);

		layoutState.offset = new PointF(layoutState.translate.x * 0.5f,(layoutState.translate.y-(padding+padding)) * 0.5f+padding);

		// The top inset is subtracted from origin.y once more, then start is subtracted: a
		// 1080×1920 device with a 60 inset gives origin (1080, 1860) and pivot (1060, 1780).
		layoutState.pivot = new PointF(layoutState.origin.x, layoutState.origin.y - head );
		layoutState.pivot.x -= layoutState.start.x;
		layoutState.pivot.y -= layoutState.start.y;

		layoutState.anchor = new PointF(layoutState.bottomRight.x, layoutState.bottomRight.y);
	}

	public final void computeZoom(int generationWidth, int generationHeight){
		// Divides twice the generation size by the shorter side of size1024, so 1024×768 with
		// generationHeight 384 gives 1.0. Call this after updateSizes, since size1024 starts at
		// 0×0.
		if( size1024.x<size1024.y ){
			invScale = (generationWidth*2.0f) / size1024.x;
		} else {
			invScale = (generationHeight*2.0f) / size1024.y;
		}
	}

	public final void updateSizes(int srcWidth, int srcHeight, int scaledMax) {
		// scaledMax is capped at the source's longer side and then used as maxCanvas by
		// computeFitPoint.
		int maxCanvas = Math.max(srcWidth, srcHeight);
		if(maxCanvas < scaledMax) scaledMax = maxCanvas;
		fitSize = fitWithin(srcWidth, srcHeight, maxSize, -1);
		fitSizeAlt = fitWithin(srcWidth, srcHeight, sizeLarge, -1);
		size1024 = fitWithinScaled(srcWidth, srcHeight, sizeMedium, 1024, scaledMax);
		size1024Alt = fitWithinScaled(srcWidth, srcHeight, sizeSmall, 1024, scaledMax);
		size512 = fitWithinScaled(srcWidth, srcHeight, sizeTiny, 512, scaledMax);
		size512Alt = fitWithinScaled(srcWidth, srcHeight, sizeThumb, 512, scaledMax);
		// Each scale is size1024.x over another width plus 0.0001, so 1024 over 512 gives 2.0001;
		// ratioA to ratioC divide scale1024 by the others.
		scale1024 = (float) size1024.x / size1024Alt.x + 0.0001f;
		scale512 = (float) size1024.x / size512.x + 0.0001f;
		scale512Alt = (float) size1024.x / size512Alt.x + 0.0001f;
		scaleAlt = (float) size1024.x / fitSizeAlt.x + 0.0001f;
		ratioA = scale1024 / scale512;
		ratioB = scale1024 / scale512Alt;
		ratioC = scale1024 / scaleAlt;
	}

	public final PixelBuffer createAltBuffer() {
		PixelBuffer scaler = new PixelBuffer();
		fillAltBuffer(scaler);
		return scaler;
	}
}
