/*
 * Builds arrays of colour ints for a piece from a pattern number, a colour index and a saturation,
 * with every hue-based colour at value 1.0. Each helper writes hue, saturation and value triples
 * into a float array. It passes that array, the colour count and a byte buffer of three bytes per
 * colour to b.a, then reads each colour from the buffer with ColorUtils.readArgb at offsets 0, 3,
 * 6 and so on. getColors sends a mode pattern either to shadeColors, which gives single hues on a
 * 15-degree grid, or to one of four row methods that split the colour index into blocks of twelve
 * 30-degree offsets; colorsForIndex lays the same helpers out as one flat index. The int -1 serves
 * both as a separator stop and as the single-entry result for out-of-range input, and all methods
 * are static with no shared state.
 */
package jp.eltabex.android.filter;

import android.graphics.Color;

import jp.eltabex.android.a.b;
import jp.eltabex.android.settings.ColorUtils;
import jp.eltabex.android.settings.MathUtils;

public final class PieceColors {

    // --- Private helpers shared across getColors branches ---

    /** Single colour at hue -300 degrees with the given saturation and full value. */
    private static int lightColor(float saturation) {
        byte[] buf = new byte[3];
        // Like every other hue here, -300 goes through normalizeDegrees; the separator this gives
        // depends only on saturation, never on the caller's offset.
        b.a(buf, new float[]{MathUtils.normalizeDegrees(-300.0f), saturation, 1.0f}, 1);
        return ColorUtils.readArgb(buf, 0);
    }

    /** Triad pattern (interval 4, 3 stops): [h, h+4, h+8] */
    private static int[] triadColors(int offset, float saturation) {
        byte[] buf = new byte[9];
        float[] hsv = new float[9];
        // Hue is offset times 30 degrees subtracted from 0, so offsets 0 to 11 step around the
        // circle; offset 1 gives -30, -150 and -270 for the three stops, 120 degrees apart, before
        // normalizeDegrees.
        hsv[0]=MathUtils.normalizeDegrees(0.0F - (offset * 30));        hsv[1]=saturation; hsv[2]=1.0F;
        hsv[3]=MathUtils.normalizeDegrees(0.0F - ((offset + 4) * 30));  hsv[4]=saturation; hsv[5]=1.0F;
        hsv[6]=MathUtils.normalizeDegrees(0.0F - ((offset + 8) * 30));  hsv[7]=saturation; hsv[8]=1.0F;
        // Three triples go in, and readArgb takes one colour per triple at byte offsets 0, 3 and
        // 6.
        b.a(buf, hsv, 3);
        return new int[]{ColorUtils.readArgb(buf, 0), ColorUtils.readArgb(buf, 3), ColorUtils.readArgb(buf, 6)};
    }

    /** Span pattern (3 stops): [h+5, h, h+7] */
    private static int[] spanColors(int offset, float saturation) {
        byte[] buf = new byte[9];
        float[] hsv = new float[9];
        hsv[0]=MathUtils.normalizeDegrees(0.0F - (offset * 30));        hsv[1]=saturation; hsv[2]=1.0F;
        hsv[3]=MathUtils.normalizeDegrees(0.0F - ((offset + 5) * 30)); hsv[4]=saturation; hsv[5]=1.0F;
        hsv[6]=MathUtils.normalizeDegrees(0.0F - ((offset + 7) * 30)); hsv[7]=saturation; hsv[8]=1.0F;
        b.a(buf, hsv, 3);
        // The buffer is filled as h, h+5, h+7, but reading offset 3 first swaps the first two
        // stops, so the base hue ends up in the middle of the result.
        return new int[]{ColorUtils.readArgb(buf, 3), ColorUtils.readArgb(buf, 0), ColorUtils.readArgb(buf, 6)};
    }

    /** Pair + midColor separator: [h, mid, h] */
    private static int[] pairColorsAt(int offset, float saturation, int midColor) {
        byte[] buf = new byte[3];
        b.a(buf, new float[]{MathUtils.normalizeDegrees(0.0F - (offset * 30)), saturation, 1.0F}, 1);
        // Both outer stops read offset 0, so the ends are the same int and midColor appears only
        // in the centre.
        return new int[]{ColorUtils.readArgb(buf, 0), midColor, ColorUtils.readArgb(buf, 0)};
    }

