/*
 * Static helpers for building and positioning Android views in code: reading and writing a view's
 * width, height and left/top margins through its layout params, creating spacers and background
 * drawables, reparenting views, scrolling a horizontal strip, and laying out a row. Most setters
 * share one pattern: they reuse the view's existing params cast to MarginLayoutParams, or start
 * from fresh zero-sized ones, then reassign them so the view lays out again. The add helpers first
 * call detachFromParent, so a view can move between containers without addView rejecting it.
 * layoutViewsEvenly and scrollToPosition measure views through getViewWidth.
 */
package jp.eltabex.android.layout;

import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.widget.Space;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jp.eltabex.android.Dimens;

public final class LayoutHelper {

	/**
	 * Replaces zero or negative values with 1.0f and passes positive values through, e.g. -3 gives
	 * 1.0f and 2.5f gives 2.5f.
	 */
	public static float ensurePositive(float value) {
		return (value <= 0.0f) ? 1.0f : value;
	}

	/**
	 * Returns the smaller of Dimens.getMaxWidth() and ratio, with ratio halved first when count
	 * exceeds one; e.g. count 2 and ratio 800 give 400, or the max width if that is smaller.
	 */
	public static int capLimit(int count, int ratio) {
		int maxWidth = Dimens.getMaxWidth();
		if (count > 1) {
			ratio = (int) (ratio * 0.5f);
		}
		return (maxWidth > ratio) ? ratio : maxWidth;
	}

	/**
	 * Reads only indices 0 to 2, so views needs at least three entries; null entries count as 0
	 * through getViewWidth.
	 */
	public static int sumWidths(View[] views, int spacing, int padding) {
		int total = 0;
		for (int i = 0; i < 3; i++) {
			View view = views[i];
			if (view instanceof ViewGroup) {
				total += getViewWidth((ViewGroup) view);
			} else {
				total += getViewWidth(view);
			}
		}
		return total + spacing + padding;
	}

	/**
	 * The color field is set directly on the GradientRingDrawable.
	 */
	public static Drawable createShapeDrawable(int color) {
		GradientRingDrawable drawable = new GradientRingDrawable();
		drawable.color = color;
		return drawable;
	}

	/**
	 * Background in color, drawn in pressedColor while pressed.
	 */
	public static Drawable createBackground(int color, int pressedColor) {
		// StateListDrawable uses the first state set that matches, and the empty set matches every
		// state, so the pressed entry must be added before it.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, createShapeDrawable(pressedColor));
		drawable.addState(new int[0], createShapeDrawable(color));
		return drawable;
	}

	public static Drawable createGradientBackground(int[] colors, int radius, int inset) {
		GradientRingDrawable drawable = new GradientRingDrawable();
		drawable.setGradientColors(colors, radius, inset);
		return drawable;
	}

	/**
	 * The spacer is only built with the parent's context and is not added to it; size is the width
	 * and total is the height.
	 */
	public static Space createSpacer(LinearLayout parent, int size, int total) {
		Space spacer = new Space(parent.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, total);
		spacer.setLayoutParams(params);
		return spacer;
	}

