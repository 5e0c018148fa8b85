/*
 * Runs BitmapFilter.renderEffect on a flat grey 48 x 48 image and compares the summed colour
 * bytes: the texture must darken by strength, keep alpha opaque and give the same result again
 * from the cache.
 */
package jp.eltabex.android.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.eltabex.android.drawing.PixelBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textureDarkensByStrengthKeepsAlphaAndIsCached() {
        SettingsState cache = new SettingsState();
        // The test treats strength 0 as the full texture and 10 as a weak one, and only the strong
        // case uses the cache.
        long strong = sum(render(0f, cache));
        PixelBuffer weak = render(10f, null);
        // The untouched sum: 200 in each of 3 colour channels over 48 * 48 pixels, 1,382,400.
        long flat = 200L * 3 * 48 * 48;
        assertTrue("a full-strength texture darkens the image: " + strong, strong < flat);
        assertTrue("a weak texture darkens less: " + strong + " vs " + sum(weak), sum(weak) > strong);
        // A byte of -1 is 255, so alpha stays fully opaque.
        for (int i = 3; i < weak.pixels.length; i += 4) assertEquals(-1, weak.pixels[i]);
        // The cache holds the texture for this size and strength, so the same call gives the same image.
        assertEquals(strong, sum(render(0f, cache)));
        // The cache's posY must still be 0 after two renders.
        assertEquals(0f, cache.posY, 0f);
    }

    private PixelBuffer render(float strength, SettingsState cache) {
        PixelBuffer src = new PixelBuffer();
        src.allocate(48, 48, 4);
        for (int i = 0; i < src.pixels.length; i++) src.pixels[i] = (byte) (i % 4 == 3 ? 255 : 200);
        PixelBuffer dest = new PixelBuffer();
        dest.allocate(48, 48, 4);
        BitmapFilter.renderEffect(context, dest, src, strength, 32, 32, cache);
        return dest;
    }

    private static long sum(PixelBuffer buffer) {
        long total = 0;
        // Alpha is skipped, so only darkening of colour is measured.
        for (int i = 0; i < buffer.pixels.length; i++) if (i % 4 != 3) total += buffer.pixels[i] & 0xff;
        return total;
    }
}
