/*
 * Holds a row of captioned reset items that it rebuilds from ResetItem settings, and reports taps
 * on them through a listener. setItems fills the items list, and layoutItems and hideItem read
 * that list, so they act on whatever setItems last built. onClick maps a tapped view back to its
 * list position through the Integer tag that setItems assigns.
 */
package jp.eltabex.android.layout;

import static jp.eltabex.android.layout.LayoutHelper.addViewSafely;
import static jp.eltabex.android.layout.LayoutHelper.setClickListenerSilent;
import static jp.eltabex.android.layout.LayoutHelper.setEnabledState;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ResetBar extends LinearLayout implements View.OnClickListener {
	public Listener listener = null;
	public final ArrayList<CaptionedLayout> items = new ArrayList<CaptionedLayout>();
	public ResetBar (Context context) {
		super(context);
	}
	/**
	 * Out-of-range indexes are ignored. INVISIBLE keeps the item's slot in the layout, so the
	 * remaining items do not shift, and the item's controls are disabled as well.
	 */
	public final void hideItem (int index) {
		if (index < 0 || index >= items.size()) return;
		final CaptionedLayout item = items.get(index);
		item.setVisibility(View.INVISIBLE);
		item.setAllEnabled(false);
	}
	/**
	 * Copies the list into an array because layoutViewsEvenly is given a View array.
	 */
	public final void layoutItems (int pageW, int pageH, int itemW, int itemH) {
		LayoutHelper layoutHelper = new LayoutHelper();
		final int count = items.size();
		final View[] views = new View[count];
		for (int i = 0; i < count; i++) {
			views[i] = items.get(i);
		}
		LayoutHelper.layoutViewsEvenly(this, views, pageW, pageH, itemW, itemH);
	}
	public final void setItemsEnabled (boolean on) {
		setEnabledState(this, on);
		for (CaptionedLayout item:items) {
			item.setAllEnabled(on);
		}
	}
	/**
	 * Releases and drops the previous items before building new ones. The resets, labels and icons
	 * arrays must each hold at least two entries. An entry with an image is shown as a bitmap
	 * view; otherwise it is drawn as a shape from its stroke settings.
	 */
	public final void setItems (ResetItem[] resets, String[] labels, int[] icons, int shapeDarkColor) {
		Context context = getContext();
		removeAllViews();
		for (CaptionedLayout item:items) {
			item.release();
		}
		items.clear();
		for (int i = 0; i < 2; i++) {
			final ResetItem ki = resets[i];
			final View v;
			if (ki.image == null) {
				ShapeView shape = new ShapeView(context);
				shape.setState(ki);
				v = shape;
			} else {
				DrawGuardView canvas = new DrawGuardView(context);
				canvas.setImageBitmap(ki.image);
				v = canvas;
			}
			final CaptionedLayout layout = CaptionedLayout.create(getContext(), v, labels[i], icons[i], shapeDarkColor);
			// Only items with a non-negative offsetY get a tag and a click listener. The tag is
			// the item's index in the list, so it matches the item positions used elsewhere.
			if (ki.offsetY >= 0) {
				layout.setTag(i);
				setClickListenerSilent(layout, this);
			}
			addViewSafely(this, layout);
			items.add(layout);
		}
	} // setItems()
	/**
	 * Taps are ignored while the bar is disabled. Only layouts registered in setItems send clicks
	 * here, and each of those carries its Integer index tag.
	 */
	@Override public final void onClick(View v) {
		if (isEnabled() == false) return;
		if (listener != null) listener.onItemClick(this, (Integer)v.getTag());
	}
	public interface Listener {
		public void onItemClick (ResetBar self, int which_item);
	}
}
