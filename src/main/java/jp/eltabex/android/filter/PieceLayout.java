/*
 * Computes layouts and color data for boards and pieces. Two layout methods place shape slots
 * inside an outer width and height, scaling their values by opacity, while per-index categories
 * from EffectTables choose tile shading and tint gradients. Several builders turn hue sequences
 * into packed ARGB palettes, where each entry is an int array of one to six colors.
 * buildGradientPalette lays its entries out in the fixed order that flattenColors expects, and
 * paletteColor reads single entries from a freshly built copy of it. Every method is static and
 * the class keeps no fields, though applyTileShading writes a scale into ToolParams.
 */
package jp.eltabex.android.filter;

import android.graphics.Color;
import jp.eltabex.android.a.b;
import jp.eltabex.android.draw.shape.Group;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.settings.AngleUtils;
import jp.eltabex.android.settings.MathUtils;

public final class PieceLayout {
    /**
     * Writes every shape slot from the outer size. Opacity only enters as opacity * 0.8, and the
     * division by 1.0 changes nothing, so opacity 0.5 gives 0.4. For a 1000×800 board, hcx is 500
     * and hcy is 400.
     */
    public static void layoutBoard(Layers shapes, int outerW, int outerH, float opacity) {
        float baseSize = (float) Math.min(outerW, outerH);
        float hcx = (float) outerW * 0.5f;
        float hcy = (float) outerH * 0.5f;

        shapes.frame.set(1.0f, 1.0f, 0.0f, 0.0f, outerW, outerH, 0.0f);
        shapes.clip.set(1.0f, 1.0f, 0.0f, 0.0f, outerW, outerH, 0.0f);
        shapes.bounds.set(0.5f, (opacity * 0.8f) / 1.0f, 0.0f, 0.0f, outerW, outerH, 0.0f);
        shapes.circle.set((opacity * 0.8f) / 1.0f, baseSize * 0.5f, hcx, hcy);
        shapes.oval.set((opacity * 0.8f) / 1.0f, hcx, hcy, hcx, hcy);

        float m = 0.05f;
        // Five percent insets with a 90% span leave equal margins on both sides: 1000×800 gives
        // 50, 40, 900, 720.
        float pw = m * outerW;
        float ph = outerH * m;
        shapes.rect.set(1.0f, (opacity * 0.8f) / 1.0f, pw, ph, outerW * 0.9f, outerH * 0.9f, 0.0f);

        float fillScale = 0.2f;
        // group gets the same inset values as rect but passes fillScale 0.2 as its last argument
        // instead of 0.
        shapes.group.set(1.0f, (opacity * 0.8f) / 1.0f, pw, ph, outerW * 0.9f, outerH * 0.9f, fillScale);
        // Both offsets subtract half of hcx, so the width alone sets this slot's size: 1000×800
        // gives 250, 150, 500, 500.
        shapes.fill.set(1.0f, 0.0f, hcx - 0.5f * hcx, hcy - 0.5f * hcx, hcx, hcx, 0.0f);
        // hcx - hcx is always 0; 1000×800 gives 0, -100, 1000, 1000, and the second value goes
        // negative whenever the width exceeds the height.
        shapes.extra.set(1.0f, 0.0f, hcx - hcx, hcy - hcx, outerW, outerW, 0.0f);
    }

    /**
     * Resets to constants that do not depend on the input's previous values; any field not listed
     * here keeps what it had.
     */
    public static void resetTint(ColorAdjustment tint) {
        tint.hue = 0.5f;
        tint.brightness = 0.5f;
        tint.contrast = 1.0f;
        tint.shadows = 0.0f;
        tint.temperature = 0.0f;
        tint.sharpness = 0.0f;
        tint.vignette = 0.0f;
    }

