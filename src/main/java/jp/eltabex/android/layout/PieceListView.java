/*
 * Builds captioned ShapeView items from stroke settings and labels, keeps them in items in the
 * order they were added, and reports clicks as item indices to listener. addItems creates each
 * item, tags it and attaches it to this layout; arrangeItems then hands the same list to
 * LayoutHelper.layoutViewsEvenly. The other methods recolor, hide, show, enable or refill items by
 * their position in items. Each tag is items.size() at the moment the item is made, so a tag
 * always equals the item's index, and onClick and findItemByTag depend on that.
 */
package jp.eltabex.android.layout;

import static jp.eltabex.android.layout.LayoutHelper.addViewSafely;
import static jp.eltabex.android.layout.LayoutHelper.setClickListenerSilent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.drawing.StrokeSettings;

/**
 * Row of captioned shape previews. Each item is tagged with its index, and a click reports that
 * index to the listener.
 */
public final class PieceListView extends LinearLayout implements View.OnClickListener {
	public ItemClickListener listener = null;
	public final ArrayList<CaptionedLayout> items = new ArrayList<CaptionedLayout>();
	public PieceListView (Context context) {
		super(context);
	}
	/**
	 * Fills a widths array of states.length with the one width and delegates, so labels still
	 * needs at least states.length entries.
	 */
	public final void addItems (StrokeSettings[] states, String[] labels, int width, int height) {
		final int[] widths = new int[states.length];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = width;
		}
		addItems(states, labels, widths, height);
	}
	/**
	 * Appends after any existing items, so a second call keeps counting: two items followed by
	 * three more gives tags 2, 3 and 4.
	 */
	public final void addItems (StrokeSettings[] states, String[] labels, int[] widths, int height) {
		for (int i = 0; i < states.length; i++) {
			ShapeView shape = new ShapeView(getContext());
			shape.setState(states[i]);
			final CaptionedLayout item = CaptionedLayout.create(getContext(), shape, labels[i], widths[i], height);
			// Taken before items.add, so the first item gets tag 0.
			item.setTag(items.size());
			setClickListenerSilent(item, this);
			addViewSafely(this, item);
			items.add(item);
		}
	}
	public final void arrangeItems (int width, int left, int right, int height) {
		final View[] views = items.toArray(new View[items.size()]);
		LayoutHelper.layoutViewsEvenly(this, views, width, left, right, height);
	}
	/**
	 * findViewWithTag compares tags with equals, so the autoboxed int matches the Integer stored
	 * by addItems.
	 */
	public final CaptionedLayout findItemByTag (int tag) {
		return (CaptionedLayout) findViewWithTag(tag);
	}
	/**
	 * The cast holds for items built by addItems, whose content is always a ShapeView.
	 */
	public final void setItemColor (int index, int color) {
		((ShapeView) items.get(index).content).setColor(color);
	}
	public final void applyColors (ColorScheme scheme) {
		for (CaptionedLayout item:items) {
			((ShapeView) item.content).setColor(scheme.primary);
			item.setLabelColor(scheme.primary);
		}
	}
	/**
	 * Throws on an empty list, as does setLabeledPiece.
	 */
	public final void setFirstItemBackground (Drawable background) {
		items.get(0).content.setBackground(background);
	}
	/**
	 * Hides every item; showItem brings single items back.
	 */
	public final void clearItems () {
		for (CaptionedLayout item:items) {
			item.setVisibility(View.GONE);
		}
	}
	public final void setItemsEnabled (boolean enabled) {
		for (CaptionedLayout item:items) {
			item.setEnabled(enabled);
		}
	}
	public final void showItem (int index) {
		items.get(index).setVisibility(View.VISIBLE);
	}
	/**
	 * Puts a shape and its caption into the first item.
	 */
	public final void setLabeledPiece (StrokeSettings state, String label) {
		final CaptionedLayout item = items.get(0);
		((ShapeView) item.content).setState(state);
		item.label.setText(label);
		item.content.invalidate();
	}
	@Override public final void onClick(View v) {
		// Unboxes the Integer tag set in addItems; a click with no listener is dropped.
		if (listener != null) listener.onItemClick(this, (Integer)v.getTag());
	}
	public interface ItemClickListener {
		public void onItemClick (PieceListView view, int index);
	}
}
