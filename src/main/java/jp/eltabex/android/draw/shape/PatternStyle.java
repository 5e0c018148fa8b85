package jp.eltabex.android.draw.shape;

/**
 * パターンスタイル
 */
public final class PatternStyle {
	/** パターンの種類 */
	public int pattern = -1;
	/** 1パターンの大きさ */
	public float cellSize = 0.0F;
	/** 1パターンにおける図形の大きさ */
	public float scale = 0.0F;
	/** 線の幅 */
	public float lineWidth = 0.0F;
	/** フラグ */
	public int flags = 0;
	
	/**
	 * コンストラクタ
	 */
	public PatternStyle() {
	}

	/**
	 * コンストラクタ
	 * @param size1Cell 1パターンの大きさ
	 * @param scale 1パターンにおける図形の大きさ
	 * @param lineWidth 線の幅
	 */
	public PatternStyle(float size1Cell, float scale, float lineWidth) {
		this.cellSize = size1Cell;
		this.scale = scale;
		this.lineWidth = lineWidth;
	}

	/**
	 * コンストラクタ
	 * @param size1Cell 1パターンの大きさ
	 * @param scale 1パターンにおける図形の大きさ
	 * @param lineWidth 線の幅
	 * @param gradation　グラデーション
	 */
	public PatternStyle(float size1Cell, float scale, float lineWidth, byte gradation) {
		// The gradation argument is not stored; this constructor only sets bit 1 of flags, which
		// drawSolidIfUniform reads as gradient mode.
		this.cellSize = size1Cell;
		this.scale = scale;
		this.lineWidth = lineWidth;
		this.flags = 1;
	}
	
	/**
	 * コピー
	 * @param src コピー元
	 */
	public final void copyFrom(final PatternStyle src) {
		// Copies all five fields, including pattern and flags, which the three-argument
		// constructor leaves at -1 and 0.
		this.pattern = src.pattern;
		this.cellSize = src.cellSize;
		this.scale = src.scale;
		this.lineWidth = src.lineWidth;
		this.flags = src.flags;
	}

}
