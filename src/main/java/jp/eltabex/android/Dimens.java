/*
 * Holds the app's shared UI sizes, colors and theme objects as static state. The static block
 * seeds each size with its base value, as if density were 1. init reads the display density and
 * rewrites most sizes as base times density, truncated to whole pixels. Several sizes copy another
 * already-scaled field instead: footer and tab take the header, cell and icon width take the row,
 * and the label sizes take the item height. Getters read the current fields, so reads before init
 * see the unscaled defaults and later reads reflect the last init call.
 */
package jp.eltabex.android;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.settings.MathUtils;

public final class Dimens {
    private static int listPadding;
    private static int thumbSize;
    private static int panelWidth;
    private static int panelHeight;
    private static int itemHeight;
    private static int headerHeight;
    private static int footerHeight;
    private static int rowHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int iconWidth;
    private static int iconHeight;
    private static int labelWidth;
    private static int labelHeight;
    private static int labelPadding;

    private static int marginSmall;
    private static int marginTiny;
    private static int dividerHeight;
    private static int strokeSmall;
    private static int strokeLarge;
    private static int smallMargin;
    private static int wideWidth;

    /**
     * Each scheme is created once, and its getter returns that same instance on every call, so any
     * state changed on it is shared by all callers.
     */
    private static final ColorScheme primaryTheme = new ColorScheme();
    private static final ColorScheme secondaryTheme = new ColorScheme();
    private static final ColorScheme tertiaryTheme = new ColorScheme();

    /**
     * The touch targets and buttonSize start at 40, the unscaled icon height. init sets all three
     * to the scaled iconHeight.
     */
    private static int TOUCH_TARGET = 40;

    private static int TOUCH_TARGET_SMALL = 40;

    private static int buttonSize = 40;

    /**
     * Only init assigns this field, so it keeps Java's default of 0 until then.
     */
    private static int textSize;

    private static int gapSize = 5;

    private static int insetSmall = 15;

    private static int insetLarge = 15;

    private static int maxWidth = 400;

    private static int lineWidth = 1;

    private static int outlineWidth = 1;

    private static int borderWidth = 1;

    private static int shadowSmall = 2;

    private static int shadowLarge = 2;
    /**
     * The static block sets this to 1, so scale and the other density-based methods return
     * unscaled values until init runs.
     */
    private static float density;
    private static int dividerColor;

    private static int tabHeight;

    static {
        Dimens.density = 1;
        // init never touches the divider color. Only setDividerColor changes it after class
        // loading.
        Dimens.dividerColor = -5592406;
        Dimens.listPadding = 17;
        Dimens.panelWidth = 300;
        Dimens.panelHeight = 110;
        Dimens.thumbSize = 100;
        Dimens.itemHeight = 50;
        Dimens.headerHeight = 80;
        Dimens.footerHeight = 80;
        Dimens.rowHeight = 60;
        Dimens.cellWidth = 60;
        Dimens.cellHeight = 60;
        Dimens.iconWidth = 60;
        Dimens.iconHeight = 40;
        Dimens.labelWidth = 50;
        Dimens.labelHeight = 50;
        Dimens.labelPadding = 50;
        Dimens.marginSmall = 6;
        Dimens.marginTiny = 3;
        Dimens.dividerHeight = 1;
        Dimens.strokeSmall = 2;
        Dimens.strokeLarge = 2;
        Dimens.smallMargin = 20;
        Dimens.wideWidth = 120;
        Dimens.tabHeight = 80;
    }

    /**
     * These text sizes, like the other fixed text-size getters, are constants and are not scaled
     * by density.
     */
    public static int getTinyTextSize() {
        return 10;
    }

    public static int getMediumTextSize() {
        return 14;
    }

    public static int getOutlineWidth() {
        return Dimens.outlineWidth;
    }

    public static int getShadowSmall() {
        return Dimens.shadowSmall;
    }

    public static int getShadowLarge() {
        return Dimens.shadowLarge;
    }

    public static int getListPadding() {
        return Dimens.listPadding;
    }

    public static int getMarginSmall() {
        return Dimens.marginSmall;
    }

    public static int getStrokeSmall() {
        return Dimens.strokeSmall;
    }

    public static int getButtonSize() {
        return Dimens.buttonSize;
    }

    public static ColorScheme getPrimaryTheme() {
        return Dimens.primaryTheme;
    }

    public static ColorScheme getSecondaryTheme() {
        return Dimens.secondaryTheme;
    }

