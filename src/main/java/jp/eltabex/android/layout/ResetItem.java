/*
 * Stroke settings for a reset preset, plus an optional bitmap; the three-argument constructor
 * takes palette, brush and size and fixes every other field.
 */
package jp.eltabex.android.layout;

import android.graphics.Bitmap;

import jp.eltabex.android.drawing.StrokeSettings;

public final class ResetItem extends StrokeSettings {
	public Bitmap image = null;
	public ResetItem () {}
	public ResetItem (int paletteIndex, int brushType, float brushSize) {
		super();
		offsetX = 0;
		offsetY = 5;
		opacity = 0.8f;
		colorIndex = paletteIndex;
		mode = brushType;
		scale = brushSize;
		rotation = 0;
		originX = -90;
		originY = 0;
		radius = 0;
		hardness = 0;
		steps = 0;
	}
}
