/*
 * Converts between tool-panel slider positions and the effect, brush, stripe and color-adjustment
 * values they edit, in both directions. The format and apply methods take a slider value, write it
 * into a PieceSet, Brush, Segment, Vec3 or ColorAdjustment, and return the percent label to show.
 * The build methods read the same fields back into PanelData cells, whose value and max drive the
 * sliders, so the write formulas have matching read formulas here. The update methods place a
 * PieceState2 selection frame around the selected shape or brush, and the copy methods move
 * geometry between two parameter sets. The static currentScale is shared by the blur conversions,
 * so setScale must hold the same value while a value is written and later read back.
 */
package jp.eltabex.android.filter;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.eltabex.android.draw.shape.Circle;
import jp.eltabex.android.draw.shape.Group;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.draw.shape.Oval;
import jp.eltabex.android.layout.CellData;
import jp.eltabex.android.layout.PieceState2;
import jp.eltabex.android.layout.PanelData;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.wataamecamera.R;

/**
 * ツールUIとのパラメータ変換ヘルパー。
 * スライダー↔パラメータ、テキスト表示、コピー、選択枠更新系ユーティリティを集約。
 */
public final class ToolParams {

    /**
     * Multiplier for the blur value stored in Segment.state.m20 for non-stripe brush types:
     * applyParamAndFormat multiplies by it and buildStripeItems divides by it. It is one static
     * value for every caller, starting at 1.
     */
    private static float currentScale = 1.0f;

    // ================================================================
    //  A. スライダー範囲
    // ================================================================

    public static int getSliderRange(int toolId) {
        // Returns the slider position that formatSliderValue labels as 0% for blend modes 0 to 4.
        // For example, 50 gives (50 - 50) * 2 = 0 for brightness; 100 gives 100 - 100 = 0 for hue,
        // contrast and shadows; and 25 gives (25 - 25) / 25 = 0 for temperature. Modes 5 and 6
        // return the rounded 0.0f, and unknown modes return 0.
        switch (EffectTables.getBlendMode(toolId)) {
            case 0: return 50;
            case 1: return MathUtils.roundToInt(100.0f + 0.0f);
            case 2: return MathUtils.roundToInt(100.0f);
            case 3: return MathUtils.roundToInt(0.0f) + 100;
            case 4: return MathUtils.roundToInt(0.0f) + 25;
            case 5: return MathUtils.roundToInt(0.0f);
            case 6: return MathUtils.roundToInt(0.0f);
            default: return 0;
        }
    }

    // ================================================================
    //  B. スライダー初期値
    // ================================================================

    public static int getPercentOffset(int brushType, int toolId, Brush brush, int mode) {
        // Gives a tool's starting slider value, and a negative toolId gives 0. For brushType other
        // than 1, mode picks the value: mode 0 is a fixed default (50 for tool 2, 30 for tool 9
        // after rounding 30.000002f, 80 otherwise), mode 1 is the alpha EffectTables returns for
        // brush.mode as a percent, and mode 2 is 50. Brush is read only in mode 1. Any other mode,
        // and every mode for brushType 1, falls to the per-tool table below, which switches on the
        // raw toolId.
        if (toolId < 0) return 0;
        if (brushType != 1) {
            switch (mode) {
                case 0: return (toolId == 2) ? MathUtils.roundToInt(50.0f) : MathUtils.roundToInt(toolId == 9 ? 30.000002f : 80.0f);
                case 1: return MathUtils.roundToInt(EffectTables.getAlphaForState(brush.mode) * 100.0f);
                case 2: return 50;
            }
        }
        switch (toolId) {
            // Tools 3, 4, 7, 8 and 9 only have a mode 0 default; any other mode gives 0.
            case 3: return mode != 0 ? 0 : MathUtils.roundToInt(50.0f);
            case 4: return mode != 0 ? 0 : MathUtils.roundToInt(50.0f);
            case 5: case 6:
                switch (mode) {
                    case 0: return MathUtils.roundToInt(70.0f);
                    case 1: return MathUtils.roundToInt(10.0f);
                    default: return 0;
                }
            case 7: return mode != 0 ? 0 : MathUtils.roundToInt(0.0f) + 100;
            case 8: return mode != 0 ? 0 : MathUtils.roundToInt(0.0f) + 100;
            case 9: return mode != 0 ? 0 : MathUtils.roundToInt(90.0f);
            default: return 0;
        }
    }

