/*
 * Draws a custom slider made of a rounded track, a circular thumb and two labels stacked in one
 * frame, and keeps the thumb position in step with an integer progress. A press inside the thumb
 * starts a drag, which reports start, each move's progress and the end to the listener; on release
 * the thumb snaps into place through setProgress. setProgress maps progress onto the track's free
 * width (trackWidth minus thumbWidth), either directly or through an animation whose end handler
 * commits the translation into layout params. trackWidth, thumbWidth and maxProgress must be set
 * before positions mean anything. Both directions of the mapping fall back to 0 when their divisor
 * is not positive.
 */
package jp.eltabex.android.layout;

import static jp.eltabex.android.layout.LayoutHelper.addViewSafely;
import static jp.eltabex.android.layout.LayoutHelper.frameParams;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.Dimens;

public final class SeekSlider extends FrameLayout implements View.OnTouchListener {
	public interface SeekSliderListener {
		public void onChanged();
		public void onDragStart();
		public void onDragEnd(SeekSlider view);
		public void onProgressChanged(int progress);
	}
	SeekSliderListener listener = null;
	TextView startLabel = null, endLabel = null;
	Track track = null;
	Thumb thumb = null;
	/**
	 * When true, touches outside a drag are not consumed; see the return value of onTouch.
	 */
	public boolean touchLocked = false;
	/**
	 * Pixel sizes behind the progress mapping; touchOffset is subtracted from the touch x to get
	 * the thumb's left edge.
	 */
	int trackWidth = 0, thumbWidth = 0, touchOffset = 0, maxProgress = 0; 
	private int spacing = 0;
	public int progress = 0;
	private int strokeWidth = 2;
	ColorScheme theme = new ColorScheme();
	private int color = Dimens.getPrimaryTextColor();
	/**
	 * When non-null, the track is filled with a left-to-right gradient of these colors and the
	 * thumb is drawn as an outline only.
	 */
	int[] gradientColors = null;
	private int paddingX = 10, paddingY = 10;
	/**
	 * Set only by an ACTION_DOWN that lands inside the thumb; it gates move and release handling.
	 */
	private boolean pressed = false;
	public SeekSlider(Context context) {
		super(context);
		setOnTouchListener(this);
		track = new Track(context);
		thumb = new Thumb(context);
		startLabel = new TextView(context);
		endLabel = new TextView(context);
		strokeWidth = Dimens.getLineWidth();
		paddingX = Dimens.scale(6);
		paddingY = Dimens.scale(6);
		startLabel.setTextSize(Dimens.getSmallTextSize());
		endLabel.setTextSize(Dimens.getSmallTextSize());
		addViewSafely(this, track);
		addViewSafely(this, startLabel);
		addViewSafely(this, endLabel);
		addViewSafely(this, thumb);
	}
	private void dispatchChange () {
		if (listener != null) listener.onChanged();	
	}
	void setAccentColor (int color) {
		this.color = color;
		startLabel.setTextColor(color);
		endLabel.setTextColor(color);
		track.invalidate();
		thumb.invalidate();
	}
	/**
	 * Example: progress 50 with maxProgress 100, trackWidth 300 and thumbWidth 40 gives startX =
	 * round(0.5 * 260) = 130.
	 */
	public final void setProgress (int progress, boolean animate) {
		this.progress = progress;
		int startX;
		if (maxProgress > 0) 
			startX = Math.round( (float)this.progress / (float)maxProgress * (float)(trackWidth - thumbWidth));
		else 
			startX = 0;
		int toX = startX + thumbWidth;
		// Without animation the new position is applied at once and onChanged fires synchronously.
		if (animate == false) {
			thumb.setLayoutParams(frameParams(startX, 0, thumbWidth, thumbWidth));
			dispatchChange();
		} else {
			color = theme.accent;
			startLabel.setTextColor(color);
			endLabel.setTextColor(color);
			track.invalidate();
			thumb.invalidate();
			// Animates translationX relative to the current left edge, so the thumb appears at
			// startX while its layout left stays unchanged until an end handler runs.
			ObjectAnimator thumbX = ObjectAnimator.ofFloat(thumb, "translationX", startX - thumb.getLeft());
			thumbX.setDuration(200);
			ObjectAnimator thumbR = ObjectAnimator.ofFloat(thumb, "right", toX);
			thumbR.setDuration(200);
			List<Animator> anis = new ArrayList<Animator>();
			anis.add(thumbX);
			AnimatorSet set = new AnimatorSet();
			set.addListener(new AnimatorListenerAdapter() {
				@Override public final void onAnimationCancel(Animator animation) {
					setAccentColor(theme.primary);
					// Folds the partial translation into the layout left and resets translation to
					// zero, so the thumb stays where it stopped and a later animation starts from
					// a real left edge.
					float trans = thumb.getTranslationX();
					int left = (int)(thumb.getLeft() + trans);
					thumb.setTranslationX(0);
					thumb.setLayoutParams(frameParams(left, 0, thumbWidth, thumbWidth));
					dispatchChange();
				}
				@Override public final void onAnimationEnd(Animator animation) {
					// Same commit as on cancel, landing the thumb at the target position.
					setAccentColor(theme.primary);
					float trans = thumb.getTranslationX();
					int left = (int)(thumb.getLeft() + trans);
					thumb.setTranslationX(0);
					thumb.setLayoutParams(frameParams(left, 0, thumbWidth, thumbWidth));
					dispatchChange();
				}
			});
			set.playTogether(anis);
			set.start();
		}
	}
	@Override public final boolean onTouch(View v, MotionEvent e) {
		// The thumb's left edge is the touch x minus touchOffset, clamped so the thumb stays
		// inside the track.
		int x = (int)e.getX();
		int l = x - touchOffset;
		if (l < 0) l = 0;
		else if (l + thumbWidth > trackWidth) l = trackWidth - thumbWidth;
		int r = l + thumbWidth;
		int top = 0;
		int bottom = thumbWidth;
		int newProgress;
		// Example: maxProgress 100, trackWidth 300, thumbWidth 40 and l 65 give round(100 * 65 /
		// 260) = 25. A thumb as wide as the track forces both progress and l to 0.
		if (trackWidth - thumbWidth > 0) 
			newProgress = Math.round( (float)maxProgress * (float)(l) / (float)(trackWidth - thumbWidth) );
		else {
			newProgress = 0;
			l = 0;
		}
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			MarginLayoutParams params = (MarginLayoutParams)thumb.getLayoutParams();
			// A drag starts only when the press lands strictly inside the thumb's current span,
			// taken from its left margin and width.
			if (params.leftMargin < x && x < params.leftMargin + params.width) {
				pressed = true;
				progress = newProgress;
				setAccentColor(theme.accent);
				if (listener != null) listener.onDragStart();
				// layout() moves the thumb directly without a layout pass; its params catch up
				// only on release through setProgress.
				thumb.layout(l, top, r, bottom);
			} else {
				pressed = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressed) {
				progress = newProgress;
				if (listener != null) listener.onProgressChanged(progress);
				thumb.layout(l, top, r, bottom);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (pressed) {
				setAccentColor(theme.primary);
				if (listener != null) listener.onDragEnd(this);
				// Snapping through setProgress brings the layout params in line with the final
				// position, and onChanged fires after onDragEnd.
				setProgress(newProgress, false);
			}
			break;
		}
		// Always consumes the event during a drag; otherwise touchLocked decides whether the event
		// is consumed.
		return pressed || touchLocked == false;
	}
	/**
	 * Rounded-end track inset by the padding and spanning the middle 80% of the view height.
	 */
	final class Track extends View {
		private final RectF r = new RectF();
		private final Paint mSP = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mSF = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mSG = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		@Override public final void onDraw(Canvas canvas) {
			
			path.reset();
			float w = (float)canvas.getWidth();
			float top = (float)canvas.getHeight() * 0.100000024f;
			float bottom = (float)canvas.getHeight() * 0.9f;
			r.set(0 + paddingX, top + paddingY, w - paddingX, bottom - paddingY);
			Paint sp = mSP;
			sp.setColor(color);
			sp.setStyle(Paint.Style.STROKE);
			sp.setStrokeWidth(strokeWidth);
			sp.setAntiAlias(true);
			Paint sf = mSF;
			Paint p = null;
			// Uses a solid background fill when no gradient is set, and otherwise a horizontal
			// gradient across the track rectangle; the outline in the current color is stroked on
			// top either way.
			if (gradientColors == null) {
				p = sf;
				p.setColor(theme.background);
				p.setStyle(Paint.Style.FILL);
				p.setStrokeWidth(strokeWidth);
				p.setAntiAlias(true);
			} else {
				p = mSG;
				p.setShader(new LinearGradient(r.left, r.centerY(), r.left + r.width(), r.centerY(), gradientColors, null, Shader.TileMode.CLAMP));
			}
			// Each end curves over a quarter of the thumb width, so a wider thumb gives rounder
			// ends.
			float adj = thumbWidth * 0.25f;
			path.moveTo(r.left + adj, r.top);
			path.lineTo(r.right - adj, r.top);
			path.cubicTo(r.right - adj, r.top, r.right, r.top, r.right, r.centerY());
			path.cubicTo(r.right, r.centerY(), r.right, r.bottom, r.right - adj, r.bottom);
			path.lineTo(r.left + adj, r.bottom);
			path.cubicTo(r.left + adj, r.bottom, r.left, r.bottom, r.left, r.centerY());
			path.cubicTo(r.left, r.centerY(), r.left, r.top, r.left + adj, r.top);
			path.close();
			canvas.drawPath(path, p);
			canvas.drawPath(path, sp);
		}
		public Track(Context context) {
			super(context);
		}
	}
	/**
	 * Circle whose diameter is the padded rectangle's width; it is filled with the background only
	 * when no gradient is set, then outlined in the current color.
	 */
	final class Thumb extends View {
		private final Paint mSP = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mSF = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF r = new RectF();
		@Override public final void onDraw(Canvas canvas) {
			Paint sp = mSP;
			sp.setColor(color);
			sp.setStyle(Paint.Style.STROKE);
			sp.setStrokeWidth(strokeWidth);
			sp.setAntiAlias(true);
			Paint sf = mSF;
			sf.setColor(theme.background);
			sf.setStyle(Paint.Style.FILL);
			sf.setStrokeWidth(strokeWidth);
			sf.setAntiAlias(true);
			float w = (float)canvas.getWidth();
			float h = (float)canvas.getHeight();
			r.set(0 + paddingX, 0 + paddingY, w - paddingX, h - paddingY);
			if (gradientColors == null) {
				canvas.drawCircle(r.centerX(), r.centerY(), r.width() * 0.5f, sf);
			}
			canvas.drawCircle(r.centerX(), r.centerY(), r.width() * 0.5f, sp);
		}
		public Thumb(Context context) {
			super(context);
		}
	}
} // SeekSlider