    /**
     * Works like layoutBoard but with weaker opacity factors: 0.5 for the background and the
     * circles, 0.3 for the two frames. It also uses a square grid 0.85 of the shorter side, so
     * 1000×800 gives gridSize 680.
     */
    public static void layoutPieces(PieceSet pieces, int outerW, int outerH, float opacity) {
        float baseSize = (float) Math.min(outerW, outerH);
        float hcx = (float) outerW * 0.5f;
        float hcy = (float) outerH * 0.5f;
        float gridSize = 0.85f * baseSize;

        pieces.background.set(0.5f, (opacity * 0.5f) / 1.0f, 0.0f, 0.0f, outerW, outerH, 0.0f);
        pieces.circle.set((opacity * 0.5f) / 1.0f, gridSize * 0.5f, hcx, hcy);
        pieces.oval.set((opacity * 0.5f) / 1.0f, 0.85f * hcx, hcy * 0.85f, hcx, hcy);

        // Centering offsets for the square grid: 1000×800 gives sx 160 and sy 60.
        float sx = (outerW - gridSize) * 0.5f;
        float sy = (outerH - gridSize) * 0.5f;
        float gapFactor = 0.05f;
        pieces.frame.set(1.0f, (opacity * 0.3f) / 1.0f, sx, sy,
            gridSize,
            gridSize, gapFactor);

        // 0.14999998 * 0.5 is about 0.075, so this slot is inset 7.5% on each side and spans 85%:
        // 1000×800 gives about 75, 60, 850, 680.
        pieces.clip.set(1.0f, (opacity * 0.3f) / 1.0f,
            outerW * 0.14999998f * 0.5f,
            outerH * 0.14999998f * 0.5f,
            outerW * 0.85f,
            outerH * 0.85f, gapFactor);

        // The first value subtracts hcx and half of hcx from a quarter of the width: 1000×800
        // gives -500, 150, 1000, 500.
        pieces.path.set(1.0f, 0.0f, outerW * 0.25f - hcx - (hcx * 0.5f), hcy - (hcx * 0.5f), hcx + hcx, hcx, 0.0f);
        // Gets the same values as layoutBoard's extra slot: 0, then hcy - hcx, then the width
        // twice.
        pieces.group.set(1.0f, 0.0f, hcx - hcx, hcy - hcx, outerW, outerW, 0.0f);

        // Cells use 90% of the shorter side, centered on the outer area: 1000×800 gives size 720
        // at offsets 140 and 40.
        float cellSize = outerW < outerH ? outerW * 0.9f : outerH * 0.9f;
        float cellOffset = hcx - (0.5f * cellSize);
        float cellOffsetY = hcy - (0.5f * cellSize);

        // Only indices 7 to 21 are laid out, all to the same square, and cells 0 to 6 keep
        // whatever bounds they had. getCell returns null from 22 up, which this bound never
        // reaches. Each cell passes its own effect back in unchanged.
        for (int i = 7; i < 22; i++) {
            Group cell = pieces.getCell(i);
            cell.setWithEffect(cellOffset, cellOffsetY, cellSize, cellSize, cell.effect);
        }
    }

    /**
     * Sets each tile's alpha and matrix entries from its filter order category. The scale is
     * stored in ToolParams first and then read back to derive offset; opacity 1 passes about
     * 0.1109, which is 0.333 × 0.333.
     */
    public static void applyTileShading(Segment[] tiles, float opacity) {
        ToolParams.setScale(0.333f * (opacity * 0.333f));
        float offset = 0.2f * ToolParams.getScale();

        for (int i = 0; i < tiles.length; i++) {
            // Every tile starts with m20 = offset. Categories 14 to 16 overwrite it with 0.75, and
            // a category outside 0 to 20 keeps offset but leaves alpha as it was.
            tiles[i].state.m20 = offset;
            // Category 0 hides the tile. Categories 1 to 6 and 10 to 11 get 0.8, and categories 7
            // to 9, 12 to 13 and 17 to 20 get 0.5.
            switch (EffectTables.getFilterOrder(i)) {
                case 0:
                    tiles[i].alpha = 0.0f;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    tiles[i].alpha = 0.8f;
                    break;
                case 7:
                case 8:
                case 9:
                    tiles[i].alpha = 0.5f;
                    break;
                case 10:
                case 11:
                    tiles[i].alpha = 0.8f;
                    break;
                case 12:
                case 13:
                    tiles[i].alpha = 0.5f;
                    break;
                // Category 14 differs from 15 and 16 only in alpha (0.5 against 1.0) and m00 (1.0
                // against 0.5); m20, m21 and m22 match.
                case 14:
                    tiles[i].alpha = 0.5f;
                    tiles[i].state.m20 = 0.75f;
                    tiles[i].state.m00 = 1.0f;
                    tiles[i].state.m21 = 0.4995f;
                    tiles[i].state.m22 = 1.0f;
                    break;
                case 15:
                case 16:
                    tiles[i].alpha = 1.0f;
                    tiles[i].state.m20 = 0.75f;
                    tiles[i].state.m00 = 0.5f;
                    tiles[i].state.m21 = 0.4995f;
                    tiles[i].state.m22 = 1.0f;
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                    tiles[i].alpha = 0.5f;
                    break;
            }
        }
    }

