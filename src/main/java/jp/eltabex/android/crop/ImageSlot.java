package jp.eltabex.android.crop;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;

import jp.eltabex.android.settings.BitmapUtils;

/**
 * Mutable state for one image: source uri, decode settings, offsets and an optional decoded
 * bitmap.
 */
public final class ImageSlot {
    public boolean selected = false;
    public Uri uri = null;
    public int sampleSize = 1;
    public int orientation = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int maxSize = 1024;
    public Point size = new Point();
    public RectF bounds = new RectF();
    public Bitmap bitmap = null;

    /**
     * Recycles the bitmap and drops the reference; calling it again or with no bitmap does
     * nothing.
     */
    public final void releaseBitmap() {
        BitmapUtils.recycleBitmap(this.bitmap);
        this.bitmap = null;
    }
}
