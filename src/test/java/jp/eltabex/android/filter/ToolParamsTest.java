/*
 * Checks that ToolParams maps slider positions into parameter objects and back without loss, for
 * the five tint sliders of a ColorAdjustment and for the stripe-width slider of filter type 14.
 */
package jp.eltabex.android.filter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolParamsTest {

    @Test
    public void sliderValuesMapToTheirParametersAndBack() {
        Context context = RuntimeEnvironment.getApplication();

        // Tint: a fresh adjustment sits at each slider's neutral position, and every slider
        // position written into the adjustment reads back unchanged.
        ColorAdjustment adjustment = new ColorAdjustment();
        for (int tool = 0; tool < 5; tool++) {
            // A fresh adjustment's slider reads back as getSliderRange(tool), so that value is the
            // neutral position.
            assertEquals(ToolParams.getSliderRange(tool), ToolParams.buildSliderItems(context, adjustment).items[tool].value);
            // Both ends and an odd middle value, so rounding in either direction would show.
            for (int value : new int[] { 0, 37, 100 }) {
                ToolParams.formatSliderValue(adjustment, tool, value);
                assertEquals(value, ToolParams.buildSliderItems(context, adjustment).items[tool].value);
            }
        }

        // Stripe width (filter types 14..16, tool 2): slider -> m21 -> slider.
        Brush brush = new Brush();
        Segment segment = new Segment();
        // Both ends and their neighbours, where off-by-one rounding is most likely.
        for (int value : new int[] { 0, 1, 500, 999, 1000 }) {
            ToolParams.applyParamAndFormat(brush, segment, 14, 2, value, true);
            assertEquals(value, ToolParams.buildStripeItems(context, 14, brush, segment, true).items[2].value);
            // copySegmentParam must return the slider value of the parameter it copies.
            assertEquals(value, ToolParams.copySegmentParam(14, new Segment(), segment, 2));
        }
    }
}
