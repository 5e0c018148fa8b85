package jp.eltabex.android.layout;

import android.content.Context;
import android.widget.LinearLayout;

/** Scroll view holding a linear layout container.
 * @see {@link DelayedScrollView}, {@link LinearLayout} */
public final class TrackScrollView extends DelayedScrollView {
  public interface Callback {
  }

  private Callback listener2 = null;
  /** Layout container. */
  LinearLayout content = null;

  /**
   * Initializes with a display area and internal container.
   */
  public TrackScrollView(Context context) {
    // The byte argument selects this superclass constructor and is passed as zero.
    super(context, (byte) 0);
    content = new LinearLayout(context);
    content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    LayoutHelper.addViewSafely(this, content);
  }
}
