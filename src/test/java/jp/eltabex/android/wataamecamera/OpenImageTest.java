package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import jp.eltabex.android.drawing.PixelBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {
    @Test
    public void pickAPhotoOpensItInTheEditor() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(640, 480));
        PixelBuffer image = Screens.editorImage(activity);
        assertEquals(640, image.width);
        assertEquals(480, image.height);
        assertTrue(Screens.near(Color.RED, Screens.pixel(image, 10, 10), 8));
        assertTrue(Screens.near(Color.GRAY, Screens.pixel(image, 630, 470), 8));
    }
}
