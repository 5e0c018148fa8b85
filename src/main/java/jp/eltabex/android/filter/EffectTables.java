/*
 * Supplies static lookup tables and string lists for the effect, filter, gradation and blend
 * choices, plus a few UI sizes and colors. Index getters mostly bounds-check and return a fallback
 * (-1, 0 or a freshly built all-zero PatternStyle) when the index is out of range. The array
 * getters hand out the internal arrays themselves, so a caller that writes into one changes it for
 * every later caller. initResources must run before getSaveDirName or getFileDirName, whose arrays
 * stay null until then. It also rescales the three sizes by screen density and picks the default
 * resolution that AppSettings copies into newly reset objects, while the name lists are rebuilt
 * from string resources on every call.
 */
package jp.eltabex.android.filter;

import android.content.Context;

import jp.eltabex.android.TimeSource;
import jp.eltabex.android.draw.shape.Group;
import jp.eltabex.android.draw.shape.PatternStyle;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.wataamecamera.R;

public final class EffectTables {
    /**
     * Colors are ARGB ints with full alpha 0xff; dimColor holds the same value that getGrayColor
     * returns as a literal.
     */
    private static int dimColor = 0xff555555;
    private static int accentColor = 0xff7fbfff;
    private static int noColor = 0xffffffff;
    private static int selectedColor = 0xff007aff;
    /**
     * Read only through getBlendMode: indices 0 to 4 give 0, 1, 2, 5 and 6, and any other index
     * gives -1.
     */
    private static final int[] blendModes = new int[] { 0, 1, 2, 5, 6 };
    /**
     * An identity ordering of 21 entries, the same count as getFilterNames. getFilterOrder(i)
     * returns i for 0 to 20 and -1 otherwise.
     */
    private static final int[] filterOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
    /**
     * Holds a single group, so getGroupCount is 1, getGroupValue(0) is 22 and any other index
     * gives 0.
     */
    private static final int[] groupValues = new int[] { 22 };
    /**
     * Twenty-two entries. Index 0 maps to -1, the same value returned for an out-of-range index,
     * so callers cannot tell the two apart.
     */
    private static final int[] idMap = new int[] { -1, 2, 6, 5, 3, 4, 7, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
    /**
     * Fifteen entries, the same count as the image layout names: index 0 has type 0 and indices 1
     * to 14 have type 1.
     */
    private static final int[] levelTypes = new int[] { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Same shape as levelTypes: 0 at index 0 and 1 at indices 1 to 14, with -1 returned out of
     * range.
     */
    private static final int[] weights = new int[] { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static final int[] zeros = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * getCode(0) is 122; any other index gives 0.
     */
    private static final int[] codes = new int[] { 122 };
    /**
     * The five values 28, 36, 48, 24 and 36 repeat three times across the 15 entries, so
     * getCount(5) is 28 and getCount(12) is 48.
     */
    private static final int[] counts = new int[] { 28, 36, 48, 24, 36, 28, 36, 48, 24, 36, 28, 36, 48, 24, 36 };
    /**
     * Fifteen all-zero styles built with the three-argument constructor.
     */
    private static final PatternStyle[] extraParams = new PatternStyle[] {
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f)
    };
    /**
     * Fifteen entries: index 0 has a third value of 0, and indices 1 to 14 have 45.
     */
    private static final PatternStyle[] shapeParamsAll = new PatternStyle[] {
            new PatternStyle(0.0f, 0.0f, 0.0f), new PatternStyle(0.0f, 0.0f, 45.0f),
            new PatternStyle(0.0f, 0.0f, 45.0f), new PatternStyle(0.0f, 0.0f, 45.0f),
            new PatternStyle(0.0f, 0.0f, 45.0f), new PatternStyle(0.0f, 0.0f, 45.0f),
            new PatternStyle(0.0f, 0.0f, 45.0f), new PatternStyle(0.0f, 0.0f, 45.0f),
            new PatternStyle(0.0f, 0.0f, 45.0f), new PatternStyle(0.0f, 0.0f, 45.0f),
            new PatternStyle(0.0f, 0.0f, 45.0f), new PatternStyle(0.0f, 0.0f, 45.0f),
            new PatternStyle(0.0f, 0.0f, 45.0f), new PatternStyle(0.0f, 0.0f, 45.0f),
            new PatternStyle(0.0f, 0.0f, 45.0f)
    };
    /**
     * Twenty-one entries built with the four-argument constructor. Only indices 14 to 16 differ,
     * with (10, 2, 45), the same three positions that differ in defaultParams and gradationTypes.
     */
    private static final PatternStyle[] shapeParams = new PatternStyle[] {
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(10.0f, 2.0f, 45.0f, (byte) 0),
            new PatternStyle(10.0f, 2.0f, 45.0f, (byte) 0),
            new PatternStyle(10.0f, 2.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 45.0f, (byte) 0)
    };
    /**
     * Twenty-one entries. Indices 14 to 16 use (500, 2, 0) with the four-argument constructor, and
     * all others are zero.
     */
    private static final PatternStyle[] defaultParams = new PatternStyle[] {
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(500.0f, 2.0f, 0.0f, (byte) 0),
            new PatternStyle(500.0f, 2.0f, 0.0f, (byte) 0),
            new PatternStyle(500.0f, 2.0f, 0.0f, (byte) 0),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f),
            new PatternStyle(0.0f, 0.0f, 0.0f)
    };
    private static final int[] ids = new int[] { 2, 3, 4, 5, 8, 6, 7 };
    /**
     * A permutation of 0 to 20 that only rearranges positions 10 to 19. orderMap[10] to
     * orderMap[15] hold 14 to 19, and orderMap[16] to orderMap[19] hold 10 to 13. Read against
     * getFilterNames, the stripe and noise entries therefore come before bw_1 to bw_4, while bw_5
     * stays last at 20.
     */
    private static final int[] orderMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 14, 15, 16, 17, 18, 19, 10, 11, 12, 13, 20 };
    /**
     * Null until initResources fills them; the two getters that read them index without bounds
     * checks.
     */
    private static String[] saveDirNames;
    private static String[] fileDirNames;
    private static final Group[] shapeItemsAll = new Group[] {
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group(),
            new Group()
    };
    /**
     * Twenty-one entries, 4 at indices 14 to 16 and 0 elsewhere; getGradationIcon and
     * getGradationType both read this one table.
     */
    private static final int[] gradationTypes = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0 };
    /**
     * Before initResources these hold the unscaled 40, 80 and 140.
     */
    private static int sizeSmall = (int) (40.0f * 1.0f);
    private static int sizeMedium = (int) (80.0f * 1.0f);
    private static int sizeLarge = (int) (140.0f * 1.0f);

    /**
     * State 1 gives 0.8; state 0 and every other value give 0.2.
     */
    public static float getAlphaForState(int state) {
        switch (state) {
        case 0:
            return 0.2f;
        case 1:
            return 0.8f;
        default:
            return 0.2f;
        }
    }

    public static int getNoneIndex() {
        return -1;
    }

    public static int getNoneValue() {
        return -1;
    }

    /**
     * Equals the upper of the two levels getLevelForValue can return.
     */
    public static int getDefaultLevel() {
        return 2;
    }

    public static int getSizeSmall() {
        return sizeSmall;
    }

    public static int getSizeMedium() {
        return sizeMedium;
    }

    public static int getSizeLarge() {
        return sizeLarge;
    }

    /**
     * Values below 25, negatives included, give level 1, and 25 and above give 2; so 24 gives 1
     * and 25 gives 2.
     */
    public static int getLevelForValue(int value) {
        return value < 25 ? 1 : 2;
    }

    /**
     * Chosen by the is_tablet boolean resource and not multiplied by density here, unlike the
     * sizes set in initResources.
     */
    public static int getPanelHeight(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet) ? 90 : 50;
    }

    /**
     * Valid indices are 0 to 21; anything else gives -1.
     */
    public static int getIdMap(int index) {
        if (index >= 0 && index < idMap.length) {
            return idMap[index];
        }
        return -1;
    }

    public static int getFilterOrder(int index) {
        if (index >= 0 && index < filterOrder.length) {
            return filterOrder[index];
        }
        return -1;
    }

    /**
     * Returns the internal array, not a copy, so writing into it reorders the table for every
     * caller.
     */
    public static int[] getOrderMap() {
        return orderMap;
    }

    /**
     * Indices 5 to 9 give 1, indices 10 to 14 give 2, and everything else, negatives included,
     * gives 0. For 12: 5 > 12 is false but 12 > 9 is true, so the inner test runs; neither 10 > 12
     * nor 12 > 14 holds, so it returns 2.
     */
    public static int getCategory(int effectIndex) {
        if (5 > effectIndex || effectIndex > 9) {
            return (10 > effectIndex || effectIndex > 14) ? 0 : 2;
        }
        return 1;
    }

    public static int getGroupValue(int group) {
        if (group >= 0 && group < groupValues.length) {
            return groupValues[group];
        }
        return 0;
    }

    public static int getGroupCount() {
        return groupValues.length;
    }

    public static int getLevelType(int effectIndex) {
        if (effectIndex >= 0 && effectIndex < levelTypes.length) {
            return levelTypes[effectIndex];
        }
        return -1;
    }

    public static int getLevelTypeCount() {
        return levelTypes.length;
    }

    /**
     * Returns the internal array itself, as getOrderMap does.
     */
    public static int[] getLevelTypes() {
        return levelTypes;
    }

    public static int getWeight(int effectIndex) {
        if (effectIndex >= 0 && effectIndex < weights.length) {
            return weights[effectIndex];
        }
        return -1;
    }

    /**
     * Fifteen zeros, handed out as the shared array rather than a copy.
     */
    public static int[] getZeros() {
        return zeros;
    }

    public static int getCode(int index) {
        if (index >= 0 && index < codes.length) {
            return codes[index];
        }
        return 0;
    }

    public static int getCodeCount() {
        return codes.length;
    }

    public static int getCount(int index) {
        if (index >= 0 && index < counts.length) {
            return counts[index];
        }
        return 0;
    }

    public static int getCountsLength() {
        return counts.length;
    }

    /**
     * In range, the table's own instance is returned and shared among callers. Out of range, a new
     * all-zero style is built on each call.
     */
    public static PatternStyle getExtraParams(int effectIndex) {
        if (effectIndex >= 0 && effectIndex < extraParams.length) {
            return extraParams[effectIndex];
        }
        return new PatternStyle(0.0f, 0.0f, 0.0f);
    }

    /**
     * Reads the 15-entry shapeParamsAll, not the 21-entry shapeParams used by getShapeParams. At
     * index 14 this gives (0, 0, 45) where getShapeParams gives (10, 2, 45), and from index 15 up
     * this falls back to zeros.
     */
    public static PatternStyle getShapeParam(int effectIndex) {
        if (effectIndex >= 0 && effectIndex < shapeParamsAll.length) {
            return shapeParamsAll[effectIndex];
        }
        return new PatternStyle(0.0f, 0.0f, 0.0f);
    }

    public static PatternStyle[] getShapeParamsAll() {
        return shapeParamsAll;
    }

    public static PatternStyle getDefaultParams(int effectIndex) {
        if (effectIndex >= 0 && effectIndex < defaultParams.length) {
            return defaultParams[effectIndex];
        }
        return new PatternStyle(0.0f, 0.0f, 0.0f);
    }

    public static PatternStyle getShapeParams(int effectIndex) {
        if (effectIndex >= 0 && effectIndex < shapeParams.length) {
            return shapeParams[effectIndex];
        }
        return new PatternStyle(0.0f, 0.0f, 0.0f);
    }

    /**
     * True for 5 to 14 inclusive, exactly the indices for which getCategory returns 1 or 2.
     */
    public static boolean isGroupTwo(int effectIndex) {
        return 5 <= effectIndex && effectIndex <= 14;
    }

    /**
     * Builds a new array of 15 names on each call, the same length as the 15-entry tables such as
     * levelTypes and counts.
     */
    public static String[] getImageLayoutNames(Context context) {
        return new String[] {
                context.getString(R.string.image_layout_name01),
                context.getString(R.string.image_layout_name02),
                context.getString(R.string.image_layout_name03),
                context.getString(R.string.image_layout_name04),
                context.getString(R.string.image_layout_name05),
                context.getString(R.string.image_layout_name06),
                context.getString(R.string.image_layout_name07),
                context.getString(R.string.image_layout_name08),
                context.getString(R.string.image_layout_name09),
                context.getString(R.string.image_layout_name10),
                context.getString(R.string.image_layout_name11),
                context.getString(R.string.image_layout_name12),
                context.getString(R.string.image_layout_name13),
                context.getString(R.string.image_layout_name14),
                context.getString(R.string.image_layout_name15)
        };
    }

    /**
     * No bounds check: an index outside 0 to 3 throws ArrayIndexOutOfBoundsException, and any call
     * before initResources throws NullPointerException.
     */
    public static String getSaveDirName(int index) {
        return saveDirNames[index];
    }

    /**
     * Same contract as getSaveDirName, over eight entries with valid indices 0 to 7.
     */
    public static String getFileDirName(int index) {
        return fileDirNames[index];
    }

    /**
     * Must run before the directory-name getters are used. Calling it again rebuilds both arrays
     * from the current resources and recomputes the sizes and the default resolution.
     */
    public static void initResources(Context context) {
        saveDirNames = new String[] {
                context.getString(R.string.fd_save_org),
                context.getString(R.string.fd_worg_01),
                context.getString(R.string.fd_worg_03),
                context.getString(R.string.fd_worg_04)
        };
        fileDirNames = new String[] {
                context.getString(R.string.fd_app_setting),
                context.getString(R.string.fd_app_data),
                context.getString(R.string.fd_app_data_keep_alive),
                context.getString(R.string.fd_session),
                context.getString(R.string.fd_session_keep_alive),
                context.getString(R.string.fd_temp),
                context.getString(R.string.fd_undo),
                context.getString(R.string.fd_redo)
        };
        // Sizes scale with the screen density
        float density = LayoutHelper.ensurePositive(context.getResources().getDisplayMetrics().density);
        // The casts truncate: at density 2.625 the sizes become 105, 210 and 367, since 140 ×
        // 2.625 = 367.5.
        sizeSmall = (int) (density * 40.0f);
        sizeMedium = (int) (density * 80.0f);
        sizeLarge = (int) (density * 140.0f);
        // The default resolution is chosen by comparing the device's total memory in bytes with a
        // fixed threshold: below it gives 0, otherwise 1. AppSettings objects built earlier keep
        // the old default.
        if (TimeSource.getTotalMemory() < 1500000000L) {
            AppSettings.setDefaultResolution(0);
        } else {
            AppSettings.setDefaultResolution(1);
        }
    }

    public static int getBlendMode(int index) {
        if (index >= 0 && index < blendModes.length) {
            return blendModes[index];
        }
        return -1;
    }

    /**
     * Builds a new two-element array on each call.
     */
    public static String[] getBlendNames(Context context) {
        return new String[] {
                context.getString(R.string.blend_normal),
                context.getString(R.string.blend_screen)
        };
    }

    /**
     * Same lookup as getGradationType: index 15 gives 4, index 3 gives 0 and index 21 gives -1.
     */
    public static int getGradationIcon(int index) {
        if (index >= 0 && index < gradationTypes.length) {
            return gradationTypes[index];
        }
        return -1;
    }

    public static int getGradationType(int index) {
        if (index >= 0 && index < gradationTypes.length) {
            return gradationTypes[index];
        }
        return -1;
    }

    /**
     * Twenty-one labels, the same length as gradationTypes. Several repeat (heart five times, moon
     * and star twice each), so a label alone does not identify an index.
     */
    public static String[] getGradationNames(Context context) {
        return new String[] {
                context.getString(R.string.gradation_fill),
                context.getString(R.string.gradation_oval),
                context.getString(R.string.gradation_arc),
                context.getString(R.string.gradation_rect),
                context.getString(R.string.gradation_arc_rect),
                context.getString(R.string.gradation_linear),
                context.getString(R.string.gradation_bilinear),
                context.getString(R.string.gradation_heart),
                context.getString(R.string.gradation_heart),
                context.getString(R.string.gradation_heart),
                context.getString(R.string.gradation_heart),
                context.getString(R.string.gradation_heart),
                context.getString(R.string.gradation_moon),
                context.getString(R.string.gradation_moon),
                context.getString(R.string.gradation_star),
                context.getString(R.string.gradation_star),
                context.getString(R.string.gradation_drop),
                context.getString(R.string.gradation_polygon_3),
                context.getString(R.string.gradation_polygon_5),
                context.getString(R.string.gradation_polygon_6),
                context.getString(R.string.gradation_polygon_8)
        };
    }

    public static int getDimColor() {
        return dimColor;
    }

    public static int getNoColor() {
        return noColor;
    }

    public static int getSelectedColor() {
        return selectedColor;
    }

    public static int getGrayColor() {
        return 0xff555555;
    }

    /**
     * Twenty-one names in index order, the same length as filterOrder, orderMap, shapeParams and
     * defaultParams.
     */
    public static String[] getFilterNames(Context context) {
        return new String[] {
                context.getString(R.string.filter_soft_original),
                context.getString(R.string.filter_soft_a_1),
                context.getString(R.string.filter_soft_a_2),
                context.getString(R.string.filter_soft_a_3),
                context.getString(R.string.filter_soft_b_1),
                context.getString(R.string.filter_soft_b_2),
                context.getString(R.string.filter_soft_b_3),
                context.getString(R.string.filter_soft_c_1),
                context.getString(R.string.filter_soft_c_2),
                context.getString(R.string.filter_soft_c_3),
                context.getString(R.string.filter_soft_bw_1),
                context.getString(R.string.filter_soft_bw_2),
                context.getString(R.string.filter_soft_bw_3),
                context.getString(R.string.filter_soft_bw_4),
                context.getString(R.string.filter_soft_stripe_1_1),
                context.getString(R.string.filter_soft_stripe_2_1),
                context.getString(R.string.filter_soft_stripe_3_1),
                context.getString(R.string.filter_soft_noise_1),
                context.getString(R.string.filter_soft_noise_2),
                context.getString(R.string.filter_soft_noise_3),
                context.getString(R.string.filter_soft_bw_5)
        };
    }

    public static String[] getFxNames(Context context) {
        return new String[] {
                context.getString(R.string.fx_contrast),
                context.getString(R.string.fx_brightness),
                context.getString(R.string.fx_saturation),
                context.getString(R.string.fx_whitening),
                context.getString(R.string.fx_whitebalance)
        };
    }

    /**
     * Looks for the position holding 2, which with the identity filterOrder is index 2. If 2 were
     * absent the result would be 0, the same as a match at position 0.
     */
    public static int findFilterIndex() {
        for (int i = 0; i < filterOrder.length; i++) {
            if (2 == filterOrder[i]) {
                return i;
            }
        }
        return 0;
    }

}
