package jp.eltabex.android.layout;

import android.content.Context;
import android.widget.LinearLayout;

/** Scroll view holding a piece list; a picked item's index goes to the selection listener.
 * @see {@link DelayedScrollView}, {@link PieceListView} */
public final class TrackScrollView extends DelayedScrollView implements PieceListView.ItemClickListener {
  public interface IndexListener {
    void onIndexSelected(int index);
  }

  public IndexListener selectionListener = null;
  /** Layout container. */
  public PieceListView itemList = null;

  /**
   * Initializes with a display area and internal container.
   */
  public TrackScrollView(Context context) {
    // The byte argument selects this superclass constructor and is passed as zero.
    super(context, (byte) 0);
    itemList = new PieceListView(context);
    itemList.listener = this;
    itemList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    LayoutHelper.addViewSafely(this, itemList);
  }

  public final void setColors(ColorScheme scheme) {
    setBackgroundColor(scheme.background);
    itemList.applyColors(scheme);
  }

  /** Scrolls the item tagged index into view. */
  public final void setSelection(int index, boolean animate) {
    CaptionedLayout item = itemList.findItemByTag(index);
    if (item != null) {
      LayoutHelper.scrollToView(this, itemList, item, animate);
    }
  }

  @Override
  public final void onItemClick(PieceListView view, int index) {
    if (selectionListener != null) {
      selectionListener.onIndexSelected(index);
    }
  }
}