    /** Alternating pair with separator: [h, bridge, h+6] */
    private static int[] pairColorsAlt(int offset, float saturation, int bridge) {
        byte[] buf = new byte[6];
        b.a(buf, new float[]{
                MathUtils.normalizeDegrees(0.0F - (offset * 30)), saturation, 1.0F,
                MathUtils.normalizeDegrees(0.0F - ((offset + 6) * 30)), saturation, 1.0F
        }, 2);
        // The two hues are six 30-degree steps, 180 degrees, apart; offset 2 yields -60 and -240
        // before normalizeDegrees.
        return new int[]{ColorUtils.readArgb(buf, 0), bridge, ColorUtils.readArgb(buf, 3)};
    }

    /** Separator followed by one hue: [separator, h] */
    private static int[] pairColors(int offset, float saturation, int separator) {
        byte[] buf = new byte[3];
        b.a(buf, new float[]{MathUtils.normalizeDegrees(0.0F - (offset * 30)), saturation, 1.0F}, 1);
        // Unlike pairColorsAt, the separator comes first and the array has only two entries; the
        // callers pass either -1, the same int as Color.WHITE (0xFFFFFFFF), or lightColor.
        return new int[]{separator, ColorUtils.readArgb(buf, 0)};
    }

    /** Quad pattern (interval 3): [h, h+3, h+6, h+9] */
    private static int[] quadColors(int offset, float saturation) {
        // Four stops 90 degrees apart; the buffer holds 12 bytes for four colours, and b.a is told
        // the count 4.
        byte[] buf = new byte[12];
        float[] hsv = new float[12];
        hsv[0]  = MathUtils.normalizeDegrees(0.0F - (offset * 30));      hsv[1]  = saturation; hsv[2]  = 1.0F;
        hsv[3]  = MathUtils.normalizeDegrees(0.0F - ((offset + 3) * 30)); hsv[4]  = saturation; hsv[5]  = 1.0F;
        hsv[6]  = MathUtils.normalizeDegrees(0.0F - ((offset + 6) * 30)); hsv[7]  = saturation; hsv[8]  = 1.0F;
        hsv[9]  = MathUtils.normalizeDegrees(0.0F - ((offset + 9) * 30)); hsv[10] = saturation; hsv[11] = 1.0F;
        b.a(buf, hsv, 4);
        return new int[]{ColorUtils.readArgb(buf, 0), ColorUtils.readArgb(buf, 3),
                ColorUtils.readArgb(buf, 6), ColorUtils.readArgb(buf, 9)};
    }

    /** Quint pattern (step derived from 2.4): [h, h+step, h+2*step, h+3*step, h+4*step] */
    private static int[] quintColors(int offset, float saturation) {
        byte[] buf = new byte[15];
        float[] hsv = new float[15];
        // step is whatever MathUtils.roundToInt returns for 2.4F; stop i uses offset + i*step,
        // each unit worth 30 degrees.
        int step = MathUtils.roundToInt(2.4F);
        hsv[0]  = MathUtils.normalizeDegrees(0.0F - (offset * 30));        hsv[1]  = saturation; hsv[2]  = 1.0F;
        hsv[3]  = MathUtils.normalizeDegrees(0.0F - ((offset + step) * 30));     hsv[4]  = saturation; hsv[5]  = 1.0F;
        hsv[6]  = MathUtils.normalizeDegrees(0.0F - ((offset + 2 * step) * 30)); hsv[7]  = saturation; hsv[8]  = 1.0F;
        hsv[9]  = MathUtils.normalizeDegrees(0.0F - ((offset + 3 * step) * 30)); hsv[10] = saturation; hsv[11] = 1.0F;
        hsv[12] = MathUtils.normalizeDegrees(0.0F - ((offset + 4 * step) * 30)); hsv[13] = saturation; hsv[14] = 1.0F;
        b.a(buf, hsv, 5);
        return new int[]{ColorUtils.readArgb(buf, 0), ColorUtils.readArgb(buf, 3),
                ColorUtils.readArgb(buf, 6), ColorUtils.readArgb(buf, 9), ColorUtils.readArgb(buf, 12)};
    }

