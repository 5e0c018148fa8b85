package jp.eltabex.android.layout;

/**
 * Plain holder of a view's colors. Text in secondary sits on primary, and text in highlight on
 * accent. The defaults are gray on white until a theme is applied.
 */
public final class ColorScheme {
	/**
	 * Colours are packed ARGB ints, so opaque colours are negative.
	 */
	public int background = -1;
	public int primary = -5592406;
	public int secondary = -1;
	public int tertiary = -5592406;
	public int accent = -11184811;
	public int highlight = -1;

	/**
	 * Every field is an int, so the copy can be changed without touching this scheme.
	 */
	public final ColorScheme copy () {
		ColorScheme scheme = new ColorScheme();
		copyTo(scheme);
		return scheme;
	}

	/**
	 * This copies field by field, so a new colour field must be added here too.
	 */
	public final void copyTo (ColorScheme dst) {
		dst.background = background;
		dst.primary = primary;
		dst.secondary = secondary;
		dst.tertiary = tertiary;
		dst.accent = accent;
		dst.highlight = highlight;
	}
} // ColorScheme
