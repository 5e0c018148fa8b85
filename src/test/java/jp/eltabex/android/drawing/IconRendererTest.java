/*
 * Checks that each IconRenderer outline builder keeps its path inside a given box while filling
 * most of it, and that drawFilledDisc paints the box centre and nothing outside the box.
 */
package jp.eltabex.android.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconRendererTest {
    /**
     * 100 wide by 50 tall and not at the origin, so an outline that ignored the offset or the
     * aspect would fail the bounds check.
     */
    private static final RectF BOX = new RectF(10f, 20f, 110f, 70f);

    @Test
    public void generatedOutlinesStayWithinTheirBounds() {
        Path path = new Path();
        IconRenderer.addPolygon(path, BOX, 5, 0.5f, 0f);
        assertFills(path);
        path.reset();
        IconRenderer.addBlobShape(path, BOX, 0.25f);
        assertFills(path);
        path.reset();
        IconRenderer.addSmoothOutline(path, BOX, 0.5f, 0.5f);
        assertFills(path);
        path.reset();
        IconRenderer.addCurvedOutline(path, BOX, 1000, 0.5f);
        assertFills(path);

        // The segment records drawn by drawPathSegments: nothing lands outside the box.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        // Draws onto a fully transparent bitmap, so any non-zero pixel outside BOX comes from the
        // disc.
        IconRenderer.drawFilledDisc(new Canvas(bitmap), BOX, 0xff0000ff, 0);
        assertEquals(0xff0000ff, bitmap.getPixel(60, 45));
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                // RectF.contains excludes the right and bottom edges, so column 110 and row 70
                // count as outside and must stay 0.
                if (!BOX.contains(x, y)) {
                    assertEquals("pixel " + x + "," + y, 0, bitmap.getPixel(x, y));
                }
            }
        }
    }

    /** The outline lies within BOX and spans most of it. */
    private static void assertFills(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // The 0.01 slack allows for float rounding in computeBounds.
        assertTrue(bounds.toString(), bounds.left >= BOX.left - 0.01f && bounds.top >= BOX.top - 0.01f
                && bounds.right <= BOX.right + 0.01f && bounds.bottom <= BOX.bottom + 0.01f);
        // Above 80 percent of BOX means wider than 80 and taller than 40.
        assertTrue(bounds.toString(), bounds.width() > 0.8f * BOX.width() && bounds.height() > 0.8f * BOX.height());
    }
}
