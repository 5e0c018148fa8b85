package jp.eltabex.android.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.settings.BitmapUtils;

/** Linear layout that displays a view and its caption.
 * @see {@link LinearLayout} */

public final class CaptionedLayout extends LinearLayout {

  public View content = null;
  public TextView label = null;
  /**
   * {@link #label}のtextColorの状態を収納。
   */
  @SuppressWarnings("unused")
  private int textColor = -1;

  public static CaptionedLayout create(Context context, View view, String text, int size1, int size2) {
    return createWithSpacing(context, view, text, size1, size2, Dimens.captionHeight());
  }

  private static CaptionedLayout createWithSpacing(Context context, View view, String text, int size1, int size2, int spacing) {
    MarginLayoutParams layout = LayoutHelper.linearParams(0, 0, size1, size2);
    CaptionedLayout captionedLayout = new CaptionedLayout(context);
    captionedLayout.setLayoutParams(layout);
    captionedLayout.setContent(view, text, spacing);
    return captionedLayout;
  }

  /**
   * Only DrawGuardView content holds a bitmap to recycle here, and other content is left alone.
   */
  public final void release() {
    if (content != null && content instanceof DrawGuardView) {
      BitmapUtils.recycleImageView((DrawGuardView) content);
    }
  }

  /**
   * Create caption area.
   * @param context Context to use.
   */
  public CaptionedLayout(Context context) {
    super(context);
    setOrientation(VERTICAL);
    label = new TextView(context);
    label.setTextColor (Dimens.getPrimaryTextColor());
    label.setBackgroundColor(0x00000000);
    label.setTextSize(Dimens.getSmallTextSize());
    label.setGravity(Gravity.CENTER);
  }

  /** Sets the text color for {@link #label}.
   * @param color ARGB 32bit integer. */
  public final void setLabelColor(int color) {
    label.setTextColor(color);
    textColor = color;
  }


  /**
   * Sets a content view.
   * @param content The view to display alongside the text.
   * @param text The text label to display on the view.
   * @param textHeight The height of the label.
   */
  public final void setContent(View content, String text, int textHeight) {
    this.content = content;
    label.setText(text);
    // This requires layout params to be set before the call; create does this before calling
    // setContent.
    MarginLayoutParams layout = (MarginLayoutParams) this.getLayoutParams();
    // A null caption takes no height, so the content gets the full height.
    if (text == null) {
      textHeight = 0;
    }
    // The content is a square with side equal to height minus caption height, centred
    // horizontally. For example, a layout 100 wide and 80 high with a 20 caption gives a 60 square
    // with a left margin of 20.
    int size = layout.height - textHeight;
    MarginLayoutParams lp = LayoutHelper.linearParams((int) (0.5f * (layout.width - size)), 0, size, size);
    this.content.setLayoutParams(lp);
    LayoutHelper.addViewSafely(this, this.content);
    label.setLayoutParams(new LayoutParams(layout.width, textHeight));
    LayoutHelper.addViewSafely(this, label);
  }


  public final void setAllEnabled(boolean enabled) {
    LayoutHelper.setEnabledState(this, enabled);
    LayoutHelper.setEnabledState(content, enabled);
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }
}
