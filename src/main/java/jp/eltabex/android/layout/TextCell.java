package jp.eltabex.android.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.eltabex.android.Dimens;

/** Text cell.
 * @see {@link FrameLayout}, {@link TextView}
 *
 */
public final class TextCell extends FrameLayout {
  /**
   * View: view contained in {@link TextCell}
   */
  public View contentView = null;
  public TextView label = null;

  /**
   * コンストラクタ
   */
  public TextCell(Context context) {
    super(context);

    // The label is styled here but not added as a child, so it only shows once a caller attaches
    // it.
    label = new TextView(context);
    label.setTextColor (Dimens.getPrimaryTextColor());
    label.setBackgroundColor(Dimens.getPrimaryBaseColor());
    label.setTextSize(Dimens.getSmallTextSize());
    label.setGravity(Gravity.CENTER);
  }

  /** セルテキスト色と背景色を設定
   * @param bgColor 背景色（int型）
   * @param textColor テキスト色（int型）*/
  public final void setLabelColors(int bgColor, int textColor) {
    // This only changes the label, not the cell's own background.
    label.setBackgroundColor(bgColor);
    label.setTextColor(textColor);
  }
}
