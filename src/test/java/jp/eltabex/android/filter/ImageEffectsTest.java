package jp.eltabex.android.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.eltabex.android.draw.shape.PatternDrawer;
import jp.eltabex.android.drawing.PixelBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageEffectsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void neutralAdjustmentKeepsThePixelsAndBrightnessRaisesThem() {
        ColorAdjustment adjustment = new ColorAdjustment();
        // A filter may set the adjustment bits itself: at neutral values they change nothing.
        assertArrayEquals(image().pixels, render(adjustment, 0x5f | 0x8000).pixels);

        adjustment.brightness = 0.7f;
        PixelBuffer brighter = render(adjustment, adjustment.getChangedFlags() | 0x8000);
        byte[] before = image().pixels;
        for (int i = 0; i < before.length; i++) {
            int was = before[i] & 0xff;
            int now = brighter.pixels[i] & 0xff;
            if (i % 4 == 3) {
                assertEquals(was, now);
            } else {
                assertTrue("byte " + i + ": " + was + " -> " + now, now > was || now == 255);
            }
        }
    }

    @Test
    public void drawnPaletteUnpacksAndTheThumbnailPacksBackTheSamePixels() {
        int[] colors = {0xffff0000, 0xff0000ff};
        PixelBuffer buffer = new PixelBuffer();
        buffer.allocate(16, 12, 4);
        ImageEffects.drawShape(buffer, 1, colors, 8f, 6f, 30f, 1f, null);

        // The same drawing, read straight from a bitmap.
        Bitmap drawn = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        new PatternDrawer().drawLinearGradient(new Canvas(drawn), null, colors, 8f, 6f, 30f, 16, 12);
        int[] expected = new int[16 * 12];
        drawn.getPixels(expected, 0, 16, 0, 0, 16, 12);
        for (int i = 0; i < expected.length; i++) {
            int argb = ((buffer.pixels[4 * i + 3] & 0xff) << 24) | ((buffer.pixels[4 * i] & 0xff) << 16)
                    | ((buffer.pixels[4 * i + 1] & 0xff) << 8) | (buffer.pixels[4 * i + 2] & 0xff);
            assertEquals("pixel " + i, expected[i], argb);
        }

        Bitmap thumb = ImageEffects.createThumbnail(context, buffer, 16, 12);
        int[] packed = new int[16 * 12];
        thumb.getPixels(packed, 0, 16, 0, 0, 16, 12);
        assertArrayEquals(expected, packed);
    }

    private static PixelBuffer image() {
        PixelBuffer buffer = new PixelBuffer();
        buffer.allocate(8, 6, 4);
        for (int i = 0; i < buffer.size; i++) {
            buffer.pixels[i] = (byte) (i % 4 == 3 ? 255 : 20 + (i * 37) % 200);
        }
        return buffer;
    }

    /** One render the way the editor's preview runs it, with one colour and no blur. */
    private PixelBuffer render(ColorAdjustment adjustment, int flags) {
        PixelBuffer target = new PixelBuffer();
        target.allocate(8, 6, 4);
        ImageEffects.applyEffect(context, image(), target, 0, flags, adjustment, new Segment(), new Gradient(),
                new Brush(), new int[]{-1}, 0, null, 1f, 1f);
        return target;
    }
}