    /** Sext pattern (interval 2): [h, h+2, h+4, h+6, h+8, h+10] */
    private static int[] sextColors(int offset, float saturation) {
        // Six stops 60 degrees apart; the 18-byte buffer and the count 6 passed to b.a must stay
        // in step with the six readArgb offsets.
        byte[] buf = new byte[18];
        float[] hsv = new float[18];
        hsv[0]  = MathUtils.normalizeDegrees(0.0F - (offset * 30));       hsv[1]  = saturation; hsv[2]  = 1.0F;
        hsv[3]  = MathUtils.normalizeDegrees(0.0F - ((offset + 2) * 30));  hsv[4]  = saturation; hsv[5]  = 1.0F;
        hsv[6]  = MathUtils.normalizeDegrees(0.0F - ((offset + 4) * 30));  hsv[7]  = saturation; hsv[8]  = 1.0F;
        hsv[9]  = MathUtils.normalizeDegrees(0.0F - ((offset + 6) * 30));  hsv[10] = saturation; hsv[11] = 1.0F;
        hsv[12] = MathUtils.normalizeDegrees(0.0F - ((offset + 8) * 30));  hsv[13] = saturation; hsv[14] = 1.0F;
        hsv[15] = MathUtils.normalizeDegrees(0.0F - ((offset + 10) * 30)); hsv[16] = saturation; hsv[17] = 1.0F;
        b.a(buf, hsv, 6);
        return new int[]{ColorUtils.readArgb(buf, 0), ColorUtils.readArgb(buf, 3),
                ColorUtils.readArgb(buf, 6), ColorUtils.readArgb(buf, 9),
                ColorUtils.readArgb(buf, 12), ColorUtils.readArgb(buf, 15)};
    }

    // --- Row sub-methods (called from getColors) ---

    private static int[] firstRowColors(int color, float saturation) {
        // Colours 0 to 11 give [-1, h]; 12 to 23 subtract 12 and put lightColor in front, so color
        // 15 gives offset 3 and hue -90.
        if (color < 12) {
            return pairColors(color, saturation, -1);
        }
        if (color < 24) {
            return pairColors(color - 12, saturation, lightColor(saturation));
        }
        if (color < 36) {
            // Two opposite hues without a separator: [h, h+6]
            int offset = color - 12;
            byte[] buf = new byte[6];
            b.a(buf, new float[]{
                    MathUtils.normalizeDegrees(0.0F - (offset * 30)), saturation, 1.0F,
                    MathUtils.normalizeDegrees(0.0F - ((offset + 6) * 30)), saturation, 1.0F
            }, 2);
            return new int[]{ColorUtils.readArgb(buf, 0), ColorUtils.readArgb(buf, 3)};
        }
        // Any colour of 36 or more ends here with the single entry -1; negative values take the
        // first branch instead.
        return new int[]{-1};
    }

    private static int[] secondRowColors(int color, float saturation) {
        // Four blocks of 12: [h, -1, h], then [h, -1, h+6], then the same two shapes with
        // lightColor in the middle; color 40 gives offset 4 and hues -120 and -300 around
        // lightColor.
        if (color < 12) {
            return pairColorsAt(color, saturation, -1);
        }
        if (color < 24) {
            return pairColorsAlt(color - 12, saturation, -1);
        }
        if (color < 36) {
            return pairColorsAt(color - 24, saturation, lightColor(saturation));
        }
        if (color < 48) {
            return pairColorsAlt(color - 36, saturation, lightColor(saturation));
        }
        return new int[]{-1};
    }

    private static int[] thirdRowColors(int color, float saturation) {
        // Colours 0 to 11 pick the triad, and 12 to 23 pick the span pattern on offset color - 12;
        // anything from 24 up returns [-1].
        if (color < 12) {
            return triadColors(color, saturation);
        }
        if (color < 24) {
            return spanColors(color - 12, saturation);
        }
        return new int[]{-1};
    }

