/*
 * Holds three integer fields that copyTo transfers into another instance.
 */
package jp.eltabex.android.filter;

public final class PanelState
{
	public int mode=0;
	public int flags=0;
	public int level=0;
	
	// dstに状態を複製
	public final void copyTo(PanelState dst)
	{
		dst.mode=mode;
		dst.flags=flags;
		dst.level=level;
	}
}