    /**
     * Needs both an id mapping (getIdMap other than -1) and a positive alpha from pieces; because
     * the test is a negated <=, a NaN alpha still counts as placeable.
     */
    public static boolean isPlaceable(int filterIdx, PieceSet pieces) {
        return EffectTables.getIdMap(filterIdx) != -1 && !(pieces.getAlpha(filterIdx) <= 0.0f);
    }

    /**
     * Builds the whole gradient palette on every call and returns one entry. Any exception, such
     * as an index outside the palette, yields a one-element array holding 0, while an in-range
     * null slot is returned as null.
     */
    public static int[] paletteColor(int colorIdx, float brightness) {
        try {
            return buildGradientPalette(brightness)[colorIdx];
        } catch (Exception e) {
            return new int[1];
        }
    }

    /**
     * Only filters 14, 15 and 16 change anything; other filters get the same array back. For those
     * three, colors must be non-empty, and the result is a new array one element longer with
     * overlayColor first.
     */
    public static int[] applyHighlight(int filterIdx, int[] colors, Brush brush, int overlayColor) {
        switch (filterIdx) {
            case 14:
            case 15:
            case 16: {
                // -1 is 0xFFFFFFFF. It is replaced in the caller's own array by a gray derived
                // from the brush level: level 0.25 gives gray 191, so the color becomes
                // 0xFFBFBFBF.
                if (colors[0] == -1) {
                    int gray = (int) ((1.0f - brush.getLevel()) * 255.0f);
                    colors[0] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
                }
                int[] expanded = new int[colors.length + 1];
                expanded[0] = overlayColor;
                System.arraycopy(colors, 0, expanded, 1, colors.length);
                colors = expanded;
                break;
            }
        }
        return colors;
    }

    /**
     * Reduces each entry to one representative color, following buildGradientPalette's layout.
     * Slot 0 is forced to black whatever palette[0] holds, and null or empty entries stay 0.
     * palette needs at least 38 entries, and entries 26 to 37 need at least two colors each, or an
     * index exception is thrown.
     */
    public static int[] flattenColors(int[][] palette) {
        int[] flat = new int[palette.length];
        flat[0] = Color.BLACK;

        int i = 1;
        for (; i < 26; i++) {
            if (palette[i] != null && palette[i].length > 0) {
                flat[i] = palette[i][0];
            }
        }

        // these entries start with white, so the second color is the distinctive one
        int secondEnd = 38;
        for (; i < secondEnd; i++) {
            if (palette[i] != null && palette[i].length > 0) {
                flat[i] = palette[i][1];
            }
        }

        // Entries from 38 to the end go back to taking the first color.
        int len = palette.length;
        for (; i < len; i++) {
            if (palette[i] != null && palette[i].length > 0) {
                flat[i] = palette[i][0];
            }
        }

        return flat;
    }

