/*
 * Pushes effect images, sharpness parameters, page order, alpha and blend settings onto the pages
 * of a PieceView; each method makes its own calls and keeps no state.
 */
package jp.eltabex.android.filter;

import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.gesture.Sprite;

/**
 * エフェクト適用ロジック
 *
 * <p>アクティブレイヤーに画像・色補正などを適用する。
 */
public final class EffectApplier {

	/**
	 * アクティブステップのレイヤーにエフェクト画像を適用する。
	 */
	public static void applyImage(PieceView piece,
			int activeLayer, PixelBuffer effectImage) {
		applyImageWithScale(piece, activeLayer, effectImage, effectImage.scale);
	}

	/**
	 * アクティブステップのレイヤーにエフェクト画像を適用する（スケール指定）。
	 */
	public static void applyImageWithScale(PieceView piece,
			int activeLayer, PixelBuffer effectImage, float scale) {
		Sprite layerTexData = piece.getPage(activeLayer);
		PixelBuffer layerEffectImage = layerTexData.frame;

		int flag;
		// A frame whose byte length differs from the new pixel array is replaced through
		// setPageBitmap and flagged 1; a frame of the same length has the pixels copied in and is
		// flagged 2.
		if(layerEffectImage.byteLength() != effectImage.pixels.length){
			piece.setPageBitmap(activeLayer, effectImage, scale);
			flag = 1;
		} else {
			layerEffectImage.copyPixelsIfSameSize(effectImage);
			flag = 2;
		}
		piece.setPageFlag(activeLayer, flag);
	}

	/**
	 * アクティブステップのレイヤーに色補正を適用する。
	 */
	public static void applyAdjustments(PieceView piece,
			int activeLayer, ColorAdjustment adj) {
		// A positive sharpness sends mode 2 with that value; zero or a negative value sends mode 0
		// with 1.0.
		if(adj.sharpness > 0){
			piece.setPageParams(activeLayer, 2, adj.sharpness);
		} else {
			piece.setPageParams(activeLayer, 0, 1.0f);
		}
	}

	/**
	 * レイヤー順序＆アルファを更新する。
	 */
	public static void applyMaterial(PieceView piece, int activeLayer,
			PieceSet pieceSet, Brush brush) {
		// Only brush.mode 1 gives page order 1; the matrix keeps its first three components at 1
		// and puts the layer alpha last.
		int activePageOrder = (brush.mode==1) ? 1 : 0;
		piece.setPageOrder(activePageOrder);

		float alpha = pieceSet.getAlpha(activeLayer);
		piece.copyPageMatrix(new float[] { 1.0f, 1.0f, 1.0f, alpha });
	}

	/**
	 * エフェクトレイヤーを設定する。
	 */
	public static void applyEffectLayer(PieceView piece, int activeLayer,
			Gradient layerState, ColorAdjustment colorAdj,
			Segment layerSettings) {
		applyAdjustments(piece, activeLayer, colorAdj);

		int type = layerState.method;
		// method 2 is sent as 0, and the result goes to page 1, not activeLayer.
		if(type == 2) type = 0;

		piece.setPageParams(1, type, layerSettings.alpha);
	}

	/**
	 * エフェクトフラグを更新する。
	 */
	public static void applyFlags(PieceView piece,
			Segment layerSettings) {
		piece.setPageAlpha(layerSettings.alpha);
	}
}