    public static ColorScheme getTertiaryTheme() {
        return Dimens.tertiaryTheme;
    }

    public static int getPrimaryTextColor() {
        return Dimens.primaryTheme.primary;
    }

    public static int getPrimaryPressedColor() {
        return Dimens.primaryTheme.accent;
    }

    public static int getPrimaryBaseColor() {
        return Dimens.primaryTheme.background;
    }

    public static int getSecondaryBaseColor() {
        return Dimens.secondaryTheme.background;
    }

    public static int getDividerColor() {
        return Dimens.dividerColor;
    }

    public static float getDensity() {
        return Dimens.density;
    }

    /**
     * Truncates toward zero rather than rounding: at density 1.5, scale(17) computes 25.5 and
     * returns 25.
     */
    public static int scale(float value) {
        return ((int)(value * Dimens.density));
    }

    public static void setDividerColor(int color) {
        Dimens.dividerColor = color;
    }

    // Scales all dimensions by the display density.
    public static void init(Context context) {
        // Every later line in init reads density, so it must be assigned first. The raw
        // display-metrics value passes through LayoutHelper.ensurePositive before use.
        Dimens.density = LayoutHelper.ensurePositive(context.getResources().getDisplayMetrics().density);
        Dimens.itemHeight = ((int)(50f * Dimens.density));
        Dimens.headerHeight = ((int)(80f * Dimens.density));
        // Derived sizes copy an already-scaled field, so each must follow the field it copies. At
        // density 2 the header becomes 160, and the footer takes 160.
        Dimens.footerHeight = Dimens.headerHeight;
        Dimens.rowHeight = ((int)(60f * Dimens.density));
        Dimens.cellWidth = Dimens.rowHeight;
        Dimens.cellHeight = Dimens.rowHeight;
        Dimens.iconWidth = Dimens.rowHeight;
        Dimens.iconHeight = ((int)(40f * Dimens.density));
        Dimens.labelWidth = Dimens.itemHeight;
        Dimens.labelHeight = Dimens.itemHeight;
        Dimens.labelPadding = Dimens.itemHeight;
        Dimens.smallMargin = ((int)(20f * Dimens.density));
        Dimens.wideWidth = ((int)(120f * Dimens.density));
        // Touch targets take the scaled icon height, for example 40 at density 1 or 60 at density
        // 1.5.
        TOUCH_TARGET = Dimens.iconHeight;
        TOUCH_TARGET_SMALL = Dimens.iconHeight;
        Dimens.maxWidth = ((int)(400f * Dimens.density));
        Dimens.lineWidth = ((int)(1f * Dimens.density));
        Dimens.borderWidth = Dimens.lineWidth;
        // Icon height times 0.025, rounded by MathUtils.roundToInt. At density 1 this is 40 ×
        // 0.025 = 1.0; at density 3 it is 120 × 0.025 = 3.0.
        Dimens.textSize = MathUtils.roundToInt(Dimens.iconHeight * 0.05f * 0.5f );
        Dimens.gapSize = ((int)(5f * Dimens.density));
        Dimens.insetSmall = ((int)(15f * Dimens.density));
        Dimens.insetLarge = Dimens.insetSmall;
        Dimens.outlineWidth = Dimens.lineWidth;
        Dimens.shadowSmall = ((int)(2f * Dimens.density));
        Dimens.shadowLarge = Dimens.shadowSmall;
        Dimens.listPadding = ((int)(17f * Dimens.density));
        Dimens.marginSmall = ((int)(6f * Dimens.density));
        Dimens.marginTiny = ((int)(3f * Dimens.density));
        Dimens.dividerHeight = Dimens.lineWidth;
        // Both stroke widths copy the scaled small shadow, which is 2 times density, truncated.
        Dimens.strokeSmall = Dimens.shadowSmall;
        Dimens.strokeLarge = Dimens.shadowSmall;
        Dimens.panelWidth = ((int)(300f * Dimens.density));
        Dimens.panelHeight = ((int)(110f * Dimens.density));
        Dimens.thumbSize = ((int)(100f * Dimens.density));
        // buttonSize reads TOUCH_TARGET, so it must stay after the touch-target assignment above.
        Dimens.buttonSize = TOUCH_TARGET;
        Dimens.tabHeight = Dimens.headerHeight;
    }

