package jp.eltabex.android.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.eltabex.android.Dimens;

/** Horizontal layout that displays a view and its label.
 * @see {@link LinearLayout}
 */
public final class TextOverlayLayout extends LinearLayout {

  /**
   * Content view to be attached
   */
  private View content = null;
  public TextView label = null;
  /** {@link #label}のtextColorの状態を収納。 */
  @SuppressWarnings("unused")
  private int textColor = -1;

  /** コンストラクタ
   * @param context Context to use */
  public TextOverlayLayout(Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    label = new TextView(context);
    label.setTextColor(Dimens.getPrimaryTextColor());
    label.setBackgroundColor(0x00000000);
    label.setTextSize(Dimens.getSmallTextSize());
    label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
  }

  /** Sets the text color for {@link #label}.
   * @param color ARGB 32bit integer.
   */
  public final void setLabelColor(int color) {
    label.setTextColor(color);
    textColor = color;
  }


  /**
   * Sets a content view.
   * @param content The view to display alongside the text.
   * @param contentSize The width of the area for the content view.
   * @param text The text label to display.
   */
  public void layoutWithLabel(View content, int contentSize, String text) {
    this.content = content;
    label.setText(text);
    int width = LayoutHelper.getViewWidth (this);
    int height = LayoutHelper.getViewHeight(this);
    LinearLayout.LayoutParams lp =
        (LinearLayout.LayoutParams) this.content.getLayoutParams();
    // This centres the content horizontally within contentSize, using its height as its width, so
    // the content is treated as square. For example, 60 and 40 give a margin of 10.
    lp.leftMargin = (int) (0.5f * (contentSize - LayoutHelper.getViewHeight(content)));
    // This centres the content vertically within this layout's current height.
    lp.topMargin = (int) (0.5f * (height - LayoutHelper.getViewHeight(content)));

    LayoutHelper.setMargins  (this.content, lp.leftMargin, lp.topMargin);
    // The content is added before the label so that it sits first in the horizontal row.
    LayoutHelper.addViewSafely(this, this.content);
    // This value is passed to linearParams as its first argument, and the label width is width
    // minus contentSize.
    int labelWidth = contentSize - (lp.leftMargin + lp.width);
    LayoutParams layoutParams = LayoutHelper.linearParams(labelWidth, 0, width - contentSize, LayoutParams.MATCH_PARENT);
    label.setLayoutParams(layoutParams);
    LayoutHelper.addViewSafely(this, label);
}


  /* (non-Javadoc)
   * @see android.view.View#performClick()
   */
  @Override
  public boolean performClick() {
    return super.performClick();
  }

}
