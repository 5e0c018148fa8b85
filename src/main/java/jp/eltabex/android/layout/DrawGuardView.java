/*
 * Skips all image drawing while the bitmap that BitmapUtils extracts from this view is null or
 * recycled, and otherwise draws as an ordinary image view, since Android throws when asked to draw
 * a recycled bitmap.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;

import jp.eltabex.android.settings.BitmapUtils;

/**
 * Bitmap がない場合に描画を行わない ImageView の実装
 */
public final class DrawGuardView extends AppCompatImageView
{
    public DrawGuardView(Context context)
    {
        super(context);

        return;
    }


    @Override
    public final void onDraw(Canvas canvas)
    {
        Bitmap	src = BitmapUtils.extractBitmap(this);

        if (!BitmapUtils.isNullOrRecycled(src))
            super.onDraw(canvas);

        return;
    }
}