    /**
     * Computed from density on each call rather than read from smallMargin, though the two agree
     * once init has run.
     */
    public static int getScaledSmallMargin() {
        return ((int)(20f * Dimens.density));
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static int getItemHeight() {
        return Dimens.itemHeight;
    }

    /**
     * Returns 0 when the package manager cannot find this app's own package name.
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int result = 0;
        try {
            result = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public static int getHeaderHeight() {
        return Dimens.headerHeight;
    }

    public static int getFooterHeight() {
        return Dimens.footerHeight;
    }

    public static int getRowHeight() {
        return Dimens.rowHeight;
    }

    public static int getCellWidth() {
        return Dimens.cellWidth;
    }

    public static int getCellHeight() {
        return Dimens.cellHeight;
    }

    public static int getIconWidth() {
        return Dimens.iconWidth;
    }

    public static int getIconHeight() {
        return Dimens.iconHeight;
    }

    public static int getLabelWidth() {
        return Dimens.labelWidth;
    }

    public static int getLabelHeight() {
        return Dimens.labelHeight;
    }

    public static int getLabelPadding() {
        return Dimens.labelPadding;
    }

    public static int getWideWidth() {
        return Dimens.wideWidth;
    }

    public static int getTouchTarget() {
        return TOUCH_TARGET;
    }

    public static int getTouchTargetSmall() {
        return TOUCH_TARGET_SMALL;
    }

    public static int getMaxWidth() {
        return Dimens.maxWidth;
    }

    public static int getLineWidth() {
        return Dimens.lineWidth;
    }

    public static int getBorderWidth() {
        return Dimens.borderWidth;
    }

    public static int getSmallTextSize() {
        return 12;
    }

    public static int getGapSize() {
        return Dimens.gapSize;
    }

    public static int getInsetSmall() {
        return Dimens.insetSmall;
    }

    public static int getInsetLarge() {
        return Dimens.insetLarge;
    }

    public static int getLargeTextSize() {
        return 18;
    }

    public static int getTitleTextSize() {
        return 18;
    }

    public static int getLabelTextSize() {
        return 14;
    }

    // Getters for the view packages (layout, ui/board, crop, gesture).

    public static int captionHeight() {
        // Same formula as getScaledSmallMargin, recomputed from the current density on every call.
        return ((int)(20f * Dimens.density));
    }

    /** A null gradient gives a plain slider track. */
    public static int[] getDefaultGradientColors() {
        return null;
    }

    /** The tab that a theme change selects. */
    public static int getDefaultPieceMode() {
        return 0;
    }

    /** Turns pixel deltas into dp. */
    public static float getTouchScale() {
        // Inverse of density: at density 2, a 10 px delta times 0.5 gives 5 dp. Before init the
        // result is 1.
        return 1f / Dimens.density;
    }

    /** Distance in px a pointer travels before a touch counts as a drag. */
    public static double dragThreshold() {
        // At density 1.5 this is 30.0 px. It is a double and is not truncated like the int sizes.
        return 20.0 * Dimens.density;
    }

    // Sizes and colours called from filter/.

    public static int getTopInset() {
        // Both the top inset and the margin reuse the scaled header height.
        return Dimens.headerHeight;
    }

    public static int getMargin() {
        return Dimens.headerHeight;
    }

    public static int sessionWidth() {
        // Truncated twice: at density 1.5, scale(120) is 180 and times 0.4 gives 72. At density
        // 1.33, scale gives 159, and 63.6 becomes 63.
        return (int) (scale(120f) * 0.4f);
    }

    public static int sessionHeight() {
        return (int) (scale(120f) * 0.4f);
    }

    public static int pieceColor() {
        return 0xffffffff;
    }

    public static int itemWidth() {
        return Dimens.itemHeight;
    }

    /**
     * The slider range runs from 0 to 100 regardless of density.
     */
    public static int sliderRangeStart() {
        return 0;
    }

    public static int sliderRangeEnd() {
        return 100;
    }

    /**
     * Tool menu height follows the header height, while spacing and margin both follow gapSize.
     */
    public static int toolMenuHeight() {
        return Dimens.headerHeight;
    }

    public static int toolMenuSpacing() {
        return Dimens.gapSize;
    }

    public static int toolMenuMargin() {
        return Dimens.gapSize;
    }

    // Sizes called from MainActivity.

    public static int getPanelWidth() {
        // init scales the panel and thumb sizes from bases of 300, 110 and 100.
        return Dimens.panelWidth;
    }

    public static int getPanelHeight() {
        return Dimens.panelHeight;
    }

    public static int getThumbSize() {
        return Dimens.thumbSize;
    }

    public static int getTabHeight() {
        return Dimens.tabHeight;
    }
}