	/**
	 * Only the left and top margins are set; right and bottom stay at their defaults.
	 */
	public static LinearLayout.LayoutParams linearParams(int left, int top, int w, int h) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}

	public static FrameLayout.LayoutParams frameParams(int left, int top, int w, int h) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}

	public static void detachFromParent(View view) {
		// Views with no parent are left alone, so calling this on a detached view is harmless.
		if (view != null && view.getParent() != null && (view.getParent() instanceof ViewGroup)) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * width and height are the point to center on rather than sizes: each margin is that
	 * coordinate minus half the params size, e.g. params width 100 and width 300 give a left
	 * margin of 250. Existing params must be MarginLayoutParams or the cast throws, and fresh
	 * params have size 0, so the margin equals the coordinate.
	 */
	public static void centerView(View view, float width, float height) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.leftMargin = (int) ((-0.5f * params.width) + width);
		params.topMargin = (int) ((-0.5f * params.height) + height);
		view.setLayoutParams(params);
	}

	public static void setWidth(View view, int width) {
		if (view == null) {
			return;
		}
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.width = width;
		view.setLayoutParams(params);
	}

	public static void setMargins(View view, int left, int top) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.leftMargin = left;
		params.topMargin = top;
		view.setLayoutParams(params);
	}

	/**
	 * A positive layout-param width wins over the measured width, so fixed sizes are reported
	 * before the first layout pass; MATCH_PARENT and WRAP_CONTENT are negative and fall through to
	 * getWidth().
	 */
	public static int getViewWidth(View view) {
		if (view == null) {
			return 0;
		}
		if (view.getLayoutParams() != null && view.getLayoutParams().width > 0) {
			return view.getLayoutParams().width;
		}
		return view.getWidth();
	}

	public static void setBounds(View view, int x, int y, int width, int height) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	public static void setClickListenerSilent(View view, View.OnClickListener listener) {
		view.setOnClickListener(listener);
		// Turns off the click sound for this view only; the listener is set as usual.
		view.setSoundEffectsEnabled(false);
	}

	public static void setInvisible(View view, boolean invisible) {
		if (view == null) {
			return;
		}
		// Visibility and enabled state move together, and only when the visibility actually
		// changes; a GONE view asked to become invisible becomes INVISIBLE and disabled.
		if (invisible) {
			if (view.getVisibility() != View.INVISIBLE) {
				view.setVisibility(View.INVISIBLE);
				view.setEnabled(false);
			}
		} else if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
		}
	}

	public static Drawable createStrokeDrawable(int color) {
		GradientRingDrawable drawable = new GradientRingDrawable();
		drawable.color = color;
		// Stroke width 2 and STROKE style make the ring outlined rather than filled.
		drawable.strokeWidth = 2;
		drawable.strokeStyle = Paint.Style.STROKE;
		return drawable;
	}

	public static void addViewSafely(ViewGroup parent, View view) {
		if (parent == null || view == null) {
			return;
		}
		detachFromParent(view);
		parent.addView(view);
	}

	public static void setLeftMargin(View view, int left) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.leftMargin = left;
		view.setLayoutParams(params);
	}

	public static void setSize(View view, int width, int height) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * Same rule as getViewWidth: a positive layout-param height wins, otherwise the measured
	 * height.
	 */
	public static int getViewHeight(View view) {
		if (view == null) {
			return 0;
		}
		if (view.getLayoutParams() != null && view.getLayoutParams().height > 0) {
			return view.getLayoutParams().height;
		}
		return view.getHeight();
	}

	public static void setHeight(View view, int height) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.height = height;
		view.setLayoutParams(params);
	}

	public static void setCenteredWidth(View view, int width, int parentWidth) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		// Centers horizontally in parentWidth, e.g. width 200 in 600 gives a left margin of 200.
		params.leftMargin = (int) (0.5f * (parentWidth - width));
		params.width = width;
		view.setLayoutParams(params);
	}

	public static void addViewAt(ViewGroup parent, View view, int index) {
		detachFromParent(view);
		try {
			// Indexes at or past the child count append instead.
			if (parent.getChildCount() <= index) {
				parent.addView(view);
			} else {
				parent.addView(view, index);
			}
		} catch (IndexOutOfBoundsException ignored) {
		}
	}

	public static void addViewAfter(ViewGroup parent, View view, View after) {
		if (view == null) {
			return;
		}
		detachFromParent(view);
		// A null anchor appends the view at the end.
		if (after == null) {
			parent.addView(view);
			return;
		}
		int index = -1;
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) == after) {
				index = i;
				break;
			}
		}
		// When the anchor is not a child, index stays -1, which addView treats as appending;
		// otherwise the view goes right after the anchor.
		if (index == -1) {
			parent.addView(view, index);
		} else {
			parent.addView(view, index + 1);
		}
	}

	public static void setEnabledState(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	public static void scrollToPosition(HorizontalScrollView scrollView, ViewGroup content, float targetX, boolean animate) {
		float viewWidth = getViewWidth(scrollView);
		float contentWidth = getViewWidth(content);
		// Equal widths mean there is nothing to scroll.
		if (viewWidth == contentWidth) {
			return;
		}

		PointF scroll = new PointF(scrollView.getScrollX(), scrollView.getScrollY());
		// Puts targetX at the center of the viewport, then clamps to [0, contentWidth -
		// viewWidth]; e.g. viewport 400, content 1000 and target 900 give 700, clamped to 600.
		scroll.x = new PointF(targetX, 0.0f).x - (viewWidth * 0.5f);
		if (scroll.x < 0.0f) {
			scroll.x = 0.0f;
		} else if (viewWidth + scroll.x > contentWidth) {
			scroll.x = contentWidth - viewWidth;
		}

		if (animate) {
			// Animates the scrollX property over 250 ms; the non-animated branch keeps the current
			// scrollY.
			ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollX", (int) scroll.x);
			animator.setDuration(250L);
			animator.start();
		} else {
			scrollView.scrollTo((int) scroll.x, (int) scroll.y);
		}
	}

	public static void scrollToView(HorizontalScrollView scrollView, ViewGroup content, View target, boolean animate) {
		// Scrolls to the horizontal center of target, which must be a laid-out child of content
		// for getLeft() to match content coordinates.
		LayoutHelper.scrollToPosition(scrollView, content, target.getLeft() + (0.5f * getViewWidth(target)), animate);
	}

	// Rebuilds the row with equal spacers between the visible views and fixed spacers at both ends.
	public static void layoutViewsEvenly(LinearLayout parent, View[] views, float maxWidth, int leftWidth, int rightWidth, int height) {
		// The row is rebuilt from scratch each call, and views must hold at least one entry
		// because the last element is read unconditionally.
		parent.removeAllViews();
		int count = views.length;
		int totalWidth = 0;
		int visibleCount = 0;

		for (View v : views) {
			if (v instanceof ViewGroup) {
				if (((ViewGroup) v).getVisibility() == View.VISIBLE) {
					totalWidth += getViewWidth((ViewGroup) v);
					visibleCount++;
				}
			} else if (v instanceof Space || v.getVisibility() == View.VISIBLE) {
				totalWidth += getViewWidth(v);
				visibleCount++;
			}
		}

		// With one visible view there is no gap between views, so the spacer width is zero.
		int spacerWidth = visibleCount > 1
				? (int) ((maxWidth - (totalWidth + leftWidth + rightWidth)) / (visibleCount - 1))
				: 0;
		// Negative gaps, when the views overflow maxWidth, are clamped to zero rather than
		// overlapping.
		if (spacerWidth < 0) {
			spacerWidth = 0;
		}

		// currentLeft accumulates the left spacer plus each placed view and gap, so the filler
		// before the last element can be computed.
		int currentLeft = 0;
		if (leftWidth > 0) {
			Space spacer = new Space(parent.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(leftWidth, height);
			spacer.setLayoutParams(params);
			addViewSafely(parent, spacer);
			currentLeft += leftWidth;
		}

		ViewGroup lastViewGroup;
		View lastView;
		LinearLayout.LayoutParams params;
		for (int i = 0; i < count - 1; i++) {
			View v = views[i];
			if (v instanceof ViewGroup) {
				lastViewGroup = (ViewGroup) v;
				if (lastViewGroup.getVisibility() != View.VISIBLE) {
					continue;
				}
				// Existing params must be LinearLayout.LayoutParams or the cast throws; missing
				// params are made from the current measured size.
				params = (LinearLayout.LayoutParams) lastViewGroup.getLayoutParams();
				if (params == null) {
					params = new LinearLayout.LayoutParams(lastViewGroup.getWidth(), lastViewGroup.getHeight());
				}
				lastViewGroup.setLayoutParams(params);
				addViewSafely(parent, lastViewGroup);
				currentLeft += params.width;
			} else if (v instanceof Space || v.getVisibility() == View.VISIBLE) {
				lastView = v;
				params = (LinearLayout.LayoutParams) lastView.getLayoutParams();
				if (params == null) {
					params = new LinearLayout.LayoutParams(lastView.getWidth(), lastView.getHeight());
				}
				lastView.setLayoutParams(params);
				addViewSafely(parent, lastView);
				currentLeft += params.width;
			} else {
				continue;
			}

			// A gap follows every visible view among the first count - 1, so the last element
			// needs none before it.
			if (spacerWidth > 0) {
				Space spacer = new Space(parent.getContext());
				LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(spacerWidth, height);
				spacer.setLayoutParams(spacerParams);
				addViewSafely(parent, spacer);
				currentLeft += spacerWidth;
			}
		}

		View lastElement = views[count - 1];
		View finalChild;
		if (lastElement instanceof ViewGroup) {
			finalChild = (ViewGroup) lastElement;
			params = (LinearLayout.LayoutParams) finalChild.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(finalChild.getWidth(), finalChild.getHeight());
			}
			// Fills whatever is left so the last element ends at maxWidth - rightWidth; e.g.
			// maxWidth 1000, ends 50 each, three views of 200 and gaps of 150 give currentLeft 750
			// and remaining 0.
			int remaining = (int) maxWidth - params.width - rightWidth - currentLeft;
			if (remaining > 0) {
				Space spacer = new Space(parent.getContext());
				LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(remaining, height);
				spacer.setLayoutParams(spacerParams);
				addViewSafely(parent, spacer);
			}
			finalChild.setLayoutParams(params);
		} else {
			finalChild = lastElement;
			params = (LinearLayout.LayoutParams) finalChild.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(finalChild.getWidth(), finalChild.getHeight());
			}
			int remaining = (int) maxWidth - params.width - rightWidth - currentLeft;
			if (remaining > 0) {
				Space spacer = new Space(parent.getContext());
				LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(remaining, height);
				spacer.setLayoutParams(spacerParams);
				addViewSafely(parent, spacer);
			}
			finalChild.setLayoutParams(params);
		}
		// The last element is added even when it is not visible.
		addViewSafely(parent, finalChild);

		if (rightWidth > 0) {
			Space spacer = new Space(parent.getContext());
			params = new LinearLayout.LayoutParams(rightWidth, height);
			spacer.setLayoutParams(params);
			addViewSafely(parent, spacer);
		}
	}

	public static void setLeftMarginAndWidth(View view, int left, int width) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.leftMargin = left;
		params.width = width;
		view.setLayoutParams(params);
	}

	public static void setTopMarginAndHeight(View view, int top, int height) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.topMargin = top;
		params.height = height;
		view.setLayoutParams(params);
	}

	public static void setTopMargin(View view, int top) {
		ViewGroup.MarginLayoutParams params = view.getLayoutParams() != null
				? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
				: new ViewGroup.MarginLayoutParams(0, 0);
		params.topMargin = top;
		view.setLayoutParams(params);
	}

	/**
	 * The radius is in pixels; the shape keeps GradientDrawable's default rectangle.
	 */
	public static GradientDrawable createRoundedDrawable(int radius, int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(radius);
		drawable.setColor(color);
		return drawable;
	}

	/**
	 * True for any parent, not only ViewGroups.
	 */
	public static boolean hasParent(View view) {
		return view != null && view.getParent() != null;
	}
}
