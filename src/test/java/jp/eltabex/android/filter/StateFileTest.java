/*
 * Round-trips a whole session through StateFile. Every part is set to values that differ from its
 * defaults, the working image is cached at the fitted size and saveState writes the state.
 * saveAndVerify then reads it into fresh objects and an empty buffer, and each value is compared
 * with what was saved.
 */
package jp.eltabex.android.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.settings.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateFileTest {

    /**
     * Built the same way for both the saved and the loaded side, so the arrays match in length and
     * start from the same defaults.
     */
    private static Segment[] segments() {
        Segment[] segments = new Segment[21];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new Segment();
        }
        return segments;
    }

    private static Vec3[] vectors() {
        return new Vec3[] { new Vec3(), new Vec3(), new Vec3() };
    }

    @Test
    public void writesASessionStateAndReadsItBack() {
        Context context = RuntimeEnvironment.getApplication();
        EffectTables.initResources(context);

        LayoutCalculator layout = new LayoutCalculator();
        layout.configureForDevice(2000000000L, 4096, 1);
        // Sets fitSize, which sizes the cached image and is compared after the load.
        layout.updateSizes(400, 300, 1024);
        PanelState panel = new PanelState();
        panel.mode = 4;
        panel.flags = 3;
        panel.level = 9;
        ColorAdjustment adjustment = new ColorAdjustment();
        adjustment.brightness = 0.7f;
        adjustment.temperature = -0.1f;
        Segment[] segments = segments();
        segments[4].alpha = 0.25f;
        // An uneven fraction, compared with zero tolerance, so any rounding in the file would fail
        // the test.
        segments[4].state.m21 = 0.4995f;
        PieceSet pieces = new PieceSet();
        PieceLayout.layoutPieces(pieces, 400, 300, 1.0f);
        pieces.flags = 5;
        Brush brush = new Brush();
        brush.source = 0;
        brush.target = 30;
        brush.offset = 120.0f;
        brush.spread = 80.0f;
        Brush styled = new Brush();
        styled.source = 2;
        styled.target = 10;
        styled.level = 0.6f;
        Vec3[] vectors = vectors();
        // Only one component is changed, so a load that mixed up the vectors would be caught.
        vectors[1].second = 0.3f;

        // The working image is cached at the fitted size, as the session save does.
        PixelBuffer image = new PixelBuffer();
        // Allocated at fitSize so that the restored buffer's width can be checked against
        // fitSize.x.
        image.allocate(layout.fitSize.x, layout.fitSize.y, 4);
        // The image is cached before the state is saved; the restored buffer's width is checked at
        // the end, so the load depends on this cache being present.
        assertTrue(BitmapUtils.saveCacheData(context, EffectTables.getSaveDirName(0), image));
        assertTrue(StateFile.saveState(context, "state", layout, panel, adjustment, segments, pieces, brush, styled, vectors));

        LayoutCalculator layout2 = new LayoutCalculator();
        PanelState panel2 = new PanelState();
        ColorAdjustment adjustment2 = new ColorAdjustment();
        Segment[] segments2 = segments();
        PieceSet pieces2 = new PieceSet();
        Brush brush2 = new Brush();
        Brush styled2 = new Brush();
        Vec3[] vectors2 = vectors();
        PixelBuffer restored = new PixelBuffer();
        // Every target here is freshly built, so each matching value below must have come from the
        // file.
        assertTrue(StateFile.saveAndVerify(context, "state", restored, layout2, panel2, adjustment2, segments2, pieces2, brush2, styled2, vectors2));

        assertEquals(layout.fitSize, layout2.fitSize);
        assertEquals(layout.size512Alt, layout2.size512Alt);
        assertEquals(layout.sizeThumb, layout2.sizeThumb);
        // Zero delta: ratios must come back bit for bit.
        assertEquals(layout.ratioC, layout2.ratioC, 0.0f);
        assertEquals(layout.ratioA, layout2.ratioA, 0.0f);
        assertEquals(4, panel2.mode);
        assertEquals(3, panel2.flags);
        assertEquals(9, panel2.level);
        assertEquals(0.7f, adjustment2.brightness, 0.0f);
        assertEquals(-0.1f, adjustment2.temperature, 0.0f);
        assertEquals(0.25f, segments2[4].alpha, 0.0f);
        assertEquals(0.4995f, segments2[4].state.m21, 0.0f);
        assertEquals(pieces.frame.width, pieces2.frame.width, 0.0f);
        assertEquals(5, pieces2.flags);
        assertEquals(30, brush2.target);
        assertEquals(120.0f, brush2.offset, 0.0f);
        assertEquals(80.0f, brush2.spread, 0.0f);
        assertEquals(2, styled2.source);
        assertEquals(0.6f, styled2.level, 0.0f);
        assertEquals(0.3f, vectors2[1].second, 0.0f);
        // The restored buffer is sized from the cached image, matching the fitted width.
        assertEquals(layout.fitSize.x, restored.width);
    }
}