    // src のパラメータを dest へコピーし、対応するスライダー値を返す
    public static int copySegmentParam(int brushType, Segment dest, Segment src, int toolId) {
        // Copies exactly one field from src to dest, chosen by toolId, and returns dest's new
        // value in slider units so the caller can move the slider to match. Tool 0 copies alpha,
        // and tools 1 to 4 copy a state field only for stripe brush types 14, 15 and 16. Unknown
        // tools, and tools 2 to 4 on other brush types, copy nothing and return 0.
        switch (toolId) {
            case 0:
                dest.alpha = src.alpha;
                return MathUtils.roundToInt(dest.alpha * 100.0f);
            case 1:
                switch (brushType) {
                    case 14: case 15: case 16:
                        dest.state.m00 = src.state.m00;
                        return MathUtils.roundToInt(dest.state.m00 * 100.0f);
                    // Non-stripe brush types copy nothing here; the returned position is 20 minus
                    // the calcCeilPercent offset for currentScale.
                    default: {
                        int offset = calcCeilPercent(currentScale);
                        return MathUtils.roundToInt(20.0f) - offset;
                    }
                }
            case 2:
                switch (brushType) {
                    case 14: case 15: case 16:
                        // Example: m21 0.4995 gives 1 - 0.5 = 0.5, which is returned as 500 of
                        // 1000.
                        dest.state.m21 = src.state.m21;
                        // The same reversed reading as the 1000-step width slider.
                        return MathUtils.roundToInt((1.0f - (dest.state.m21 / 0.999f)) * 1000.0f);
                    default:
                        return 0;
                }
            case 3:
                switch (brushType) {
                    case 14: case 15: case 16:
                        dest.state.m20 = src.state.m20;
                        return MathUtils.roundToInt(dest.state.m20 * 100.0f);
                    default:
                        return 0;
                }
            case 4:
                switch (brushType) {
                    case 14: case 15: case 16:
                        dest.state.m22 = src.state.m22;
                        return MathUtils.roundToInt(dest.state.m22 * 100.0f);
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    // ================================================================
    //  C. スライダー値 → パラメータ適用
    // ================================================================

    public static String formatAmountText(int brushType, Brush brush, int toolId,
                                           PieceSet pieceSet, int mode, int sliderValue,
                                           float hardnessBase, Vec3 params) {
        // Writes a slider value into the parameter it controls and returns the label; a negative
        // effect id changes nothing and returns an empty string. For brushType other than 1, mode
        // 0 sets the tool's alpha, mode 1 the brush level and mode 2 params.second, each as value
        // / 100; these are the values buildToolItems shows in cells 0, 1 and 2. Other modes, and
        // brushType 1, go by effect id below, and a mode an effect has no slider for writes
        // nothing and returns "".
        int effectId = EffectTables.getIdMap(toolId);
        if (effectId < 0) return "";
        if (brushType != 1) {
            switch (mode) {
                case 0:
                    pieceSet.setAlpha(toolId, sliderValue * 0.01f);
                    return sliderValue + "%";
                case 1:
                    brush.setLevel(sliderValue * 0.01f);
                    return sliderValue + "%";
                case 2:
                    params.second = sliderValue * 0.01f;
                    return sliderValue + "%";
            }
        }
        switch (effectId) {
            case 3:
                if (mode != 0) return "";
                // Hardness is stored inverted and scaled. For example, slider 75 with hardnessBase
                // 40 stores (100 - 75) * 40 * 0.01 = 10, and buildToolItems reads it back as 100 -
                // 10 / 40 * 100 = 75. Effects 4, 5, 6 and 9 use the same formula.
                pieceSet.oval.x = (100 - sliderValue) * hardnessBase * 0.01f;
                return sliderValue + "%";
            case 4:
                if (mode != 0) return "";
                pieceSet.circle.x = (100 - sliderValue) * hardnessBase * 0.01f;
                return sliderValue + "%";
            case 5:
                switch (mode) {
                    case 0:
                        pieceSet.frame.value = (100 - sliderValue) * hardnessBase * 0.01f;
                        return sliderValue + "%";
                    case 1:
                        // Corner arc is stored at half the slider fraction, so slider 60 stores
                        // 0.3, which buildToolItems doubles back to 60.
                        pieceSet.frame.param = sliderValue * 0.01f * 0.5f;
                        return sliderValue + "%";
                    default: return "";
                }
            case 6:
                switch (mode) {
                    case 0:
                        pieceSet.clip.value = (100 - sliderValue) * hardnessBase * 0.01f;
                        return sliderValue + "%";
                    case 1:
                        pieceSet.clip.param = sliderValue * 0.01f * 0.5f;
                        return sliderValue + "%";
                    default: return "";
                }
            case 7:
                if (mode != 0) return "";
                // Slider 0..200 maps to -1..+1, with 100 as 0. The label shows half the slider
                // with the fraction cut off, so 150 stores 0.5 and shows 75%.
                pieceSet.path.value = (-1.0f) + (sliderValue * 0.01f);
                return ((int)(sliderValue * 0.5f)) + "%";
            case 8:
                if (mode != 0) return "";
                pieceSet.group.value = (-1.0f) + (sliderValue * 0.01f);
                return ((int)(sliderValue * 0.5f)) + "%";
            case 9:
                if (mode != 0) return "";
                // Effect 9 writes into the Group that getCell returns for this toolId, not into a
                // fixed member of pieceSet.
                pieceSet.getCell(toolId).value = (100 - sliderValue) * hardnessBase * 0.01f;
                return sliderValue + "%";
            default:
                return "";
        }
    }

    // ================================================================
    //  D. スライダー値 → パラメータ適用・テキスト表示
    // ================================================================

    public static String formatSliderValue(ColorAdjustment adj, int toolId, int value) {
        // Stores a ColorAdjustment field from a slider value and returns the signed percent label.
        // An unknown blend mode changes nothing and returns null rather than an empty string.
        // Brightness example: 75 stores 0.75 and shows (75 - 50) * 2 = 50%.
        switch (EffectTables.getBlendMode(toolId)) {
            case 0: adj.brightness = value / 100.0f; return ((value - 50) * 2) + "%";
            // Hue uses a 0..200 slider stored as 0..1, so 100 stores 0.5 and shows "0%".
            case 1: adj.hue = value / 200.0f; return (value - 100) + "%";
            case 2: adj.contrast = value / 100.0f; return (value - 100) + "%";
            // Shadows are stored signed: value 0..200 maps to -1..+1, and 100 is neutral.
            case 3: adj.shadows = (value - 100) / 100.0f; return (value - 100) + "%";
            // Temperature is centered on 25: value 50 stores 0.25 and shows 100%, and value 0
            // stores -0.25 and shows -100%.
            case 4: adj.temperature = (value - 25) / 100.0f; return ((int)(((value - 25) / 25.0f) * 100.0f)) + "%";
            case 5: adj.sharpness = value / 100.0f; return value + "%";
            // Vignette is stored at 1/5000 of the slider, so 100 stores 0.02; buildSliderItems
            // multiplies by 5000 to read it.
            case 6: adj.vignette = value / 5000.0f; return value + "%";
            default: return null;
        }
    }

    /**
     * Writes a slider value into a Segment or Brush by toolId and returns its label, or null when
     * the tool has no slider for this case. Tool 1 edits the brush level unless isShape is set.
     * When isShape is set, stripe types 14 to 16 set state.m00, and other types set the blur m20
     * scaled by currentScale.
     */
    public static String applyParamAndFormat(Brush brush, Segment segment, int brushType, int toolId, int sliderValue, boolean isShape) {
        switch (toolId) {
            case 0:
                segment.alpha = sliderValue * 0.01f;
                return sliderValue + "%";
            case 1:
                if (!isShape) {
                    brush.setLevel(sliderValue * 0.01f);
                    return sliderValue + "%";
                }
                switch (brushType) {
                    case 14: case 15: case 16:
                        segment.state.m00 = sliderValue * 0.01f;
                        return sliderValue + "%";
                    default:
                        int offset = calcCeilPercent(currentScale);
                        // Blur is stored scaled by currentScale. For example, scale 2, offset 0
                        // and slider 50 store (0 + 50) * 2 * 0.01 = 1.0, and buildStripeItems
                        // reads back 1.0 / 2 * 100 - 0 = 50.
                        segment.state.m20 = (offset + sliderValue) * currentScale * 0.01f;
                        return (offset + sliderValue) + "%";
                }
            case 2:
                if (isShape) {
                    switch (brushType) {
                        case 14: case 15: case 16:
                            // Width is stored reversed: slider 0 gives m21 0.999, slider 1000
                            // gives 0.
                            segment.state.m21 = (1.0f - (sliderValue * 0.001f)) * 0.999f;
                            // The label is the 0..1000 slider in tenths, so 500 shows 50%. A
                            // rounded result of 0 or below, as from slider 0, shows 1% instead.
                            int w = MathUtils.roundToInt(sliderValue * 0.1f);
                            if (w <= 0) w = 1;
                            return w + "%";
                    }
                }
                return null;
            case 3:
                if (isShape) {
                    switch (brushType) {
                        case 14: case 15: case 16:
                            // Tool 3 writes the same m20 field that buildStripeItems shows as
                            // stripe blur for types 14 to 16.
                            segment.state.m20 = sliderValue * 0.01f;
                            return sliderValue + "%";
                    }
                }
                return null;
            default:
                return null;
        }
    }

    // ================================================================
    //  E. ツールアイテム構築
    // ================================================================

    public static PanelData buildToolItems(
            Context context,
            int brushType,
            Brush brush,
            int toolId,
            PieceSet pieceSet,
            float hardnessBase,
            int mode,
            Vec3 params) {

        // Builds up to four slider cells for the effect behind toolId. count tells how many the
        // panel uses, and entries past count keep a default CellData and null labels and values.
        // The cells read back what formatAmountText writes, given the same hardnessBase and mode.
        CellData[] cellDatas = new CellData[4];
        String[] labels = new String[4];
        String[] values = new String[4];

        for (int i = 0; i < 4; i++) {
            cellDatas[i] = new CellData();
        }

        // Effects 3, 4, 7, 8 and 9 rely on this starting value of 1, since their cases do not set
        // count.
        int count = 1;
        int effectId = EffectTables.getIdMap(toolId);
        if (effectId < 0) {
            count = 0;
        } else if (brushType != 1) {
            cellDatas[0].max = 100;
            cellDatas[0].value = MathUtils.roundToInt(pieceSet.getAlpha(toolId) * 100.0f);
            labels[0] = context.getString(R.string.tool_amount);
            values[0] = cellDatas[0].value + "%";

            cellDatas[1].max = 100;
            cellDatas[1].value = MathUtils.roundToInt(brush.getLevel() * 100.0f);
            labels[1] = context.getString(R.string.tool_color_amount);
            values[1] = cellDatas[1].value + "%";

            switch (mode) {
                case 0:
                    count = 2;
                    break;
                case 1:
                case 2:
                    cellDatas[2].max = 100;
                    cellDatas[2].value = MathUtils.roundToInt(params.second * 100.0f);
                    labels[2] = context.getString(R.string.tool_color_density);
                    values[2] = cellDatas[2].value + "%";
                    count = 3;
                    break;
                default:
                    count = 2;
                    break;
            }
        } else {
            switch (effectId) {
                case 2:
                    count = 0;
                    break;
                case 3: {
                    cellDatas[0].max = 100;
                    // This is the inverse of the hardness write: oval.x 10 with hardnessBase 40
                    // gives 100 - 25 = 75.
                    cellDatas[0].value = 100 - MathUtils.roundToInt((pieceSet.oval.x / hardnessBase) * 100.0f);
                    labels[0] = context.getString(R.string.tool_hard);
                    values[0] = cellDatas[0].value + "%";
                    break;
                }
                case 4: {
                    cellDatas[0].max = 100;
                    cellDatas[0].value = 100 - MathUtils.roundToInt((pieceSet.circle.x / hardnessBase) * 100.0f);
                    labels[0] = context.getString(R.string.tool_hard);
                    values[0] = cellDatas[0].value + "%";
                    break;
                }
                case 5: {
                    cellDatas[0].max = 100;
                    cellDatas[0].value = 100 - MathUtils.roundToInt((pieceSet.frame.value / hardnessBase) * 100.0f);
                    labels[0] = context.getString(R.string.tool_hard);
                    values[0] = cellDatas[0].value + "%";
                    cellDatas[1].max = 100;
                    // The corner arc is stored at half scale, so it is doubled back here: param
                    // 0.3 shows 60.
                    cellDatas[1].value = MathUtils.roundToInt(pieceSet.frame.param * 100.0f * 2.0f);
                    labels[1] = context.getString(R.string.tool_corner_arc);
                    values[1] = cellDatas[1].value + "%";
                    count = 2;
                    break;
                }
                case 6: {
                    cellDatas[0].max = 100;
                    cellDatas[0].value = 100 - MathUtils.roundToInt((pieceSet.clip.value / hardnessBase) * 100.0f);
                    labels[0] = context.getString(R.string.tool_hard);
                    values[0] = cellDatas[0].value + "%";
                    cellDatas[1].max = 100;
                    cellDatas[1].value = MathUtils.roundToInt(pieceSet.clip.param * 100.0f * 2.0f);
                    labels[1] = context.getString(R.string.tool_corner_arc);
                    values[1] = cellDatas[1].value + "%";
                    count = 2;
                    break;
                }
                case 7: {
                    // max 200 matches the -1..+1 stored range. For example, value 0.5 gives 50 +
                    // 100 = 150, and the label shows half of that, 75%.
                    cellDatas[0].max = 200;
                    cellDatas[0].value = MathUtils.roundToInt(pieceSet.path.value * 100.0f) + 100;
                    labels[0] = context.getString(R.string.tool_hard);
                    values[0] = MathUtils.roundToInt(cellDatas[0].value * 0.5f) + "%";
                    break;
                }
                case 8: {
                    cellDatas[0].max = 200;
                    cellDatas[0].value = MathUtils.roundToInt(pieceSet.group.value * 100.0f) + 100;
                    labels[0] = context.getString(R.string.tool_hard);
                    values[0] = MathUtils.roundToInt(cellDatas[0].value * 0.5f) + "%";
                    break;
                }
                case 9: {
                    // Effect 9 reads the per-tool Group from getCell, the same one
                    // formatAmountText writes.
                    Group group = pieceSet.getCell(toolId);
                    cellDatas[0].max = 100;
                    cellDatas[0].value = 100 - MathUtils.roundToInt((group.value / hardnessBase) * 100.0f);
                    labels[0] = context.getString(R.string.tool_hard);
                    values[0] = cellDatas[0].value + "%";
                    break;
                }
                default:
                    // Unmapped effect ids blank the first two cells and show no sliders.
                    cellDatas[0].max = 0;
                    cellDatas[0].value = 0;
                    cellDatas[1].max = 0;
                    cellDatas[1].value = 0;
                    labels[0] = "";
                    labels[1] = "";
                    values[0] = "";
                    values[1] = "";
                    count = 0;
                    break;
            }
        }

        PanelData result = new PanelData();
        result.count = count;
        result.items = cellDatas;
        result.titles = labels;
        result.subtitles = values;
        return result;
    }

    // ================================================================
    //  G. ✨ スライダーアイテム構築（ストライプ／ぼかし）
    // ================================================================

    public static PanelData buildStripeItems(Context context, int brushType, Brush brush, Segment segment, boolean hasTone) {
        // Builds the stripe or blur sliders for a Segment, and cell 0 is always the amount from
        // segment.alpha. Without tone, a second color-amount cell from the brush level follows
        // unless brushType is 0. With tone, brushType picks the rest: 7 to 9 and 17 to 20 keep
        // only the amount, 14 to 16 add stripe color, width and blur, and any other type adds a
        // blur-strength cell measured against currentScale.
        CellData[] cellDatas = new CellData[4];
        String[] labels = new String[4];
        String[] values = new String[4];

        for (int i = 0; i < 4; i++) {
            cellDatas[i] = new CellData();
        }

        int count = 2;
        cellDatas[0].max = 100;
        cellDatas[0].value = MathUtils.roundToInt(segment.alpha * 100.0f);
        labels[0] = context.getString(R.string.tool_amount);
        values[0] = cellDatas[0].value + "%";

        if (!hasTone) {
            if (brushType != 0) {
                cellDatas[1].max = 100;
                cellDatas[1].value = MathUtils.roundToInt(brush.getLevel() * 100.0f);
                labels[1] = context.getString(R.string.tool_color_amount);
                values[1] = cellDatas[1].value + "%";
            } else {
                count = 1;
            }
        } else {
            switch (brushType) {
                case 7: case 8: case 9:
                    count = 1;
                    break;
                case 14: case 15: case 16:
                    cellDatas[1].max = 100;
                    cellDatas[1].value = MathUtils.roundToInt(segment.state.m00 * 100.0f);
                    labels[1] = context.getString(R.string.tool_stripe_color);
                    values[1] = cellDatas[1].value + "%";

                    // Width uses a 1000-step slider, the inverse of the write in
                    // applyParamAndFormat, and its label shows tenths: m21 0.4995 gives 500, shown
                    // as 50%.
                    cellDatas[2].max = 1000;
                    cellDatas[2].value = MathUtils.roundToInt((1.0f - (segment.state.m21 / 0.999f)) * 1000.0f);
                    labels[2] = context.getString(R.string.tool_stripe_width);
                    values[2] = MathUtils.roundToInt(cellDatas[2].value * 0.1f) + "%";

                    cellDatas[3].max = 100;
                    cellDatas[3].value = MathUtils.roundToInt(segment.state.m20 * 100.0f);
                    labels[3] = context.getString(R.string.tool_stripe_blur);
                    values[3] = cellDatas[3].value + "%";

                    count = 4;
                    break;
                case 17: case 18: case 19: case 20:
                    count = 1;
                    break;
                default: {
                    // The slider covers 100 minus the offset and holds the value without it, while
                    // the label adds the offset back. A zero currentScale gives 0 instead of
                    // dividing by zero.
                    int offset = calcCeilPercent(currentScale);
                    cellDatas[1].max = (100 - offset);
                    cellDatas[1].value = (currentScale == 0.0f ? 0 : MathUtils.roundToInt((segment.state.m20 / currentScale) * 100.0f) - offset);
                    labels[1] = context.getString(R.string.tool_blur_strength);
                    values[1] = (cellDatas[1].value + offset) + "%";
                    break;
                }
            }
        }

        PanelData result = new PanelData();
        result.count = count;
        result.items = cellDatas;
        result.titles = labels;
        result.subtitles = values;
        return result;
    }

    // ================================================================
    //  F. ✨ 色調スライダーアイテム構築
    // ================================================================

    public static PanelData buildSliderItems(Context context, ColorAdjustment adj) {
        // Builds the five color-adjustment sliders. For each position 0 to 4 it asks EffectTables
        // for the blend mode, then reads the matching ColorAdjustment field with the inverse of
        // formatSliderValue's formula. Titles come from EffectTables.getFxNames, and count is set
        // to 5.
        CellData[] cellDatas = new CellData[5];
        String[] values = new String[5];

        for (int i = 0; i < 5; i++) {
            cellDatas[i] = new CellData();
            switch (EffectTables.getBlendMode(i)) {
                case 0:
                    cellDatas[i].max = 100;
                    cellDatas[i].value = MathUtils.roundToInt(adj.brightness * 100.0f);
                    values[i] = ((cellDatas[i].value - 50) * 2) + "%";
                    break;
                // Hue is read back at 200 per unit, so 0.75 gives 150 and shows 50%.
                case 1:
                    cellDatas[i].max = 200;
                    cellDatas[i].value = MathUtils.roundToInt(adj.hue * 200.0f);
                    values[i] = (cellDatas[i].value - 100) + "%";
                    break;
                case 2:
                    // Contrast is stored as value / 100 but has a 0..200 slider, so 1.0 sits at
                    // 100 and shows 0%.
                    cellDatas[i].max = 200;
                    cellDatas[i].value = MathUtils.roundToInt(adj.contrast * 100.0f);
                    values[i] = (cellDatas[i].value - 100) + "%";
                    break;
                case 3:
                    cellDatas[i].max = 200;
                    // Shadows -1..+1 are shifted by 100 onto the 0..200 slider.
                    cellDatas[i].value = MathUtils.roundToInt(adj.shadows * 100.0f) + 100;
                    values[i] = (cellDatas[i].value - 100) + "%";
                    break;
                case 4:
                    // Temperature -0.25..+0.25 maps onto 0..50 with 25 in the middle, so 0.25
                    // gives 50.
                    cellDatas[i].max = 50;
                    cellDatas[i].value = MathUtils.roundToInt(adj.temperature * 100.0f) + 25;
                    // Equal to temperature * 400, so temperature 0.25 shows "100%", the same as
                    // formatSliderValue.
                    values[i] = ((int)((adj.temperature / 25.0f) * 10000.0f)) + "%";
                    break;
                case 5:
                    cellDatas[i].max = 100;
                    cellDatas[i].value = MathUtils.roundToInt(adj.sharpness * 100.0f);
                    values[i] = cellDatas[i].value + "%";
                    break;
                case 6:
                    cellDatas[i].max = 100;
                    cellDatas[i].value = MathUtils.roundToInt(adj.vignette * 5000.0f);
                    values[i] = cellDatas[i].value + "%";
                    break;
                // A blend mode with no case gives an empty cell with a zero range.
                default:
                    cellDatas[i].max = 0;
                    cellDatas[i].value = 0;
                    values[i] = "";
                    break;
            }
        }

        PanelData result = new PanelData();
        result.count = 5;
        result.items = cellDatas;
        result.subtitles = values;
        result.titles = EffectTables.getFxNames(context);
        return result;
    }

    // ================================================================
    //  Getters / Setters
    // ================================================================

    public static float getScale() {
        return currentScale;
    }

    /**
     * Changing the scale between a write in applyParamAndFormat and a read in buildStripeItems
     * moves the read-back slider. For example, m20 1.0 written at scale 2 reads as 100 at scale 1.
     */
    public static void setScale(float scale) {
        currentScale = scale;
    }

    // ================================================================
    //  Copy / selection frame helpers
    // ================================================================

    public static void copyShapeParams(int toolId, Layers dest, Layers src) {
        // Copies the position, size and angle of the shape that toolId selects from src to dest,
        // switching on the raw toolId. Tools outside 3 to 8 copy nothing, and only the listed
        // geometry fields are copied.
        switch (toolId) {
            case 3:
                dest.oval.radiusX = src.oval.radiusX;
                dest.oval.radiusY = src.oval.radiusY;
                dest.oval.angle = src.oval.angle;
                dest.oval.centerX = src.oval.centerX;
                dest.oval.centerY = src.oval.centerY;
                return;
            case 4:
                dest.circle.radius = src.circle.radius;
                dest.circle.angle = src.circle.angle;
                dest.circle.centerX = src.circle.centerX;
                dest.circle.centerY = src.circle.centerY;
                return;
            case 5:
                dest.rect.left = src.rect.left;
                dest.rect.top = src.rect.top;
                dest.rect.width = src.rect.width;
                dest.rect.height = src.rect.height;
                dest.rect.angle = src.rect.angle;
                return;
            case 6:
                dest.group.left = src.group.left;
                dest.group.top = src.group.top;
                dest.group.width = src.group.width;
                dest.group.height = src.group.height;
                dest.group.angle = src.group.angle;
                return;
            case 7:
                dest.fill.left = src.fill.left;
                dest.fill.top = src.fill.top;
                dest.fill.width = src.fill.width;
                dest.fill.height = src.fill.height;
                dest.fill.angle = src.fill.angle;
                return;
            case 8:
                dest.extra.left = src.extra.left;
                dest.extra.top = src.extra.top;
                dest.extra.width = src.extra.width;
                dest.extra.height = src.extra.height;
                dest.extra.angle = src.extra.angle;
                return;
            default:
                return;
        }
    }

    /**
     * Does the same geometry copy for a PieceSet, but the case comes from
     * EffectTables.getIdMap(toolId). Effect 9 copies between the Groups that getCell returns for
     * toolId in each set. Hardness fields that formatAmountText writes, such as oval.x or
     * frame.value, are left as they were in dest.
     */
    public static void copyShapeRectParams(int toolId, PieceSet dest, PieceSet src) {
        switch (EffectTables.getIdMap(toolId)) {
            case 3:
                dest.oval.radiusX = src.oval.radiusX;
                dest.oval.radiusY = src.oval.radiusY;
                dest.oval.angle = src.oval.angle;
                dest.oval.centerX = src.oval.centerX;
                dest.oval.centerY = src.oval.centerY;
                return;
            case 4:
                dest.circle.radius = src.circle.radius;
                dest.circle.angle = src.circle.angle;
                dest.circle.centerX = src.circle.centerX;
                dest.circle.centerY = src.circle.centerY;
                return;
            case 5:
                dest.frame.left = src.frame.left;
                dest.frame.top = src.frame.top;
                dest.frame.width = src.frame.width;
                dest.frame.height = src.frame.height;
                dest.frame.angle = src.frame.angle;
                return;
            case 6:
                dest.clip.left = src.clip.left;
                dest.clip.top = src.clip.top;
                dest.clip.width = src.clip.width;
                dest.clip.height = src.clip.height;
                dest.clip.angle = src.clip.angle;
                return;
            case 7:
                dest.path.left = src.path.left;
                dest.path.top = src.path.top;
                dest.path.width = src.path.width;
                dest.path.height = src.path.height;
                dest.path.angle = src.path.angle;
                return;
            case 8:
                dest.group.left = src.group.left;
                dest.group.top = src.group.top;
                dest.group.width = src.group.width;
                dest.group.height = src.group.height;
                dest.group.angle = src.group.angle;
                return;
            case 9:
                Group dest2 = dest.getCell(toolId);
                Group src2 = src.getCell(toolId);
                dest2.left = src2.left;
                dest2.top = src2.top;
                dest2.width = src2.width;
                dest2.height = src2.height;
                dest2.angle = src2.angle;
                return;
            default:
                return;
        }
    }

    /**
     * Points the selection frame at the shape of the current effect, and every call first resets
     * padding, pinch, rotation and the max size. Effect ids -1 and 2 leave the switch and clear
     * the frame with shape -1. An id with no case only repaints, so whatever shape the frame held
     * stays.
     */
    public static void updateHighlightRect(PieceState2 frame, int effectType, PieceSet pieceSet, float hardnessBase, PointF origin) {
        frame.padding = 0.0f;
        frame.pinchEnabled = true;
        frame.rotatable = true;
        frame.resetMaxSize();
        switch (EffectTables.getIdMap(effectType)) {
            case -1:
            case 2:
                break;
            case 3: {
                Oval oval = pieceSet.oval;
                // Stored coordinates are scaled by hardnessBase, then shifted by origin. For
                // example, center (0.5, 0.5), radii 0.25 and 0.1, hardnessBase 400 and origin (10,
                // 20) give left 110, top 180, right 310 and bottom 260.
                float left = (oval.centerX - oval.radiusX) * hardnessBase;
                float top = (oval.centerY - oval.radiusY) * hardnessBase;
                float right = (oval.centerX + oval.radiusX) * hardnessBase;
                float bottom = (oval.centerY + oval.radiusY) * hardnessBase;
                RectF r = new RectF(left + origin.x, top + origin.y, right + origin.x, bottom + origin.y);
                frame.setShape(1003, r.left, r.top, r.right, r.bottom, pieceSet.oval.angle);
                frame.invalidate();
                return;
            }
            case 4: {
                Circle circle = pieceSet.circle;
                // A circle uses its one radius on both axes, so its box is square.
                float left = (circle.centerX - circle.radius) * hardnessBase;
                float top = (circle.centerY - circle.radius) * hardnessBase;
                float right = (circle.centerX + circle.radius) * hardnessBase;
                float bottom = (circle.centerY + circle.radius) * hardnessBase;
                RectF r = new RectF(left + origin.x, top + origin.y, right + origin.x, bottom + origin.y);
                frame.setShape(1002, r.left, r.top, r.right, r.bottom, pieceSet.circle.angle);
                frame.invalidate();
                return;
            }
            case 5: {
                // Rectangle-like shapes get their box from scaledRect, using the same hardnessBase
                // and origin.
                RectF r = pieceSet.frame.scaledRect(hardnessBase, origin);
                frame.setShape(1002, r.left, r.top, r.right, r.bottom, pieceSet.frame.angle);
                frame.invalidate();
                return;
            }
            case 6: {
                RectF r = pieceSet.clip.scaledRect(hardnessBase, origin);
                frame.setShape(1003, r.left, r.top, r.right, r.bottom, pieceSet.clip.angle);
                frame.invalidate();
                return;
            }
            case 7: {
                RectF r = pieceSet.path.scaledRect(hardnessBase, origin);
                frame.setShape(4, r.left, r.top, r.right, r.bottom, pieceSet.path.angle);
                frame.invalidate();
                return;
            }
            case 8: {
                RectF r = pieceSet.group.scaledRect(hardnessBase, origin);
                frame.setShape(5, r.left, r.top, r.right, r.bottom, pieceSet.group.angle);
                frame.invalidate();
                return;
            }
            case 9: {
                // Effect 9 looks up its Group with the effectType passed in, as the copy and
                // format methods do with toolId.
                Group group = pieceSet.getCell(effectType);
                RectF r = group.scaledRect(hardnessBase, origin);
                frame.setShape(1002, r.left, r.top, r.right, r.bottom, group.angle);
                frame.invalidate();
                return;
            }
            default:
                frame.invalidate();
                return;
        }
        // 対象なし: 選択枠を消す
        frame.setShape(-1, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        frame.invalidate();
    }

    /**
     * Draws a square frame around the brush when brush.source is anything but 0, 5 or 10, and
     * clears the frame otherwise. The square is centered on (offset, spread), reaches
     * EffectTables.getSizeMedium on each side, and is rotated by brush.scale. For example, offset
     * and spread 0.5, half size 0.1, hardnessBase 100 and origin (0, 0) give 40, 40, 60, 60.
     */
    public static void updateBrushRect(PieceState2 frame, Brush brush, float hardnessBase, PointF origin) {
        frame.padding = 0.0f;
        frame.pinchEnabled = true;
        frame.rotatable = true;
        frame.resetMaxSize();
        if (brush.source != 0 && brush.source != 5 && brush.source != 10) {
            float halfSize = EffectTables.getSizeMedium();
            float left = (brush.offset - halfSize) * hardnessBase;
            float top = (brush.spread - halfSize) * hardnessBase;
            float right = (brush.offset + halfSize) * hardnessBase;
            float bottom = (brush.spread + halfSize) * hardnessBase;
            RectF r = new RectF(left + origin.x, top + origin.y, right + origin.x, bottom + origin.y);
            frame.setShape(1001, r.left, r.top, r.right, r.bottom, brush.scale);
            frame.invalidate();
            return;
        }
        frame.setShape(-1, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        frame.invalidate();
    }

    /**
     * Draws the same square as updateBrushRect, but chosen by brushType: -1 clears the frame and
     * 1001 draws the brush square. Any other type leaves the frame's shape as it was, while still
     * resetting its flags and repainting.
     */
    public static void updateBrushRectForType(PieceState2 frame, Brush brush, float hardnessBase, PointF origin, int brushType) {
        frame.padding = 0.0f;
        frame.pinchEnabled = true;
        frame.rotatable = true;
        frame.resetMaxSize();
        if (brushType != -1) {
            if (brushType == 1001) {
                float halfSize = EffectTables.getSizeMedium();
                float left = (brush.offset - halfSize) * hardnessBase;
                float top = (brush.spread - halfSize) * hardnessBase;
                float right = (brush.offset + halfSize) * hardnessBase;
                float bottom = (brush.spread + halfSize) * hardnessBase;
                RectF r = new RectF(left + origin.x, top + origin.y, right + origin.x, bottom + origin.y);
                frame.setShape(1001, r.left, r.top, r.right, r.bottom, brush.scale);
            }
        } else {
            frame.setShape(-1, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        frame.invalidate();
    }

    /**
     * Tells whether a parameter slot applies to a brush type. Types 0, 1 and 3 to 8 disable slots
     * 0 and 1, type 2 disables only slot 0, and every other type, including negatives, enables all
     * slots.
     */
    public static boolean isParamEnabled(int brushType, int paramIndex) {
        switch (brushType) {
            case 0:
                switch (paramIndex) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            case 1:
                switch (paramIndex) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            case 2:
                return paramIndex != 0;
            case 3:
                switch (paramIndex) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            case 4:
                switch (paramIndex) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            case 5:
            case 8:
                switch (paramIndex) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            case 6:
                switch (paramIndex) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            case 7:
                switch (paramIndex) {
                    case 0:
                    case 1:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    /**
     * Returns the offset in percent that the blur sliders subtract and add back. A zero scale
     * returns 0 before the division; with scale 2 the result is ceil((0 / 2) * 100) = 0.
     */
    private static int calcCeilPercent(float scale) {
        if (scale == 0.0f) return 0;
        return (int) Math.ceil((0.0f / scale) * 100.0f);
    }
}
