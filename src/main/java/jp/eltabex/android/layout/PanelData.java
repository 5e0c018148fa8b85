/*
 * Plain holder pairing a count with parallel cell, title and subtitle arrays.
 */
package jp.eltabex.android.layout;

public final class PanelData {
	public int count = 0;
	public CellData[] items = null;
	public String[] titles = null;
	public String[] subtitles = null;
	public PanelData () {
		
	}
} // PanelData