    private static int[] fourthRowColors(int color, float saturation) {
        // The array length depends on the block: four colours for 0 to 11, five for 12 to 23 and
        // six for 24 to 35, so callers cannot assume a fixed size.
        if (color < 12) {
            return quadColors(color, saturation);
        }
        if (color < 24) {
            return quintColors(color - 12, saturation);
        }
        if (color < 36) {
            return sextColors(color - 24, saturation);
        }
        return new int[]{-1};
    }

    // --- Main dispatchers ---

    private static int[] colorsForIndex(int source, int color, float saturation) {
        // Only source 0 is handled; every other source, unlike in getColors, yields [-1] whatever
        // the colour index.
        if (source != 0) {
            return new int[]{-1};
        }
        // Indices 1 to 24 are single hues 15 degrees apart, so color 5 gives -(4*15) = -60; index
        // 25 is the fixed hue 51, and index 0 yields [-1].
        if (color < 26) {
            if (color == 0) {
                return new int[]{-1};
            }
            byte[] buf = new byte[3];
            float[] hsv = new float[3];
            if (color == 25) {
                hsv[0] = 51.0f; hsv[1] = saturation; hsv[2] = 1.0f;
            } else {
                hsv[0] = MathUtils.normalizeDegrees(0.0F - ((color - 1) * 15)); hsv[1] = saturation; hsv[2] = 1.0f;
            }
            b.a(buf, hsv, 1);
            return new int[]{ColorUtils.readArgb(buf, 0)};
        }
        // From 26 on, each block of 12 maps to one helper with offset color minus the block start:
        // pairColors, pairColorsAt, pairColorsAlt, triad, span, quad, quint, then sext, so color
        // 65 is triadColors at offset 3. The separators here are only -1, never lightColor.
        if (color < 38) {
            return pairColors(color - 26, saturation, -1);
        }
        if (color < 50) {
            return pairColorsAt(color - 38, saturation, -1);
        }
        if (color < 62) {
            return pairColorsAlt(color - 50, saturation, -1);
        }
        if (color < 74) {
            return triadColors(color - 62, saturation);
        }
        if (color < 86) {
            return spanColors(color - 74, saturation);
        }
        if (color < 98) {
            return quadColors(color - 86, saturation);
        }
        if (color < 110) {
            return quintColors(color - 98, saturation);
        }
        if (color < 122) {
            return sextColors(color - 110, saturation);
        }
        // Index 122 and above yields [-1], and so does a negative index, which lands in the
        // single-hue branch.
        return new int[]{-1};
    }

    public static int[] getColors(int modePattern, int color, float saturation, int modeSel) {
        // Only values 0 to 14 are routed, and each group of three that shares a remainder mod 5
        // goes to the same method; anything else, including negatives, yields [-1]. modeSel
        // matters only to the shade branch.
        switch (modePattern) {
            case 0:
            case 5:
            case 10:
                // Whether shadeColors uses its swapped layout is decided by
                // EffectTables.isGroupTwo for the exact modePattern, not by the group alone.
                return shadeColors(color, saturation, modeSel, EffectTables.isGroupTwo(modePattern));
            case 1:
            case 6:
            case 11:
                return firstRowColors(color, saturation);
            case 2:
            case 7:
            case 12:
                return secondRowColors(color, saturation);
            case 3:
            case 8:
            case 13:
                return thirdRowColors(color, saturation);
            case 4:
            case 9:
            case 14:
                return fourthRowColors(color, saturation);
            default:
                return new int[]{-1};
        }
    }

