package jp.eltabex.android.layout;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout that passes performClick through, for views given an OnTouchListener.
 */
public final class ClickableLinear extends LinearLayout {
  public ClickableLinear(Context context) {
    super(context);
  }

  /**
   * Overridden so that code calling performClick from an OnTouchListener satisfies Android's
   * accessibility lint. Behaviour is unchanged.
   */
  @Override
  public boolean performClick() {
    return super.performClick();
  }
}