    /**
     * Builds one Gradient per filter index 0 to 20, in index order, from that index's filter order
     * category. Each category has a fixed code and method, and every Gradient gets opacity 1.0
     * from its constructor.
     */
    public static Gradient[] createTints() {
        Gradient[] tints = new Gradient[21];
        // idx only advances on a matched category, so a getFilterOrder result outside 0 to 20
        // shifts the later entries down and leaves trailing slots null.
        int idx = 0;
        for (int i = 0; i < 21; i++) {
            switch (EffectTables.getFilterOrder(i)) {
                case 0:
                    tints[idx++] = new Gradient(0x10000, 0);
                    break;
                case 1:
                    tints[idx++] = new Gradient(0x1100, 0);
                    break;
                case 2:
                    tints[idx++] = new Gradient(0x1200, 0);
                    break;
                case 3:
                    tints[idx++] = new Gradient(0x40200, 0);
                    break;
                case 4:
                    tints[idx++] = new Gradient(0x4100, 2);
                    break;
                case 5:
                    tints[idx++] = new Gradient(0x4200, 2);
                    break;
                case 6:
                    tints[idx++] = new Gradient(0x80200, 0);
                    break;
                case 7:
                    tints[idx++] = new Gradient(0x20000, 0);
                    break;
                case 8:
                    tints[idx++] = new Gradient(0x20000, 1);
                    break;
                case 9:
                    tints[idx++] = new Gradient(0x60000, 0);
                    break;
                case 10:
                    tints[idx++] = new Gradient(0xA00, 1);
                    break;
                case 11:
                    tints[idx++] = new Gradient(0x40A00, 0);
                    break;
                case 12:
                    tints[idx++] = new Gradient(0x4A00, 2);
                    break;
                case 13:
                    tints[idx++] = new Gradient(0x80A00, 0);
                    break;
                // Categories 14 to 16 reuse the same code and method pairs as 7 to 9, so separate
                // Gradients with equal values appear.
                case 14:
                    tints[idx++] = new Gradient(0x20000, 0);
                    break;
                case 15:
                    tints[idx++] = new Gradient(0x20000, 1);
                    break;
                case 16:
                    tints[idx++] = new Gradient(0x60000, 0);
                    break;
                case 17:
                    tints[idx++] = new Gradient(0x22200, 0);
                    break;
                case 18:
                    tints[idx++] = new Gradient(0x22200, 1);
                    break;
                case 19:
                    tints[idx++] = new Gradient(0x62200, 0);
                    break;
                case 20:
                    tints[idx++] = new Gradient(0x22A00, 0);
                    break;
            }
        }
        return tints;
    }

