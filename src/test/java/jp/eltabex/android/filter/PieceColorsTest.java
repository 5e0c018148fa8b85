package jp.eltabex.android.filter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PieceColorsTest {

    @Test
    public void hsvPalettesGiveTheExpectedRgb() {
        // Shade colours: index 3 is hue 0, index 11 is 8 steps of -15 degrees (240, blue).
        assertArrayEquals(new int[]{0xffff0000}, PieceColors.getColors(0, 3, 1f, 0));
        assertArrayEquals(new int[]{0xff0000ff}, PieceColors.getColors(0, 11, 1f, 0));
        // At 0.2 the same red comes out as pale 0xffffcccc.
        assertArrayEquals(new int[]{0xffffcccc}, PieceColors.getColors(0, 3, 0.2f, 0));
        // Two opposite hues from one conversion of two HSV triples: red and cyan.
        assertArrayEquals(new int[]{0xffff0000, 0xff00ffff}, PieceColors.getColors(1, 24, 1f, 0));
    }
}
