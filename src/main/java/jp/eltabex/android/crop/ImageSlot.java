package jp.eltabex.android.crop;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;

import jp.eltabex.android.settings.BitmapUtils;

/**
 * Mutable state for one image: source uri, orientation, source size, crop rectangle and an
 * optional decoded bitmap.
 */
public final class ImageSlot {
    public boolean selected = false;
    public Uri uri = null;
    public int originalOrientation = 1;
    public int orientation = 0;
    public int width = 0;
    public int height = 0;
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