    /**
     * Builds the palette that flattenColors and paletteColor read. Slot 0 is white and slots 1 to
     * 25 hold single colors, followed by eight groups of 12 multi-color entries drawn from twelve
     * hues. That fills 122 slots, so the length from EffectTables.getCode(0) must be at least 122
     * or an index exception is thrown; any extra slots stay null.
     */
    public static int[][] buildGradientPalette(float brightness) {
        int len = EffectTables.getCode(0);
        int[] colors = new int[25];
        float[] hsv = new float[75];
        byte[] rgb = new byte[75];

        // 24 hues stepping back by 15 degrees, then one extra hue at 51 degrees
        int hueIndex = 0;
        float hue = 0.0f;
        for (int i = 0; i < 24; i++) {
            // brightness fills the second value of each triple and 1.0 the third; the extra hue
            // below uses the same layout.
            hsv[hueIndex++] = hue;
            hsv[hueIndex++] = brightness;
            hsv[hueIndex++] = 1.0f;
            hue -= 15.0f;
            if (hue < 0.0f) {
                hue += 360.0f;
            }
        }
        hsv[hueIndex++] = 51.0f;
        hsv[hueIndex++] = brightness;
        hsv[hueIndex] = 1.0f;

        b.a(rgb, hsv, 25);

        int ci = 0;
        for (int i = 0; i < 25; i++) {
            // Each byte triple is packed into an opaque ARGB int, and & 0xFF undoes byte sign
            // extension: bytes -1, -128, 0 give 0xFFFF8000.
            colors[i] = 0xFF000000 | (rgb[ci] & 0xFF) << 16
                | (rgb[ci + 1] & 0xFF) << 8
                | (rgb[ci + 2] & 0xFF);
            ci += 3;
        }

        int[][] palette = new int[len][];
        int idx = 0;

        palette[idx] = new int[1];
        palette[idx++][0] = Color.WHITE;

        // All 25 colors, including the extra 51-degree one, become single-color slots 1 to 25.
        for (int i = 0; i < 25; i++) {
            int c = colors[i];
            palette[idx] = new int[1];
            palette[idx++][0] = c;
        }

        // every second hue, giving 12 hues 30 degrees apart
        int[] half = new int[12];
        int hi = 0;
        // The 51-degree color at index 24 is left out because i stays below 24.
        for (int i = 0; i < 24; i += 2) {
            half[hi++] = colors[i];
        }

        // Slots 26 to 37 hold white followed by the hue, which is why flattenColors takes the
        // second color there.
        for (int i = 0; i < 12; i++) {
            int c = half[i];
            palette[idx] = new int[2];
            palette[idx][0] = Color.WHITE;
            palette[idx++][1] = c;
        }

        // Slots 38 to 49 hold each hue, then white, then the same hue again.
        for (int i = 0; i < 12; i++) {
            int c = half[i];
            palette[idx] = new int[3];
            palette[idx][0] = c;
            palette[idx][1] = Color.WHITE;
            palette[idx++][2] = c;
        }

        // Slots 50 to 61 hold each hue, white, and the hue six steps (180 degrees) away; for
        // example, i = 8 gives 14, which wraps to 2.
        for (int i = 0; i < 12; i++) {
            int j = i + 6;
            if (j >= 12) j -= 12;
            int c0 = half[i];
            int c1 = half[j];
            palette[idx] = new int[3];
            palette[idx][0] = c0;
            palette[idx][1] = Color.WHITE;
            palette[idx++][2] = c1;
        }

        // Slots 62 to 73 hold three hues four steps (120 degrees) apart, each wrapped once past
        // 11.
        for (int i = 0; i < 12; i++) {
            int j0 = i + 4, j1 = j0 + 4;
            if (j0 >= 12) j0 -= 12;
            if (j1 >= 12) j1 -= 12;
            int c0 = half[i], c1 = half[j0], c2 = half[j1];
            palette[idx] = new int[3];
            palette[idx][0] = c0;
            palette[idx][1] = c1;
            palette[idx++][2] = c2;
        }

        // Slots 74 to 85 hold the two hues beside the opposite one (i + 5 and i + 7) with the base
        // hue between them. j0 itself is never used as an index, so it is not wrapped.
        for (int i = 0; i < 12; i++) {
            int j0 = i + 6, j1 = j0 - 1, j2 = j0 + 1;
            if (j1 >= 12) j1 -= 12;
            if (j2 >= 12) j2 -= 12;
            int c0 = half[i], c1 = half[j1], c2 = half[j2];
            palette[idx] = new int[3];
            palette[idx][0] = c1;
            palette[idx][1] = c0;
            palette[idx++][2] = c2;
        }

        // Slots 86 to 97 hold four hues three steps (90 degrees) apart.
        for (int i = 0; i < 12; i++) {
            int j0 = i + 3, j1 = j0 + 3, j2 = j1 + 3;
            if (j0 >= 12) j0 -= 12;
            if (j1 >= 12) j1 -= 12;
            if (j2 >= 12) j2 -= 12;
            int c0 = half[i], c1 = half[j0], c2 = half[j1], c3 = half[j2];
            palette[idx] = new int[4];
            palette[idx][0] = c0;
            palette[idx][1] = c1;
            palette[idx][2] = c2;
            palette[idx++][3] = c3;
        }

        // Slots 98 to 109 hold five hues spaced by the step taken from MathUtils.roundToInt(2.4f).
        int step = MathUtils.roundToInt(2.4f);
        for (int i = 0; i < 12; i++) {
            int j0 = i + step, j1 = j0 + step, j2 = j1 + step, j3 = j2 + step;
            if (j0 >= 12) j0 -= 12;
            if (j1 >= 12) j1 -= 12;
            if (j2 >= 12) j2 -= 12;
            if (j3 >= 12) j3 -= 12;
            int c0 = half[i], c1 = half[j0], c2 = half[j1], c3 = half[j2], c4 = half[j3];
            palette[idx] = new int[5];
            palette[idx][0] = c0;
            palette[idx][1] = c1;
            palette[idx][2] = c2;
            palette[idx][3] = c3;
            palette[idx++][4] = c4;
        }

        // Slots 110 to 121 hold six hues two steps (60 degrees) apart; since i + 10 stays below
        // 24, a single wrap is enough.
        for (int i = 0; i < 12; i++) {
            int j0 = i + 2, j1 = j0 + 2, j2 = j1 + 2, j3 = j2 + 2, j4 = j3 + 2;
            if (j0 >= 12) j0 -= 12;
            if (j1 >= 12) j1 -= 12;
            if (j2 >= 12) j2 -= 12;
            if (j3 >= 12) j3 -= 12;
            if (j4 >= 12) j4 -= 12;
            int c0 = half[i], c1 = half[j0], c2 = half[j1], c3 = half[j2], c4 = half[j3], c5 = half[j4];
            palette[idx] = new int[6];
            palette[idx][0] = c0;
            palette[idx][1] = c1;
            palette[idx][2] = c2;
            palette[idx][3] = c3;
            palette[idx][4] = c4;
            palette[idx++][5] = c5;
        }

        return palette;
    }

