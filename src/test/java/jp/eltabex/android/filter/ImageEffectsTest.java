/*
 * Drives ImageEffects.applyEffect on an 8 x 6 blue and yellow image, one tint slider at a time,
 * and compares pixel pairs, channel order, luma and channel means to show each slider's effect. A
 * second test checks that drawShape unpacks a two-colour gradient into RGBA bytes matching a
 * bitmap drawn directly by PatternDrawer, and that createThumbnail packs those bytes back into the
 * same ARGB ints.
 */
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

    /** The tint bar's sliders, each moved alone on a blue | yellow picture, as their labels say. */
    @Test
    public void eachTintSliderDoesWhatItsLabelSays() {
        // A filter may set the adjustment bits itself: at neutral values they change nothing.
        assertArrayEquals(image().pixels, render(new ColorAdjustment(), 0x5f | 0x8000).pixels);

        PixelBuffer flat = tint(0, 0); // contrast -100 %
        for (int[] p : halves(flat)) {
            // Contrast at -100 percent must collapse both halves to mid grey.
            assertArrayEquals(new int[]{128, 128, 128}, p);
        }

        PixelBuffer lighter = tint(1, 200); // brightness +100 %
        int[][] was = halves(image());
        int[][] now = halves(lighter);
        for (int h = 0; h < 2; h++) {
            assertTrue(luma(now[h]) > luma(was[h]) + 40);
            // Brightening must not reorder the channels, so the hue family of each half stays the
            // same.
            assertArrayEquals(order(was[h]), order(now[h]));
        }

        int[][] grey = halves(tint(2, 0)); // saturation -100 %
        for (int[] p : grey) {
            assertTrue(p[0] == p[1] && p[1] == p[2]);
        }
        // Yellow is the lighter colour, so its grey must be more than 50 above the blue's grey.
        assertTrue(grey[1][0] > grey[0][0] + 50);

        int[][] whiter = halves(tint(3, 100)); // whitening 100 %
        for (int h = 0; h < 2; h++) {
            assertTrue(luma(whiter[h]) > luma(was[h]) + 20);
            assertArrayEquals(order(was[h]), order(whiter[h]));
        }

        PixelBuffer balanced = tint(4, 100); // white balance 100 %
        // White balance must at least halve the gap between the largest and smallest channel mean
        // while keeping each half's channel order.
        assertTrue(spread(means(balanced)) < spread(means(image())) / 2);
        now = halves(balanced);
        assertArrayEquals(order(was[0]), order(now[0]));
        assertArrayEquals(order(was[1]), order(now[1]));
    }

    @Test
    public void drawnPaletteUnpacksAndTheThumbnailPacksBackTheSamePixels() {
        int[] colors = {0xffff0000, 0xff0000ff};
        PixelBuffer buffer = new PixelBuffer();
        buffer.allocate(16, 12, 4);
        // Expected to match PatternDrawer.drawLinearGradient with the same colours and the values
        // 8, 6 and 30.
        ImageEffects.drawShape(buffer, 1, colors, 8f, 6f, 30f, 1f, null);

        // The same drawing, read straight from a bitmap.
        Bitmap drawn = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        new PatternDrawer().drawLinearGradient(new Canvas(drawn), null, colors, 8f, 6f, 30f, 16, 12);
        int[] expected = new int[16 * 12];
        drawn.getPixels(expected, 0, 16, 0, 0, 16, 12);
        for (int i = 0; i < expected.length; i++) {
            // Packs the RGBA bytes into one ARGB int: byte 3 into the top 8 bits, then bytes 0, 1
            // and 2 as red, green and blue.
            int argb = ((buffer.pixels[4 * i + 3] & 0xff) << 24) | ((buffer.pixels[4 * i] & 0xff) << 16)
                    | ((buffer.pixels[4 * i + 1] & 0xff) << 8) | (buffer.pixels[4 * i + 2] & 0xff);
            assertEquals("pixel " + i, expected[i], argb);
        }

        Bitmap thumb = ImageEffects.createThumbnail(context, buffer, 16, 12);
        int[] packed = new int[16 * 12];
        thumb.getPixels(packed, 0, 16, 0, 0, 16, 12);
        // The thumbnail at full size must hold exactly the same ints as the direct drawing.
        assertArrayEquals(expected, packed);
    }

    /** 8 x 6, the left half blue (33, 64, 191), the right half yellow (224, 209, 32). */
    private static PixelBuffer image() {
        PixelBuffer buffer = new PixelBuffer();
        buffer.allocate(8, 6, 4);
        for (int i = 0; i < buffer.size; i += 4) {
            // Pixel i / 4 lies in column (i / 4) % 8, so columns 0 to 3 are blue and 4 to 7 are
            // yellow.
            int[] c = (i / 4) % 8 < 4 ? new int[]{33, 64, 191} : new int[]{224, 209, 32};
            buffer.pixels[i] = (byte) c[0];
            buffer.pixels[i + 1] = (byte) c[1];
            buffer.pixels[i + 2] = (byte) c[2];
            buffer.pixels[i + 3] = (byte) 255;
        }
        return buffer;
    }

    /** RGB of a pixel in the left half and of one in the right half. */
    private static int[][] halves(PixelBuffer buffer) {
        int[][] result = new int[2][3];
        for (int k = 0; k < 3; k++) {
            // Pixel 17 is row 2, column 1 (blue); pixel 22 is row 2, column 6 (yellow).
            result[0][k] = buffer.pixels[4 * 17 + k] & 0xff;
            result[1][k] = buffer.pixels[4 * 22 + k] & 0xff;
        }
        return result;
    }

    private static int luma(int[] p) {
        // BT.601 weights: blue (33, 64, 191) gives 69209 / 1000 = 69, and yellow (224, 209, 32)
        // gives 193.
        return (299 * p[0] + 587 * p[1] + 114 * p[2]) / 1000;
    }

    /** The channels from the strongest to the weakest. */
    private static int[] order(int[] p) {
        // Ties pick the lower index for the top and the higher for the low: blue (33, 64, 191)
        // gives {2, 1, 0}, yellow {0, 1, 2}, and an all-equal pixel {0, 1, 2}.
        int top = p[0] >= p[1] && p[0] >= p[2] ? 0 : p[1] >= p[2] ? 1 : 2;
        int low = p[0] < p[1] && p[0] < p[2] ? 0 : p[1] < p[2] ? 1 : 2;
        return new int[]{top, 3 - top - low, low};
    }

    private static double[] means(PixelBuffer buffer) {
        double[] sum = new double[3];
        for (int i = 0; i < buffer.size; i++) {
            if (i % 4 < 3) {
                // Dividing each byte by the pixel count (48 here) turns the running sum into the
                // channel mean.
                sum[i % 4] += (buffer.pixels[i] & 0xff) / (buffer.size / 4.0);
            }
        }
        return sum;
    }

    private static double spread(double[] m) {
        return Math.max(m[0], Math.max(m[1], m[2])) - Math.min(m[0], Math.min(m[1], m[2]));
    }

    /** The adjustment that slider (in the tint bar's order) at that value gives, rendered. */
    private PixelBuffer tint(int slider, int value) {
        ColorAdjustment adjustment = new ColorAdjustment();
        ToolParams.formatSliderValue(adjustment, slider, value);
        // Only the slider just written should be flagged; 0x8000 is added exactly as in the
        // neutral check.
        return render(adjustment, adjustment.getChangedFlags() | 0x8000);
    }

    /** One render the way the editor's preview runs it, with one colour and no blur. */
    private PixelBuffer render(ColorAdjustment adjustment, int flags) {
        PixelBuffer target = new PixelBuffer();
        target.allocate(8, 6, 4);
        // The one-colour array holds -1, opaque white as an ARGB int.
        ImageEffects.applyEffect(context, image(), target, 0, flags, adjustment, new Segment(), new Gradient(),
                new Brush(), new int[]{-1}, 0, null, 1f, 1f);
        return target;
    }
}
