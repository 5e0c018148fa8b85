/*
 * Tests BlurUtils on small images: blurBitmapInPlace must soften a hard two-colour edge while
 * leaving pixels far from it exact, and scaleEach must fill several buffers that carry only their
 * target sizes from one flat-coloured source.
 */
package jp.eltabex.android.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilsTest {
    /**
     * The two colours differ strongly in red (0x20 against 0xe0), so the red channel alone
     * measures how far the edge has blended.
     */
    private static final int LEFT = 0xff204080;
    private static final int RIGHT = 0xffe0c040;

    @Test
    public void blurInPlaceSoftensTheEdgeAndKeepsColoursFarFromIt() {
        Context context = RuntimeEnvironment.getApplication();
        // As ToolPanel blurs a 150 px icon cell: a radius of a quarter of the width, above the
        // intrinsic's 24, so it runs the downscale, blur and upscale path.
        Bitmap bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(LEFT);
        Paint paint = new Paint();
        paint.setColor(RIGHT);
        // Covers x from 75 to 149, so 74 is the last left pixel and 75 the first right one.
        canvas.drawRect(75, 0, 150, 150, paint);

        BlurUtils.blurBitmapInPlace(context, bitmap, 150, 150, 150 * 0.25f);

        int before = Color.red(bitmap.getPixel(74, 75));
        int after = Color.red(bitmap.getPixel(75, 75));
        // Unblurred, the pair reads 0x20 and 0xe0; the test needs the left side raised above 0x40,
        // the right side below 0xc0 and a gap under 0x30.
        assertTrue("edge still sharp: " + before + ", " + after, before > 0x40 && after < 0xc0 && after - before < 0x30);
        // Pixels 2 and 147 lie 73 px from the edge, past the 37.5 px radius, so they must keep
        // their exact colours.
        assertEquals(LEFT, bitmap.getPixel(2, 75));
        assertEquals(RIGHT, bitmap.getPixel(147, 75));
    }

    @Test
    public void scaleEachGivesEachRequestedSizeAndKeepsAFlatColour() {
        Context context = RuntimeEnvironment.getApplication();
        PixelBuffer source = new PixelBuffer();
        source.allocate(64, 48, 4);
        byte[] colour = {(byte) 0x30, (byte) 0x90, (byte) 0xc0, (byte) 0xff};
        for (int i = 0; i < source.size; i++) {
            source.pixels[i] = colour[i % 4];
        }
        // As the app caches its base image: empty buffers that only carry their target sizes.
        PixelBuffer large = new PixelBuffer();
        PixelBuffer small = new PixelBuffer();
        large.width = 40;
        large.height = 30;
        small.width = 17;
        small.height = 13;

        // scaleEach must allocate each pixel array from the preset width and height: 40 * 30 * 4 =
        // 4800 bytes for the large one.
        BlurUtils.scaleEach(context, source, new PixelBuffer[]{large, small});

        assertEquals(40 * 30 * 4, large.pixels.length);
        assertEquals(17 * 13 * 4, small.pixels.length);
        for (PixelBuffer out : new PixelBuffer[]{large, small}) {
            for (int i = 0; i < out.pixels.length; i++) {
                // A flat source has nothing to interpolate, so every byte must equal the source
                // colour at any size.
                assertEquals(colour[i % 4], out.pixels[i]);
            }
        }
    }
}