    /**
     * Builds a palette around one base color chosen from 25 hues, with 0.2 as the second value of
     * each triple. Indices 0 to 14 repeat a pattern every five slots: one color; the base plus the
     * color 8 steps away; base, other, base; the base with the colors 8 and 12 steps away; and
     * four colors 4 steps apart. Indices from 15 up stay null. Steps are 15 degrees, so 4, 8 and
     * 12 steps are 60, 120 and 180 degrees.
     */
    public static int[][] buildPresetPalette(int baseIndex) {
        int[] colors = new int[25];
        float[] hsv = new float[75];
        byte[] rgb = new byte[75];

        float hue = 0.0f;
        int hueIndex = 0;
        for (int i = 0; i < 25; i++) {
            // Wrapping happens before the write, so the hues run 0, 345, 330 down to 15 and then 0
            // again for the 25th, which is replaced by black below.
            if (hue < 0.0f) {
                hue += 360.0f;
            }
            hsv[hueIndex] = hue;
            hsv[hueIndex + 1] = 0.2f;
            hsv[hueIndex + 2] = 1.0f;
            hueIndex += 3;
            hue -= 15.0f;
        }

        b.a(rgb, hsv, 25);

        int ci = 0;
        for (int i = 0; i < 25; i++) {
            colors[i] = 0xFF000000 | (rgb[ci] & 0xFF) << 16
                | (rgb[ci + 1] & 0xFF) << 8
                | (rgb[ci + 2] & 0xFF);
            ci += 3;
        }
        // Because slot 24 is black, baseIndex 24 uses black as its base color.
        colors[24] = Color.BLACK;

        // baseIndex must not be negative: values of 25 and up fall back to 0, but negative values
        // reach colors unchanged and throw.
        if (25 <= baseIndex) {
            baseIndex = 0;
        }

        int[][] palette = new int[EffectTables.getCountsLength()][];
        for (int i = 0; i < palette.length; i++) {
            switch (i) {
                case 0:
                case 5:
                case 10:
                    palette[i] = new int[1];
                    palette[i][0] = colors[baseIndex];
                    break;
                case 1:
                case 6:
                case 11:
                    palette[i] = new int[2];
                    palette[i][0] = colors[baseIndex];
                    palette[i][1] = colors[AngleUtils.modulo24(baseIndex + 8)];
                    break;
                case 2:
                case 7:
                case 12:
                    palette[i] = new int[3];
                    palette[i][0] = colors[baseIndex];
                    palette[i][1] = colors[AngleUtils.modulo24(baseIndex + 8)];
                    palette[i][2] = colors[baseIndex];
                    break;
                case 3:
                case 8:
                case 13:
                    palette[i] = new int[3];
                    palette[i][0] = colors[baseIndex];
                    palette[i][1] = colors[AngleUtils.modulo24(baseIndex + 8)];
                    palette[i][2] = colors[AngleUtils.modulo24(baseIndex + 12)];
                    break;
                case 4:
                case 9:
                case 14:
                    palette[i] = new int[4];
                    palette[i][0] = colors[baseIndex];
                    palette[i][1] = colors[AngleUtils.modulo24(baseIndex + 4)];
                    palette[i][2] = colors[AngleUtils.modulo24(baseIndex + 8)];
                    palette[i][3] = colors[AngleUtils.modulo24(baseIndex + 12)];
                    break;
                default:
                    break;
            }
        }
        return palette;
    }

