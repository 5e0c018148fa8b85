/*
 * Checks that LayerRenderer.applyEffect with effect 8 rewrites only the alpha bytes of a 40 x 30
 * RGBA buffer as a radial falloff, and that setting the group flag inverts that falloff.
 */
package jp.eltabex.android.draw.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.eltabex.android.drawing.PixelBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayerRendererTest {

    @Test
    public void radialGradientLayerChangesOnlyAlphaAndIsStrongestAtItsCentre() {
        PixelBuffer buffer = new PixelBuffer();
        buffer.allocate(40, 30, 4);
        for (int i = 0; i < buffer.size; i++) {
            // A repeating byte pattern, so any change to a colour byte shows up against the clone.
            buffer.pixels[i] = (byte) (i * 7);
        }
        byte[] before = buffer.pixels.clone();
        Piece piece = new Piece();
        // The asserts expect the centre at (20, 15), the middle of the 40 x 30 buffer, with zero
        // alpha at the corner.
        piece.group.set(1f, 0f, 0f, 0f, 40f, 30f, 0f);

        LayerRenderer.applyEffect(RuntimeEnvironment.getApplication(), 8, piece, buffer, 1f);

        for (int i = 0; i < buffer.size; i++) {
            if (i % 4 != 3) {
                assertEquals("colour byte " + i, before[i], buffer.pixels[i]);
            }
        }
        assertEquals(255, alpha(buffer, 20, 15));
        assertTrue(alpha(buffer, 20, 15) > alpha(buffer, 30, 15));
        assertTrue(alpha(buffer, 30, 15) > alpha(buffer, 39, 15));
        assertEquals(0, alpha(buffer, 0, 0));

        // A set flag inverts the layer: now weakest at the centre.
        piece.group.flag = 1;
        LayerRenderer.applyEffect(RuntimeEnvironment.getApplication(), 8, piece, buffer, 1f);
        assertEquals(0, alpha(buffer, 20, 15));
        assertEquals(255, alpha(buffer, 0, 0));
    }

    private static int alpha(PixelBuffer buffer, int x, int y) {
        // Four bytes per pixel with alpha at offset 3, so (20, 15) reads byte 4 * (15 * 40 + 20) +
        // 3 = 2483.
        return buffer.pixels[4 * (y * buffer.width + x) + 3] & 0xff;
    }
}
