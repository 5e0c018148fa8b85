/*
 * Pairs a source and a target PixelBuffer, both null until assigned.
 */
package jp.eltabex.android.filter;

import jp.eltabex.android.drawing.PixelBuffer;

public final class ImagePair {
	public PixelBuffer source = null;
	public PixelBuffer target = null;
}
