/*
 * Lays out a vertical column of ten prebuilt SlidingPanel rows plus an optional reset button, and
 * relays panel events to a listener keyed by each panel's tag index. bindItems fills and attaches
 * the first five rows, detaches the rest and returns the column's nominal height; setItemWidth
 * sizes all ten rows. While a panel is dismissed the other rows are hidden and the background
 * turns transparent, and onRelease restores them.
 */
package jp.eltabex.android.layout;

import static jp.eltabex.android.layout.LayoutHelper.addViewSafely;
import static jp.eltabex.android.layout.LayoutHelper.detachFromParent;
import static jp.eltabex.android.layout.LayoutHelper.getViewHeight;
import static jp.eltabex.android.layout.LayoutHelper.setClickListenerSilent;
import static jp.eltabex.android.layout.LayoutHelper.setEnabledState;
import static jp.eltabex.android.layout.LayoutHelper.setInvisible;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.Dimens;

public final class SliderBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener, SlidingPanel.SlidingPanelListener {
	public Listener listener = null;
	public final ArrayList<SlidingPanel> items = new ArrayList<SlidingPanel>();
	private Button resetButton = null;
	private ColorScheme theme = new ColorScheme();
	public boolean showResetButton = false;
	public SliderBar(Context context) {
		super(context);
		buildItems(context);
	}
	/**
	 * The reset button is built here but not attached; bindItems adds it only when showResetButton
	 * is set.
	 */
	private void buildItems (Context context) {
		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.WRAP_CONTENT;
		int buttonHeight = Dimens.getIconHeight();
		setOrientation(LinearLayout.VERTICAL);
		setOnTouchListener(this);
		// Each panel is tagged with its index so callbacks can report which row fired.
		for (int i = 0; i < 10; i++) {
			SlidingPanel item = new SlidingPanel(context);
			item.setTag(i);
			item.listener = this;
			item.setLayoutParams(new LayoutParams(width, height));
			addViewSafely(this, item);
			items.add(item);
		}
		Button button = new Button(context);
		button.setTag(-1);
		button.setTextColor(Dimens.getPrimaryTextColor());
		button.setBackgroundColor(Dimens.getPrimaryBaseColor());
		button.setTextSize(Dimens.getMediumTextSize());
		button.setGravity(Gravity.CENTER);
		button.setLayoutParams(new LayoutParams(width, buttonHeight));
		setClickListenerSilent(button, this);
		resetButton = button;
	}
	/**
	 * A true flag hides every panel except the one at index without and clears the background;
	 * false shows them again over the theme background. The same flag is passed to setInvisible
	 * for the reset button.
	 */
	private void setItemsVisible (boolean visible, int without) {
		int vis = View.VISIBLE;
		if (visible) {
			vis = View.INVISIBLE;
			setBackgroundColor(Color.TRANSPARENT);
		} else {
			setBackgroundColor(theme.background);
		}
		for (int i = 0; i < items.size(); i++) {
			if (without != i) items.get(i).setVisibility(vis);
		}
		setInvisible(resetButton, visible);
	}
	/**
	 * 先頭の5項目に値をセットして残りを外し、showResetButtonがtrueならリセットボタンも追加する
	 * @return 追加した項目の高さの合計
	 */
	public final int bindItems (CellData[] cells, String[] sections, String[] labels) {
		// Each attached row counts as one small touch target toward the returned height, e.g. five
		// rows of 48 give 240 before the button is added.
		int height = Dimens.getTouchTargetSmall();
		int out = 0;
		int limit = Math.min(5, 10);
		for (int i = 0; i < limit; i++) {
			SlidingPanel panel = items.get(i);
			out += height;
			// cells, sections and labels must each hold at least five entries.
			panel.setGradientColors(cells[i].gradientColors);
			panel.setMaxValue(cells[i].max);
			panel.setValue(cells[i].value, false);
			panel.setTitle(sections[i]);
			panel.setSubtitle(labels[i]);
			addViewSafely(this, panel);
		}
		for (int i = 5; i < 10; i++) {
			detachFromParent(items.get(i));
		}
		if (showResetButton) {
			addViewSafely(this, resetButton);
			out += getViewHeight(resetButton);
		} else {
			detachFromParent(resetButton);
		}
		return out;
	}
	/**
	 * Rows take the smaller of width and the maximum width and are centered by a left margin of
	 * half the leftover space. Example: width 1000 with a maximum of 600 gives pw 600 and a margin
	 * of 200.
	 */
	public final void setItemWidth (int width) {
		int maxWidth = Dimens.getMaxWidth();
		int height = Dimens.getTouchTargetSmall();
		int pw = maxWidth;
		if (pw >= width) pw = width;
		for (int i = 0; i < 10; i++) {
			SlidingPanel panel = items.get(i);
			panel.setLayoutParams(LayoutHelper.linearParams((int)((width - pw) * 0.5f), 0, pw, LayoutParams.WRAP_CONTENT));
			panel.layoutSlider(pw, height);
		}
	}
	public final void setItemText (int id, String text) {
		items.get(id).setSubtitle(text);
	}
	/**
	 * Hides the other rows while this panel is active, then notifies onItemPicked.
	 */
	@Override public final void onDismiss(SlidingPanel p) {
		setItemsVisible(true, (Integer)p.getTag());
		if (listener != null) listener.onItemPicked();
	}
	@Override public final void onValueChanged(SlidingPanel p, int value) {
		if (listener != null) listener.onItemChanged((Integer)p.getTag(), value);
	}
	/**
	 * @see SlidingPanel.SlidingPanelListener#onRelease(SlidingPanel,int)
	 */
	@Override public final void onRelease(SlidingPanel p, int value) {
		// Restores all rows, then reports the final value together with the panel's index.
		setItemsVisible(false, (Integer)p.getTag());
		if (listener != null) listener.onItemValueChanged((Integer)p.getTag(), value);
	}
	/**
	 * A panel's confirm reports that panel's own index, while the shared reset button reports 0.
	 */
	@Override public final void onConfirm(SlidingPanel p) {
		if (listener != null) listener.onResetClicked((Integer)p.getTag());
	}
	public final void setTheme (ColorScheme cs) {
		theme = cs;
		setBackgroundColor(theme.background);
		resetButton.setTextColor(theme.primary);
		resetButton.setBackgroundColor(theme.background);
	}
	public final void setAllEnabled (boolean isEnabled) {
		setEnabledState(this, isEnabled);
		for (SlidingPanel item:items) {
			setEnabledState(item, isEnabled);
		}
	}
	public final void applyThemeToItems (ColorScheme cs) {
		for (int i = 0; i < 10; i ++) {
			items.get(i).applyColorScheme(cs);
		}
	}
	@Override public final void onClick(View v) {
		if (v.isEnabled() == false) return;
		if (v == resetButton) {
			if (listener != null) listener.onResetClicked(0);
		}
	}
	@Override public final boolean onTouch(View v, MotionEvent e) {
		// consume every touch on this layout
		return true;
	}
	public interface Listener {
		public void onItemPicked ();
		public void onItemChanged (int which_item, int new_value);
		public void onItemValueChanged (int which_item, int new_value);
		public void onResetClicked (int which_item);
	}
} // SliderBar
