package jp.eltabex.android.layout;

/**
 * One slider cell: its value and maximum, the track gradient (null for a plain track) and its
 * title.
 */
public final class CellData {
	/**
	 * A new cell holds 0 of 100, with a plain track and no title.
	 */
	public int value = 0;
	public int max = 100;
	public int[] gradientColors = null;
	public String title = null;
	public CellData () {

	}
} // CellData
