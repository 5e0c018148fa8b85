/*
 * Holds one set of colour-adjustment values, with reset, copy, comparison and a bit mask of
 * per-field checks against the reset values.
 */
package jp.eltabex.android.filter;

import jp.eltabex.android.settings.MathUtils;

/**
 * 色補正パラメータ
 */
public final class ColorAdjustment {

	public float hue;
	public float brightness;
	public float contrast;
	public float shadows;
	public float temperature;
	public float sharpness;
	public float vignette;

	public ColorAdjustment() {
		reset();
	}

	/**
	 * sharpness is not compared, so two objects that differ only in sharpness give false.
	 */
	public static boolean differs(ColorAdjustment a, ColorAdjustment b) {
		return a.hue != b.hue || a.brightness != b.brightness
				|| a.contrast != b.contrast || a.shadows != b.shadows
				|| a.temperature != b.temperature || a.vignette != b.vignette;
	}

	public final void reset() {
		hue = 0.5f;
		brightness = 0.5f;
		// hue and brightness are neutral at 0.5, contrast at 1, all other fields at 0.
		contrast = 1f;
		shadows = 0f;
		temperature = 0f;
		sharpness = 0f;
		vignette = 0f;
	}

	/**
	 * Copies every field into o, sharpness included.
	 */
	public final void copyTo(ColorAdjustment o) {
		o.hue = hue;
		o.brightness = brightness;
		o.contrast = contrast;
		o.shadows = shadows;
		o.temperature = temperature;
		o.sharpness = sharpness;
		o.vignette = vignette;
	}

	/**
	 * A bit is set when MathUtils.floatEquals on the field and its reset value returns non-zero.
	 * The bits are 0x01 brightness, 0x02 hue, 0x04 contrast, 0x08 shadows, 0x10 temperature and
	 * 0x40 vignette; sharpness has no bit.
	 */
	public final int getChangedFlags() {
		int flag = 0;
		if (MathUtils.floatEquals(brightness, 0.5f) != 0)         flag |= 0x01;
		if (MathUtils.floatEquals(hue, 0.5f) != 0)                flag |= 0x02;
		if (MathUtils.floatEquals(contrast, 1f) != 0)              flag |= 0x04;
		if (MathUtils.floatEquals(shadows, 0f) != 0)               flag |= 0x08;
		if (MathUtils.floatEquals(temperature, 0f) != 0)           flag |= 0x10;
		if (MathUtils.floatEquals(vignette, 0f) != 0)              flag |= 0x40;
		return flag;
	}
}