    /**
     * Builds a palette of plain single colors: a few neutral leading slots chosen by count and
     * monoMode, then all 25 hues with 0.2 as each triple's second value. monoMode takes precedence
     * over count.
     */
    public static int[][] buildPaletteVariant(int count, boolean monoMode) {
        int len = EffectTables.getCount(0);
        // The length is cut by two when exactly one neutral is written, so getCount(0) must cover
        // the three-neutral case of count 0. For other count values without monoMode, one neutral
        // goes into the uncut length and the last two slots stay null.
        if (count == 1 || monoMode) {
            len -= 2;
        }

        int[] colors = new int[25];
        float[] hsv = new float[75];
        byte[] rgb = new byte[75];

        int hueIndex = 0;
        float hue = 0.0f;
        for (int i = 0; i < 24; i++) {
            hsv[hueIndex++] = hue;
            hsv[hueIndex++] = 0.2f;
            hsv[hueIndex++] = 1.0f;
            hue -= 15.0f;
            if (hue < 0.0f) {
                hue += 360.0f;
            }
        }
        hsv[hueIndex++] = 51.0f;
        hsv[hueIndex++] = 0.2f;
        hsv[hueIndex++] = 1.0f;

        b.a(rgb, hsv, 25);

        int ci = 0;
        int idx = 0;
        for (int i = 0; i < 25; i++) {
            colors[idx] = 0xFF000000 | (rgb[ci] & 0xFF) << 16
                | (rgb[ci + 1] & 0xFF) << 8
                | (rgb[ci + 2] & 0xFF);
            ci += 3;
            idx++;
        }

        int[][] palette = new int[len][];
        int pi = 0;

        // monoMode writes light gray, count 1 writes white, and count 0 writes white, black and
        // light gray.
        if (monoMode) {
            palette[pi] = new int[1];
            palette[pi++][0] = Color.LTGRAY;
        } else if (count == 1) {
            palette[pi] = new int[1];
            palette[pi++][0] = Color.WHITE;
        } else {
            palette[pi] = new int[1];
            palette[pi++][0] = Color.WHITE;
            if (count == 0) {
                palette[pi] = new int[1];
                palette[pi++][0] = Color.BLACK;
                palette[pi] = new int[1];
                palette[pi++][0] = Color.LTGRAY;
            }
        }

        for (int i = 0; i < 25; i++) {
            int c = colors[i];
            palette[pi] = new int[1];
            palette[pi++][0] = c;
        }
        return palette;
    }

    /**
     * Takes the first color of every entry without special index ranges, unlike flattenColors;
     * null or empty entries give 0.
     */
    public static int[] firstColors(int[][] palette) {
        int[] result = new int[palette.length];
        for (int i = 0, n = palette.length; i < n; i++) {
            if (palette[i] != null && palette[i].length > 0) {
                result[i] = palette[i][0];
            }
        }
        return result;
    }
}