    private static int[] shadeColors(int color, float saturation, int modeSel, boolean swapped) {
        if (swapped) {
            if (color == 0) {
                // The grey's three bytes are (1 - saturation) * 255, truncated and clamped to
                // 0..255; saturation 0.25 gives 191.25, stored as 191.
                int v = (int) ((1.0f - saturation) * 255.0f);
                if (v <= 0) v = 0;
                else if (v > 255) v = 255;
                byte[] buf = new byte[3];
                buf[0] = (byte) v;
                buf[1] = (byte) v;
                buf[2] = (byte) v;
                return new int[]{ColorUtils.readArgb(buf, 0)};
            }
            // With modeSel nonzero, any colour of 26 or more collapses to idx 24, the fixed hue
            // 51. With modeSel 0, idx is color - 1 with no cap, so color 26 gives idx 25 and hue
            // -375 before normalizeDegrees.
            int idx = (modeSel != 0 && color >= 26) ? 24 : (color - 1);
            byte[] buf = new byte[3];
            float[] hsv = new float[3];
            if (idx == 24) {
                hsv[0] = 51.0f; hsv[1] = saturation; hsv[2] = 1.0f;
            } else {
                hsv[0] = MathUtils.normalizeDegrees(0.0F - (idx * 15)); hsv[1] = saturation; hsv[2] = 1.0f;
            }
            b.a(buf, hsv, 1);
            return new int[]{ColorUtils.readArgb(buf, 0)};
        }
        // The non-swapped layout with modeSel 0 reserves three leading codes: 0 is -1, 1 is
        // Color.BLACK and 2 is the same grey as the swapped branch, so the hues start at 3.
        if (modeSel == 0) {
            switch (color) {
                case 0: return new int[]{-1};
                case 1: return new int[]{Color.BLACK};
                case 2: {
                    int v = (int) ((1.0f - saturation) * 255.0f);
                    if (v <= 0) v = 0;
                    else if (v > 255) v = 255;
                    byte[] buf = new byte[3];
                    buf[0] = (byte) v;
                    buf[1] = (byte) v;
                    buf[2] = (byte) v;
                    return new int[]{ColorUtils.readArgb(buf, 0)};
                }
                default: {
                    // The shift by three gives color 3 hue 0 and color 27 (idx 24) the fixed hue
                    // 51; colours above 27 continue the 15-degree series with no cap.
                    int idx = color - 3;
                    byte[] buf = new byte[3];
                    float[] hsv = new float[3];
                    if (idx == 24) {
                        hsv[0] = 51.0f; hsv[1] = saturation; hsv[2] = 1.0f;
                    } else {
                        hsv[0] = MathUtils.normalizeDegrees(0.0F - (idx * 15)); hsv[1] = saturation; hsv[2] = 1.0f;
                    }
                    b.a(buf, hsv, 1);
                    return new int[]{ColorUtils.readArgb(buf, 0)};
                }
            }
        }
        // With modeSel nonzero, 0 yields -1, 1 to 24 are 15-degree hues, and both 25 and every
        // colour from 26 up map to idx 24, hue 51.
        if (color == 0) return new int[]{-1};
        int idx = (color >= 26) ? 24 : (color - 1);
        byte[] buf = new byte[3];
        float[] hsv = new float[3];
        if (idx == 24) {
            hsv[0] = 51.0f; hsv[1] = saturation; hsv[2] = 1.0f;
        } else {
            hsv[0] = MathUtils.normalizeDegrees(0.0F - (idx * 15)); hsv[1] = saturation; hsv[2] = 1.0f;
        }
        b.a(buf, hsv, 1);
        return new int[]{ColorUtils.readArgb(buf, 0)};
    }

    public static int[] resolveColors(Brush piece) {
        // The brush's source becomes modePattern, target the colour, getLevel() the saturation and
        // mode the modeSel, so a nonzero source selects a row method here.
        return getColors(piece.source, piece.target, piece.getLevel(), piece.mode);
    }

    public static int[] resolveColorsFor(Brush piece, Gradient style) {
        float sat = piece.getLevel();
        // The level is kept only when bit 0x2000 is clear and bit 0x20000 is set; it is then
        // multiplied by 0.2 if bit 0x40000 is also clear and method is 0 or 2, so a level of 0.5
        // becomes 0.1.
        if ((style.colors & 0x2000) == 0 && (style.colors & 0x20000) != 0) {
            if ((style.colors & 0x40000) == 0) {
                int kind = style.method;
                if (kind == 0 || kind == 2) {
                    sat *= 0.2F;
                }
            }
        } else {
            // If bit 0x2000 is set or bit 0x20000 is clear, the level is ignored and a flat 0.2 is
            // used.
            sat = 0.2F;
        }
        // The flat-index dispatcher returns [-1] unless piece.source is 0, and piece.mode plays no
        // part on this path.
        return colorsForIndex(piece.source, piece.target, sat);
    }

}
