/*
 * Draws one anti-aliased circle, filled or stroked according to strokeStyle, in either a solid
 * color or a sweep gradient. setGradientColors builds the gradient around the centre of the given
 * area. draw then loads the color, style, shader and stroke width into one reused Paint each time
 * it runs.
 */
package jp.eltabex.android.layout;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

/**
 * ARGB gradient ring drawable.
 *
 */
public final class GradientRingDrawable extends Drawable {

  public int color = 0xFFFFFFFF;
  private SweepGradient shader = null;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public Paint.Style strokeStyle = Paint.Style.FILL;
  public int strokeWidth = 1;

  /**
   * メソッド：setGradientColors(RGBA色配列,幅,高さ)
   * <p>説明：引数配列からスイープグラデーションを設定する。
   * @param aColors RGBA色の配列。nullの場合はグラデーションを解除する。
   * @param aWidth ピクセル単位の画像領域の幅
   * @param aHeight ピクセル単位の画像領域の高さ
   */
  public final void setGradientColors(int[] aColors, int aWidth, int aHeight) {
    if (aColors == null) {
      shader = null;
    } else {
      // A null positions array makes SweepGradient spread the colors evenly around the centre.
      shader =
          new SweepGradient(0.5f * (float) aWidth, 0.5f * (float) aHeight, aColors, null);
    }
  }

  @Override
  public final void draw(Canvas canvas) {
    Paint Paint = paint;
    Paint.setColor(color);
    Paint.setStyle(strokeStyle);
    Paint.setAntiAlias(true);
    Paint.setShader(shader);
    Paint.setStrokeWidth(strokeWidth);
    // draw the ring
    float aCenter = canvas.getWidth() * 0.5f;
    // The centre and radius both come from the canvas width alone, so the circle fits only a
    // square canvas; with width 100 and strokeWidth 1, the centre is (50, 50) and the radius is
    // 48.
    canvas.drawCircle(aCenter, aCenter, aCenter - (2 * strokeWidth), Paint);
  }

  @Override
  public final void setAlpha(int alpha) {
  }

  @Override
  public final void setColorFilter(ColorFilter cf) {
  }

  @Override
  public final int getOpacity() {
    return PixelFormat.TRANSPARENT;
  }

}
