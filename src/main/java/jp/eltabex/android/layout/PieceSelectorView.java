/*
 * Shows one horizontal row of ShapeViews, one for each choice of the currently selected piece, and
 * lets a finger drag across the row to pick a choice. setData supplies the pieces and their choice
 * arrays and resets every piece's pick. setSelectedIndexes rebuilds the row only when the piece
 * changes, and always re-marks the picked choice by opacity. A touch on any shape is turned into a
 * choice index from the finger's position across the whole bar, written into selectedIndexes and
 * reported to the listener. setSelectedIndexes must have run with a valid piece before any touch
 * or marking, since both read selectedIndexes[selectedIndex].
 */
package jp.eltabex.android.layout;

import static jp.eltabex.android.layout.LayoutHelper.addViewSafely;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.StrokeSettings;

/**
 * Swatch bar: one row with the choices of the selected piece. selectedIndexes holds the chosen
 * choice of every piece. A touch reports action 1 (drag start), 3 with each newly chosen index,
 * and 2 (drag end).
 */
public final class PieceSelectorView extends LinearLayout implements View.OnTouchListener {
	public SelectionListener listener = null;
	public StrokeSettings[] pieces = new StrokeSettings[0];
	private StrokeSettings[][] choices = new StrokeSettings[0][];
	public int[] selectedIndexes = null;
	public int selectedIndex = -1;
	private int pieceMode = 0;
	public PieceSelectorView (Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}
	/** Row height in dp. */
	public static int getRowHeight () {
		return 50;
	}
	/** Height the bar takes at the given width, never more than maxHeight. */
	public final int measureHeight (int width, int maxHeight) {
		// The height is one row, scaled from dp by Dimens.scale and clipped to maxHeight; the
		// width does not affect it.
		return Math.min(Dimens.scale(getRowHeight()), maxHeight);
	}
	/** pieces[i] owns the choices items[i]. */
	public final void setData (StrokeSettings[] pieces, StrokeSettings[][] items) {
		this.pieces = pieces;
		this.choices = items;
		// A fresh zeroed array, so every piece starts with its first choice picked. Setting
		// selectedIndex to -1 means the next setSelectedIndexes always rebuilds the row.
		selectedIndexes = new int[pieces.length];
		selectedIndex = -1;
	}
	/** Colour of the choices' shapes. */
	public final void setPieceMode (int color) {
		// Kept so that shapes built later by setSelectedIndexes get the same colour.
		pieceMode = color;
		for (int i = 0; i < getChildCount(); i++) {
			((ShapeView) getChildAt(i)).setColor(color);
		}
	}
	public final void setSelectedIndexes (int index, int[] indexes) {
		// The array is taken as given, so later touches write into the caller's array.
		selectedIndexes = indexes;
		// The row is rebuilt only when the piece changes, so a change of picks alone keeps the
		// existing views.
		if (index != selectedIndex) {
			selectedIndex = index;
			removeAllViews();
			// An out-of-range index, or a piece without choices, leaves the row empty.
			if (index >= 0 && index < choices.length && choices[index] != null) {
				for (StrokeSettings choice:choices[index]) {
					ShapeView shape = new ShapeView(getContext());
					shape.setState(choice);
					shape.setColor(pieceMode);
					shape.setOnTouchListener(this);
					addViewSafely(this, shape);
					// Zero width with weight 1 gives every choice an equal share of the bar.
					shape.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
				}
			}
		}
		markChoice();
	}
	private void markChoice () {
		for (int i = 0; i < getChildCount(); i++) {
			// The picked choice is fully opaque and the others are dimmed to 0.4.
			getChildAt(i).setAlpha(i == selectedIndexes[selectedIndex] ? 1f : 0.4f);
		}
	}
	@Override public final boolean onTouch (View v, MotionEvent e) {
		final int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && listener != null) {
			listener.onSelect(this, selectedIndex, 1, true);
		}
		final int count = getChildCount();
		// Adding v.getLeft() moves the touch x from the touched shape into bar coordinates, so a
		// drag that leaves its first shape still maps across the whole bar. For example, with 4
		// shapes on a 400px bar, x 30 in the shape at left 200 gives 230*4/400 = 2. Math.max
		// avoids dividing by a zero width before layout.
		int index = (int) ((v.getLeft() + e.getX()) * count / Math.max(1, getWidth()));
		// Clamped so that a finger past either end picks the first or the last choice.
		index = Math.max(0, Math.min(count - 1, index));
		// Action 3 fires only when the pick actually changes, not on every move.
		if (index != selectedIndexes[selectedIndex]) {
			selectedIndexes[selectedIndex] = index;
			markChoice();
			if (listener != null) listener.onSelect(this, index, 3, true);
		}
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
			listener.onSelect(this, selectedIndex, 2, true);
		}
		// Always consumes the event, so the shape keeps receiving the moves and the up of the
		// drag.
		return true;
	}
	public interface SelectionListener {
		public void onSelect (PieceSelectorView view, int index, int action, boolean refresh);
	}
}
