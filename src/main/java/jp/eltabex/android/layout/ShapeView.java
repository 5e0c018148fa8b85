/*
 * ShapeView is an Android view that draws one icon-like shape from the StrokeSettings object held
 * by its IconRenderer. Callers load or change that object through setState, setColor, setColors
 * and setDrawMode, and onDraw reads it again on every frame. In onDraw, offsetX picks a family of
 * shapes: 0 draws a path outline filled or stroked by steps, 1 draws a catalog of drawings
 * selected by offsetY, and 2 builds an outline in an off-screen bitmap. The paints, path and
 * rectangles are fields reused and reconfigured on each draw. The dash effect is cached between
 * draws and rebuilt in setState or lazily in onDraw.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.a.c;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.IconRenderer;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.settings.BitmapUtils;

/**
 * A final View with no attribute constructor, so it is built in code with a Context only; the
 * constructor replaces the renderer with a fresh IconRenderer whose settings every other method
 * reads.
 */
public final class ShapeView extends View {
	/**
	 * Holds the StrokeSettings in its settings field; every setter and onDraw go through it, so a
	 * null renderer or null settings makes the setters throw NullPointerException.
	 */
	protected IconRenderer renderer = null;
	/**
	 * When false, onDraw ignores the colors in the settings and uses Dimens.getPrimaryTextColor
	 * for both stroke and fill; nothing in this class writes it.
	 */
	protected boolean useStateColors = true;
	/**
	 * Reused as the center point passed to drawPolylines so the polyline branch allocates no point
	 * per frame.
	 */
	protected final PointF center = new PointF();
	/**
	 * The drawing rectangle, rebuilt from opacity at the start of every onDraw; cases 23 and 2
	 * overwrite or inset it, which is harmless only because it is recomputed on the next draw.
	 */
	protected final RectF bounds = new RectF();
	/**
	 * Scratch rectangle shared by cases 30, 33 and 34 of the offsetY catalog.
	 */
	protected final RectF scratchRect = new RectF();
	/**
	 * Member paints are fully reconfigured near the top of onDraw, so settings from one draw do
	 * not leak into the next, except the text size that case 28 sets on fillPaint.
	 */
	protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Shared path, reset both before and after each draw so no segments carry over between frames.
	 */
	protected final Path path = new Path();
	/**
	 * Dash pattern and effect are cached together; both are null unless the last refresh saw steps
	 * == 3.
	 */
	protected float[] dashIntervals = null;
	protected DashPathEffect dashEffect = null;

	public ShapeView(final Context context) {
		super(context);
		renderer = new IconRenderer();
	}

	/**
	 * Rebuilds the dash effect from steps: for 3 it makes a 2 px on, 2 px off pattern with phase
	 * 0, and for any other value it clears both fields. It is called from setState and, when the
	 * cache is empty, from onDraw's dotted-border branch. A null state throws
	 * NullPointerException.
	 */
	private void updateDashEffect(final StrokeSettings state) {
		if (state.steps == 3) {
			dashIntervals = new float[] {
				2f, 2f, // Dot, space:
			};
			dashEffect = new DashPathEffect(dashIntervals, 0f);
		} else {
			dashIntervals = null;
			dashEffect = null;
		}
	}

	/**
	 * Uses the one value as both the stroke color (colorIndex) and the fill color (mode), since
	 * onDraw reads mode as the fill color; invalidate schedules a redraw.
	 */
	public final void setColor(final int colorIndex) {
		renderer.settings.colorIndex = colorIndex;
		renderer.settings.mode = colorIndex;
		invalidate();
	}

	/**
	 * Sets the stroke color (colorIndex) and fill color (mode) separately, then schedules a
	 * redraw.
	 */
	public final void setColors(final int colorIndex, final int mode) {
		renderer.settings.colorIndex = colorIndex;
		renderer.settings.mode = mode;
		invalidate();
	}

	/**
	 * Stores the caller's object by reference, so later changes the caller makes to it show up on
	 * the next draw. The dash cache is refreshed here because steps may differ from the previous
	 * state. No invalidate is issued, so the view redraws only when something else triggers it.
	 */
	public final void setState(final StrokeSettings state) {
		renderer.settings = state;
		updateDashEffect(renderer.settings);
	}

	public final boolean isUsingStateColors() {
		return useStateColors;
	}

	/**
	 * Returns the live settings object, not a copy; changing its fields alters what the next
	 * onDraw draws.
	 */
	public final StrokeSettings getState() {
		return renderer.settings;
	}

	/**
	 * Writes steps without refreshing the dash cache or invalidating. A switch to 3 is still
	 * handled because onDraw builds the effect when it is null, and a stale effect left after
	 * switching away is used only by the steps == 3 branch.
	 */
	public final void setDrawMode(final int drawMode) {
		renderer.settings.steps = drawMode;
	}

	@Override
	public final boolean performClick() {
		return super.performClick();
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		final StrokeSettings settings = renderer.settings;
		if (settings == null) {
			return;
		}
		// offsetX == -1 is treated as "no shape" and returns before any paint or canvas state is
		// touched.
		if (settings.offsetX == -1) {
			return;
		}
		canvas.drawColor(Color.TRANSPARENT);
		final Path path = this.path;
		path.reset();
		final float factor = settings.opacity;
		final float inverse = 1f - factor;
		// Because min = size × (1 − opacity) and max = size × opacity, the rectangle is always
		// centered on the canvas. For example, opacity 0.8 on a 100×100 canvas gives (20, 20, 80,
		// 80), 60 px wide. At 0.5 it collapses to a point, and below 0.5 left exceeds right.
		final float maxX = canvas.getWidth() * factor;
		final float maxY = canvas.getHeight() * factor;
		final float minX = canvas.getWidth() * inverse;
		final float minY = canvas.getHeight() * inverse;
		final RectF rect = bounds;
		rect.set(minX, minY, maxX, maxY);
		// colorIndex is the stroke color and mode the fill color, matching what setColor and
		// setColors write.
		int colStroke = settings.colorIndex;
		int colFill = settings.mode;
		if (!useStateColors) {
			colStroke = Dimens.getPrimaryTextColor();
			colFill = colStroke;
		}
		final Paint stroke = strokePaint;
		stroke.setColor(colStroke);
		stroke.setStyle(Paint.Style.STROKE);
		// scale is the stroke width in pixels for the shared stroke paint; the catalog cases use
		// it as the outline width of their own paints too.
		stroke.setStrokeWidth(settings.scale);
		stroke.setAntiAlias(true);
		// Clears any dash left on the shared paint from an earlier dotted-border draw; only case 3
		// below sets it again.
		stroke.setPathEffect(null);
		final Paint fill = fillPaint;
		fill.setColor(colFill);
		fill.setStyle(Paint.Style.FILL);
		fill.setAntiAlias(true);
		// The two angles add, so originX 30 with rotation 15 turns the canvas 45 degrees about the
		// rectangle's center, which is also the canvas center. The turn stays in effect for the
		// rest of the draw, and cases 23 and 30 undo part or all of it themselves.
		final float rotate = settings.originX + settings.rotation;
		if (rotate != 0) {
			canvas.rotate(rotate, rect.centerX(), rect.centerY());
		}
		switch(settings.offsetX) {
			case 0: {
				// shape types 29000..29999 are drawn as polylines
				if (29000 <= renderer.settings.offsetY && renderer.settings.offsetY < 30000) {
					final PointF point = this.center;
					point.set(rect.centerX(), rect.centerY());
					IconRenderer.drawPolylines(canvas, point,
						0.5f * rect.width(), 0.5f * rect.height(),
						renderer.settings.offsetY - 29000, colFill);
				} else {
					// appendShape adds the outline for the current settings fitted to rect, and
					// steps then picks fill only, fill then stroke, stroke only, or a dotted
					// stroke. Any other steps value appends the path but draws nothing.
					renderer.appendShape(path, rect);
					switch(renderer.settings.steps) {
					case 0: // fill
						canvas.drawPath(path, fill);
						break;
					case 1: // filled border
						canvas.drawPath(path, fill);
						// The fill is drawn first so the stroke lies on top of its edge.
						canvas.drawPath(path, stroke);
						break;
					case 2: // empty border
						canvas.drawPath(path, stroke);
						break;
					case 3: { // dot border
						// Covers a steps value changed through setDrawMode, or by editing the
						// object from getState, without setState refreshing the cache.
						if (dashEffect == null) {
							updateDashEffect(renderer.settings);
						}
						stroke.setPathEffect(dashEffect);
						canvas.drawPath(path, stroke);
						break;
					} }
					// Both ranges are exclusive, so 101 to 199 and 2101 to 2199 match and 100,
					// 200, 2100 and 2200 do not. The circle has radius 0.3125 × width and a stroke
					// of 1% of width. For a 60 px rectangle that is radius 18.75 and stroke 0.6.
					// It reuses the stroke paint, so with steps 3 this ring is dotted as well.
					if ((100 < renderer.settings.offsetY && renderer.settings.offsetY < 200)
					 || (2100 < renderer.settings.offsetY && renderer.settings.offsetY < 2200)) {
						// 中心に小さな枠付きの丸を書く
						path.reset();
						stroke.setStrokeWidth(rect.width() * 0.01f);
						path.addCircle(rect.centerX(), rect.centerY(),
							rect.width() * 0.625f * 0.5f, Path.Direction.CW);
						canvas.drawPath(path, stroke);
					}
				}
				break;
			} // end of case 0
			case 1: {
				switch(renderer.settings.offsetY) {
					// offsetY -1 in this family draws nothing.
					case -1: break;
					case 0: {
						renderer.drawOptionalBorder(canvas, rect, colStroke, colFill, true);
						break;
					}
					case 1:
						// A filled oval curve whose radii are half the rectangle's width and
						// height, centered in it.
						IconRenderer.addOvalCurve(
							path, rect.centerX(), rect.centerY(), rect.width()*0.5f, rect.height()*0.5f, 0, 0.5f);
						canvas.drawPath(path, fill);
						break;
					case 2:
						renderer.drawRotatedFrame(canvas, rect, colStroke, colFill);
						break;
					case 3:
						renderer.drawRotatedFill(canvas, rect, colStroke, colFill);
						break;
					// Two rounded rectangles and a ring sized from the width and height. Sizes go
					// into right and bottom first and the offsets are added afterward, so width()
					// and height() return sizes while left and top are still 0.
					case 4: {
						final IconRenderer render = renderer;
						final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
						line.setColor(colStroke);
						line.setStyle(Paint.Style.STROKE);
						line.setStrokeWidth(render.settings.scale);
						line.setAntiAlias(true);
						final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(colFill);
						paint.setStyle(Paint.Style.FILL);
						paint.setAntiAlias(true);
						// With steps 2 the colors swap, so the two rounded rectangles are filled
						// with the stroke color.
						if (render.settings.steps == 2) {
							line.setColor(colFill);
							paint.setColor(colStroke);
						}
						final float w = rect.width();
						final float h = rect.height();
						// For w = h = 40: s = 1, corner radius r = 3, the big rectangle is 40 ×
						// 28.29 and sits on the bottom edge raised by ofs = (40 − 35) / 2 = 2.5,
						// since 0.89285713 × 0.98 = 0.875.
						final float s = w / 40;
						final float r = 3.0f * s;
						final RectF big = new RectF();
						big.right = w * 1.0f * 1.0f;
						big.bottom = big.width() / 1.414f;
						big.left = rect.left + (w - big.width()) * 0.5f;
						final float t = rect.top + h - big.height();
						final float ofs = h * ((h - w * 0.89285713f * 0.98f * 1.0f) * 0.5f / h);
						big.top = t - ofs;
						big.right += big.left;
						big.bottom += big.top;
						final RectF small = new RectF();
						// The small rectangle is 0.714 of the big one's width and 0.893 of its
						// height (28.57 × 25.26 for w = 40), centered horizontally and placed ofs
						// below the top.
						small.right = big.width() * 0.89285713f * 0.8f;
						small.bottom = big.height() * 0.89285713f;
						small.left = rect.left + (w - small.width()) * 0.5f;
						small.top = rect.top + ofs;
						small.right += small.left;
						small.bottom += small.top;
						final PointF unit = new PointF();
						unit.x = big.centerX();
						unit.y = big.centerY();
						// u is half the big rectangle's height, 14.14 for w = 40, and is the base
						// radius of the ring drawn at the big rectangle's center.
						final float u = big.height() * 0.5f;
						canvas.drawRoundRect(small, r, r, paint);
						canvas.drawRoundRect(big, r, r, paint);
						if (render.settings.steps == 0) { // filled
							// リング
							final float b = (u - u * 0.89285713f) * 1.5f;
							final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
							p.setColor(colStroke);
							p.setStyle(Paint.Style.STROKE);
							p.setStrokeWidth(b);
							p.setAntiAlias(true);
							canvas.drawCircle(unit.x, unit.y - 0.5f * b, u - b * 1.0f, p);
						} else { // empty
							// The empty variant insets both rectangles by b = 2s and refills them
							// with the fill color, leaving a b-wide border in the first color. The
							// ring then shrinks to radius u − 2b with stroke b.
							final float b = s * 2.0f;
							final Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
							dark.setColor(colStroke);
							dark.setStyle(Paint.Style.STROKE);
							dark.setStrokeWidth(b);
							dark.setAntiAlias(true);
							final Paint bright = new Paint(Paint.ANTI_ALIAS_FLAG);
							bright.setColor(colFill);
							bright.setStyle(Paint.Style.FILL);
							bright.setStrokeWidth(b);
							bright.setAntiAlias(true);
							small.left += b;
							small.top += b;
							small.right -= b;
							small.bottom -= b;
							big.left += b;
							big.top += b;
							big.right -= b;
							big.bottom -= b;
							canvas.drawRoundRect(small, r, r, bright);
							canvas.drawRoundRect(big, r, r, bright);
							// リング
							canvas.drawCircle(unit.x, unit.y - 0.5f * b, u - b * 2.0f, dark);
						}
						break;
					} // end of case 4
					case 5: {
						final IconRenderer render = renderer;
						final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
						line.setColor(colStroke);
						line.setStyle(Paint.Style.STROKE);
						line.setStrokeWidth(render.settings.scale);
						line.setAntiAlias(true);
						final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(colFill);
						paint.setStyle(Paint.Style.FILL);
						paint.setAntiAlias(true);
						final float w = rect.width();
						// The outline width here is 15% of the rectangle's width (9 px for 60 px),
						// not scale.
						final float r = w / 20 * 3.0f;
						{
							final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							shapePaint.setColor(colStroke);
							shapePaint.setStyle(Paint.Style.STROKE);
							shapePaint.setStrokeWidth(r);
							shapePaint.setAntiAlias(true);
							final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							fillPaint.setColor(colFill);
							fillPaint.setStyle(Paint.Style.FILL);
							fillPaint.setAntiAlias(true);
							// The 50-slot arrays and the one-slot count holder go to c.j with this
							// case's number and the rectangle's corners. drawPathSegments then
							// draws npoints[0] entries with an outline paint and a fill paint.
							// Cases 6 to 19 and 25 to 26 repeat this pattern with their own
							// numbers and paints.
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 5,
							 rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, fillPaint, Color.TRANSPARENT, false);
						}
						break;
					} // end of case 5
					case 6: {
						final IconRenderer render = renderer;
						{
							final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							shapePaint.setColor(colStroke);
							shapePaint.setStyle(Paint.Style.STROKE);
							shapePaint.setStrokeWidth(render.settings.scale);
							shapePaint.setAntiAlias(true);
							final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							// The fill here is passed through ColorUtils.withAlpha with 0.667,
							// unlike cases 11 to 13, which use multiplyAlpha with the same factor.
							fillPaint.setColor(ColorUtils.withAlpha(colFill, 0.667f));
							fillPaint.setStyle(Paint.Style.FILL);
							fillPaint.setAntiAlias(true);
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 6,
							 rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, fillPaint, Color.TRANSPARENT, false);
						}
						break;
					} // end of case 6
					case 7: {
						// Cases 7 and 8 draw into a transparent ARGB_8888 bitmap the size of the
						// canvas, using 0xff000000 and true as the last two arguments. The bitmap
						// is then composited at the origin and recycled. Since bitmap and canvas
						// share size and origin, rect coordinates line up, and the canvas rotation
						// applies to the whole bitmap when it is composited.
						final Bitmap render = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
						final Canvas target = new Canvas(render);
						target.drawColor(Color.TRANSPARENT);
						{
							final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							shapePaint.setColor(colFill);
							shapePaint.setStyle(Paint.Style.FILL);
							shapePaint.setAntiAlias(true);
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 7,
							 rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(target, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, 0xff000000, true);
						}
						canvas.drawBitmap(render, 0f, 0f, null);
						BitmapUtils.recycleBitmap(render);
						break;
					} // end of case 7
					case 8: {
						final Bitmap render = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
						final Canvas target = new Canvas(render);
						target.drawColor(Color.TRANSPARENT);
						{
							final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							shapePaint.setColor(colFill);
							shapePaint.setStyle(Paint.Style.FILL);
							shapePaint.setAntiAlias(true);
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 8,
							 rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(target, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, 0xff000000, true);
						}
						canvas.drawBitmap(render, 0f, 0f, null);
						BitmapUtils.recycleBitmap(render);
						break;
					} // end of case 8
					case 9: {
						final IconRenderer render = renderer;
						{
							// Outline only: the same stroke paint is passed for both outline and
							// fill.
							final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							shapePaint.setColor(colStroke);
							shapePaint.setStyle(Paint.Style.STROKE);
							shapePaint.setStrokeWidth(render.settings.scale);
							shapePaint.setAntiAlias(true);
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 9,
							 rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, Color.TRANSPARENT, false);
						}
						break;
					} // end of case 9
					case 10: {
						final IconRenderer render = renderer;
						{
							final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							shapePaint.setColor(colStroke);
							shapePaint.setStyle(Paint.Style.STROKE);
							shapePaint.setStrokeWidth(render.settings.scale);
							shapePaint.setAntiAlias(true);
							final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							fillPaint.setColor(colFill);
							fillPaint.setStyle(Paint.Style.FILL);
							fillPaint.setAntiAlias(true);
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 10,
							 rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, fillPaint, Color.TRANSPARENT, false);
						}
						break;
					} // end of case 10
					case 11: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final float smallStroke = render.settings.scale;
						outline.setColor(colStroke);
						outline.setStyle(Paint.Style.STROKE);
						outline.setStrokeWidth(smallStroke);
						outline.setAntiAlias(true);
						final Paint xparentFill = new Paint(Paint.ANTI_ALIAS_FLAG);
						// Fill is the fill color with its alpha scaled by 0.667 through
						// ColorUtils.multiplyAlpha, drawn under a scale-width outline.
						xparentFill.setColor(ColorUtils.multiplyAlpha(colFill, 0.667f));
						xparentFill.setStyle(Paint.Style.FILL);
						xparentFill.setAntiAlias(true);
						{
							{
								final Paint shapePaint = outline;
								final Paint fillPaint = xparentFill;
								final float[] shapeX = new float[50];
								final float[] shapeY = new float[50];
								final int[] shapeType = new int[50];
								final int[] shapePath = new int[50];
								final int[] npoints = new int[1];
								c.j
								(shapeX, shapeY, shapeType, shapePath, npoints, 11,
								 rect.left, rect.top, rect.right, rect.bottom, 0f);
								IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, fillPaint, Color.TRANSPARENT, false);
							}
						}
						break;
					} // end of case 11
					case 12: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final float smallStroke = render.settings.scale;
						outline.setColor(colStroke);
						outline.setStyle(Paint.Style.STROKE);
						outline.setStrokeWidth(smallStroke);
						outline.setAntiAlias(true);
						final Paint xparentFill = new Paint(Paint.ANTI_ALIAS_FLAG);
						xparentFill.setColor(ColorUtils.multiplyAlpha(colFill, 0.667f));
						xparentFill.setStyle(Paint.Style.FILL);
						xparentFill.setAntiAlias(true);
						{
							{
								final Paint shapePaint = outline;
								final Paint fillPaint = xparentFill;
								final float[] shapeX = new float[50];
								final float[] shapeY = new float[50];
								final int[] shapeType = new int[50];
								final int[] shapePath = new int[50];
								final int[] npoints = new int[1];
								c.j
								(shapeX, shapeY, shapeType, shapePath, npoints, 12,
								 rect.left, rect.top, rect.right, rect.bottom, 0f);
								IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, fillPaint, Color.TRANSPARENT, false);
							}
						}
						break;
					} // end of case 12
					case 13: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final float smallStroke = render.settings.scale;
						outline.setColor(colStroke);
						outline.setStyle(Paint.Style.STROKE);
						outline.setStrokeWidth(smallStroke);
						outline.setAntiAlias(true);
						final Paint xparentFill = new Paint(Paint.ANTI_ALIAS_FLAG);
						xparentFill.setColor(ColorUtils.multiplyAlpha(colFill, 0.667f));
						xparentFill.setStyle(Paint.Style.FILL);
						xparentFill.setAntiAlias(true);
						{
							{
								final Paint shapePaint = outline;
								final Paint fillPaint = xparentFill;
								final float[] shapeX = new float[50];
								final float[] shapeY = new float[50];
								final int[] shapeType = new int[50];
								final int[] shapePath = new int[50];
								final int[] npoints = new int[1];
								c.j
								(shapeX, shapeY, shapeType, shapePath, npoints, 13,
								 rect.left, rect.top, rect.right, rect.bottom, 0f);
								IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, fillPaint, Color.TRANSPARENT, false);
							}
						}
						break;
					} // end of case 13
					case 14: {
						// Cases 14 and 20 share drawRingIcon and differ only in this flag.
						final boolean circle = true;
						IconRenderer.drawRingIcon(canvas, rect, colStroke, colFill, circle);
						break;
					} // end of case 14
					case 15: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final float smallStroke = render.settings.scale;
						outline.setColor(colStroke);
						outline.setStyle(Paint.Style.STROKE);
						outline.setStrokeWidth(smallStroke);
						outline.setAntiAlias(true);
						{
							{
								final Paint shapePaint = outline;
								final float[] shapeX = new float[50];
								final float[] shapeY = new float[50];
								final int[] shapeType = new int[50];
								final int[] shapePath = new int[50];
								final int[] npoints = new int[1];
								c.j
								(shapeX, shapeY, shapeType, shapePath, npoints, 15,
								 rect.left, rect.top, rect.right, rect.bottom, 0f);
								IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, Color.TRANSPARENT, false);
							}
						}
						break;
					} // end of case 15
					case 16: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final float smallStroke = render.settings.scale;
						outline.setColor(colStroke);
						outline.setStyle(Paint.Style.STROKE);
						outline.setStrokeWidth(smallStroke);
						outline.setAntiAlias(true);
						{
							{
								final Paint shapePaint = outline;
								final float[] shapeX = new float[50];
								final float[] shapeY = new float[50];
								final int[] shapeType = new int[50];
								final int[] shapePath = new int[50];
								final int[] npoints = new int[1];
								c.j
								(shapeX, shapeY, shapeType, shapePath, npoints, 16,
								 rect.left, rect.top, rect.right, rect.bottom, 0f);
								IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, Color.TRANSPARENT, false);
							}
						}
						break;
					} // end of case 16
					case 17: {
						IconRenderer.drawGlowDot(canvas, rect, colStroke);
						break;
					} // end of case 17
					case 18: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final float smallStroke = render.settings.scale;
						outline.setColor(colStroke);
						outline.setStyle(Paint.Style.STROKE);
						outline.setStrokeWidth(smallStroke);
						outline.setAntiAlias(true);
						{
							{
								final Paint shapePaint = outline;
								final float[] shapeX = new float[50];
								final float[] shapeY = new float[50];
								final int[] shapeType = new int[50];
								final int[] shapePath = new int[50];
								final int[] npoints = new int[1];
								c.j
								(shapeX, shapeY, shapeType, shapePath, npoints, 18,
								 rect.left, rect.top, rect.right, rect.bottom, 0f);
								IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, Color.TRANSPARENT, false);
							}
						}
						break;
					} // end of case 18
					case 19: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final float smallStroke = render.settings.scale;
						outline.setColor(colStroke);
						outline.setStyle(Paint.Style.STROKE);
						outline.setStrokeWidth(smallStroke);
						outline.setAntiAlias(true);
						{
							{
								final Paint shapePaint = outline;
								final float[] shapeX = new float[50];
								final float[] shapeY = new float[50];
								final int[] shapeType = new int[50];
								final int[] shapePath = new int[50];
								final int[] npoints = new int[1];
								c.j
								(shapeX, shapeY, shapeType, shapePath, npoints, 19,
								 rect.left, rect.top, rect.right, rect.bottom, 0f);
								IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, Color.TRANSPARENT, false);
							}
						}
						break;
					} // end of case 19
					case 20: {
						final boolean circle = false;
						IconRenderer.drawRingIcon(canvas, rect, colStroke, colFill, circle);
						break;
					} // end of case 20
					case 21: {
						renderer.drawColorTiles(canvas, rect, colStroke, colFill);
						break;
					} // end of case 21
					case 22: {
						final IconRenderer render = renderer;
						final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(colFill);
						paint.setStyle(Paint.Style.FILL);
						paint.setAntiAlias(true);
						final RectF innerRect = new RectF(rect);
						float r;
						// With steps 0 the pieces are filled at size r = 0.55w. Otherwise they are
						// stroked at width scale, and r shrinks by twice that width. For w = 60
						// and scale 2, that is 33 filled and 29 stroked.
						if (render.settings.steps == 0) {
							paint.setStyle(Paint.Style.FILL);
							r = (innerRect.width() * 0.55f);
						} else {
							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(render.settings.scale);
							r = innerRect.width() * 0.55f - render.settings.scale * 2.0f;
						}
						final Path piecePath = new Path();
						// A circle of radius 0.45r sits in the top-left quadrant, and the three
						// pieces below are r-sized squares centered in the other quadrants.
						canvas.drawCircle(rect.left + innerRect.width() * 0.25f,
										   rect.top + innerRect.height() * 0.25f,
										   r * 0.45f, paint);
							float cx = rect.left + innerRect.width() * 0.25f;
							float cy = rect.top + innerRect.height() * 0.75f;
							RectF targetRect = new RectF(cx - r * 0.5f, cy - r * 0.5f, cx + r * 0.5f, cy + r * 0.5f);
							IconRenderer.addCurvedOutline(piecePath, targetRect, 1001, 0.0f);
							// Each piece is rotated about its own center, 180, −90 and 135
							// degrees, and rotated back right after, so the next piece and later
							// drawing keep only the view-wide rotation.
							canvas.rotate(180, cx, cy);
							canvas.drawPath(piecePath, paint);
							canvas.rotate(-180, cx, cy);
							piecePath.reset();

							cx = rect.left + innerRect.width() * 0.75f;
							cy = rect.top + innerRect.height() * 0.25f;
							targetRect = new RectF(cx - r * 0.5f, cy - r * 0.5f, cx + r * 0.5f, cy + r * 0.5f);
							IconRenderer.addPolygon(piecePath, targetRect, 5, 0.25f, 0.0f);
							canvas.rotate(-90, cx, cy);
							canvas.drawPath(piecePath, paint);
							canvas.rotate(90, cx, cy);
							piecePath.reset();

							cx = rect.left + innerRect.width() * 0.75f;
							cy = rect.top + innerRect.height() * 0.75f;
							targetRect = new RectF(cx - r * 0.5f, cy - r * 0.5f, cx + r * 0.5f, cy + r * 0.5f);
							IconRenderer.addSmoothOutline(piecePath, targetRect, 0.7f, 0.5f);
							canvas.rotate(135, cx, cy);
							canvas.drawPath(piecePath, paint);
							canvas.rotate(-135, cx, cy);
							piecePath.reset();
						break;
					} // end of case 22
					case 23: {
						// Takes off the originX part of the rotation so only the rotation field
						// still applies; the pivot stays valid because the inner rectangle has the
						// same center.
						if (settings.originX != 0) {
							canvas.rotate(-settings.originX, rect.centerX(), rect.centerY());
						}
						// The inner rectangle uses 0.9 × opacity: opacity 0.8 on a 100 px canvas
						// gives 0.72 and (28, 28, 72, 72). It overwrites bounds and is drawn with
						// the member fill and stroke paints configured above.
						final float innerFactor = settings.opacity * 0.90f;
						final float innerInverse = 1f - innerFactor;
						final float innerRight = canvas.getWidth() * innerFactor;
						final float innerBottom = canvas.getHeight() * innerFactor;
						rect.set(canvas.getWidth() * innerInverse, canvas.getHeight() * innerInverse, innerRight, innerBottom);
						canvas.drawRect(rect, fillPaint);
						canvas.drawRect(rect, strokePaint);
						break;
					} // end of case 23
					case 24: {
						IconRenderer.drawRadialDots(canvas, rect, colFill);
						break;
					} // end of case 24
					case 25:{
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						final Paint xparentFill = new Paint(Paint.ANTI_ALIAS_FLAG);
						outline.setColor(colStroke);
						outline.setStrokeWidth(render.settings.scale);
						outline.setStyle(Paint.Style.STROKE);
						outline.setAntiAlias(true);
						xparentFill.setColor(colFill);
						xparentFill.setStyle(Paint.Style.FILL);
						xparentFill.setAntiAlias(true);
						{{
							final Paint shapePaint = outline;
							final Paint fillPaint = xparentFill;
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 25,
							rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, fillPaint, Color.TRANSPARENT, false);
						}}
						break;
					} // end of case 25
					case 26: {
						final IconRenderer render = renderer;
						final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
						outline.setColor(colStroke);
						outline.setStrokeWidth(render.settings.scale);
						outline.setStyle(Paint.Style.STROKE);
						outline.setAntiAlias(true);
						{{
							final Paint shapePaint = outline;
							final float[] shapeX = new float[50];
							final float[] shapeY = new float[50];
							final int[] shapeType = new int[50];
							final int[] shapePath = new int[50];
							final int[] npoints = new int[1];
							c.j
							(shapeX, shapeY, shapeType, shapePath, npoints, 26,
							rect.left, rect.top, rect.right, rect.bottom, 0f);
							IconRenderer.drawPathSegments(canvas, shapeX, shapeY, shapeType, shapePath, npoints[0], shapePaint, shapePaint, Color.TRANSPARENT, false);
						}}
						break;
					} // end of case 26
					case 27: {
						IconRenderer.drawLeafCluster(canvas, rect, colFill);
						break;
					} // end of case 27
					case 28: {
						// Sets the text size to the rectangle's width on the member fill paint.
						// The setting stays on that paint after this draw, but no other branch
						// draws text with it.
						fillPaint.setTextSize(rect.width());
						final String str = "?";
						final float w = fillPaint.measureText(str);
						// Centers the glyph horizontally by its measured width. Vertically, the
						// baseline sits at the middle minus half of descent + ascent; ascent is
						// negative, so this moves the baseline down to center the glyph.
						canvas.drawText(str, (int)(rect.centerX() - 0.5f * w),
										(int)(rect.top + rect.height() * 0.5f - 0.5f * (fillPaint.descent() + fillPaint.ascent())),
										 fillPaint);
						// The circle radius is 0.625 of the width, larger than half of it, so the
						// circle reaches past the rectangle (37.5 against 30 for a 60 px
						// rectangle).
						final float r = (rect.width() * 0.625f);
						canvas.drawCircle(rect.centerX(), rect.centerY(), r, strokePaint);
						break;
					} // end of case 28
					case 29: {
						renderer.drawSplitCircle(canvas, rect, colStroke, colFill);
						break;
					} // end of case 29
					case 30: {
						// The rotation is taken off here and put back before drawFilledDisc, so
						// the disc is drawn with the same rotation set at the start of the draw.
						if (rotate != 0) {
							canvas.rotate(-rotate, rect.centerX(), rect.centerY());
						}
						final RectF area = scratchRect;
						area.set(0, 0, canvas.getWidth(), canvas.getHeight());
						canvas.drawPath(path, fillPaint);
						fill.setColor(colFill);
						path.reset();
						if (rotate != 0) {
							canvas.rotate(rotate, rect.centerX(), rect.centerY());
						}
						IconRenderer.drawFilledDisc(canvas, rect, colStroke, colFill);
						break;
					} // end of case 30
					case 31: {
						renderer.drawBoxWithBar(canvas, rect, true, colStroke);
						break;
					} // end of case 31
					case 32: {
						renderer.drawBoxWithBar(canvas, rect, false, colStroke);
						break;
					} // end of case 32
					case 33: {
						renderer.drawRotatedFrame(canvas, rect, colStroke, colFill);
						// small triangle to the left of the bounds
						final RectF marker = scratchRect;
						marker.set(rect.left - rect.width() * 0.175f,
								rect.top + rect.height() * 0.25f,
								rect.left - rect.width() * 0.175f + rect.width() * 0.2f,
								rect.top + rect.height() * 0.25f + rect.height() * 0.2f);
						path.moveTo(marker.left + marker.width(), marker.top);
						path.lineTo(marker.left + marker.width(), marker.top + marker.height() * 2.0f);
						path.lineTo(marker.left, marker.top + marker.height());
						path.close();
						canvas.drawPath(path, fill);
						break;
					} // end of case 33
					case 34: {
						// Same marker as case 33, drawn after drawRotatedFill instead of the
						// rotated frame.
						renderer.drawRotatedFill(canvas, rect, colStroke, colFill);
						// small triangle to the left of the bounds
						final RectF marker = scratchRect;
						marker.set(rect.left - rect.width() * 0.175f,
								rect.top + rect.height() * 0.25f,
								rect.left - rect.width() * 0.175f + rect.width() * 0.2f,
								rect.top + rect.height() * 0.25f + rect.height() * 0.2f);
						path.moveTo(marker.left + marker.width(), marker.top);
						path.lineTo(marker.left + marker.width(), marker.top + marker.height() * 2.0f);
						path.lineTo(marker.left, marker.top + marker.height());
						path.close();
						canvas.drawPath(path, fill);
						break;
					} // end of case 34
					case 35: {
						final boolean circle = false;
						renderer.drawOptionalBorder(canvas, rect, colStroke, colFill, circle);
						break;
					} // end of case 35
					case 36: case 37: case 38: case 39: {
						// The four offsetY values share drawTypedShape, which receives offsetY
						// itself to tell them apart.
						renderer.drawTypedShape(canvas, rect, renderer.settings.offsetY, colStroke, colFill);
						break;
					} // end of case 36
					case 40: {
						renderer.drawCameraIcon(canvas, rect, colStroke, colFill);
						break;
					} // end of case 40
					case 41: {
						final IconRenderer render = renderer;
						// Cases 41 and 42 pass the radius field from the settings through
						// unchanged.
						render.drawFramedCircle(canvas,
												rect,
												render.settings.radius,
												colStroke,
												colFill );
						break;
					} // end of case 41
					case 42: {
						final IconRenderer render = renderer;
						IconRenderer.drawDiscWithRing(canvas,
												rect,
												render.settings.radius,
												colStroke,
												colFill );
						break;
					} // end of case 42
					case 43: {
						renderer.drawRotatedFrameWithDots(canvas, rect, colStroke, colFill);
						break;
					} // end of case 43
					case 151: case 152: case 153: case 154: {
						// 152 mirrors the canvas horizontally: translating by the width and then
						// scaling x by −1 maps x to width − x before drawing.
						if (renderer.settings.offsetY == 152) {
							canvas.translate(canvas.getWidth(), 0);
							canvas.scale(-1, 1);
						}
						IconRenderer.drawDiscWithRing(canvas, rect, renderer.getSettings().offsetY, colStroke, 400);
						break;
					} // end of case 151
					case 101: case 102: case 103: case 104: {
						if (renderer.settings.offsetY == 102) {
							canvas.translate(canvas.getWidth(), 0);
							canvas.scale(-1, 1);
						}
						// This group passes 50 as the last argument where cases 151 to 154 pass
						// 400; with both mirror branches, offsetY is passed on as the selector.
						IconRenderer.drawDiscWithRing(canvas, rect, renderer.settings.offsetY, colStroke, 50);
						break;
					} // end of case 101
					case 105: {
						// Turns the canvas 45 degrees about its center, which is also the
						// rectangle's center, before drawing selector 105.
						canvas.rotate(45, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
						IconRenderer.drawDiscWithRing(canvas, rect, renderer.getSettings().offsetY, colStroke, 50);
						break;
					} // end of case 105
					case 106: {
						// Draws selector 105 without the 45-degree turn that case 105 adds.
						IconRenderer.drawDiscWithRing(canvas, rect,
								105, colStroke, 50);
						break;
					} // end of case 106
				}
				break;
			} // end of case 1
			case 2: {
				// The outline is built in an off-screen bitmap so the clear mode can cut holes
				// without erasing what is already on the view. A NullPointerException anywhere in
				// the block ends the case with nothing drawn.
				try {
					final Bitmap render = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
					final Canvas target = new Canvas(render);
					final IconRenderer renderer = this.renderer;
					final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(colFill);
					paint.setStyle(Paint.Style.FILL);
					paint.setAntiAlias(true);
					final Path outline = new Path();
					renderer.appendShape(outline, rect);
					// The inset is three quarters of scale on every side; scale 4 gives 3 px, so a
					// 60 px rectangle shrinks to 54 px.
					final float tweak = renderer.settings.scale * (3f / 4f);
					// Only steps 0 to 2 are handled, so any other value, including 3, composites
					// an empty bitmap.
					switch(renderer.settings.steps) {
					case 0: // filled
						target.drawPath(outline, paint);
						break;
					case 1: // filled border
						{
							final Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
							erase.setColor(0xffffffff);
							erase.setStyle(Paint.Style.FILL);
							erase.setAntiAlias(true);
							// CLEAR sets covered pixels to fully transparent, so the inner fill
							// below replaces the stroke color instead of blending over it when the
							// fill color is translucent.
							erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							paint.setColor(colStroke);
							target.drawPath(outline, paint);
							// Inset the bounds by the border width:
							rect.left += tweak;
							rect.top += tweak;
							rect.right -= tweak;
							rect.bottom -= tweak;
							outline.reset();
							renderer.appendShape(outline, rect);
							// Erase the inner area, then fill it:
							target.drawPath(outline, erase);
							paint.setColor(colFill);
							target.drawPath(outline, paint);
						}
						break;
					case 2: // empty border
						{
							paint.setColor(colStroke);
							target.drawPath(outline, paint);
							// Inset the bounds by the border width:
							rect.left += tweak;
							rect.top += tweak;
							rect.right -= tweak;
							rect.bottom -= tweak;
							// Erase the inner area:
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							paint.setStyle(Paint.Style.FILL);
							outline.reset();
							renderer.appendShape(outline, rect);
							target.drawPath(outline, paint);
						}
						break;
					}
					// The finished bitmap is composited under the current rotation and then
					// recycled, since a new one is made on each draw.
					canvas.drawBitmap(render, 0f, 0f, null);
					BitmapUtils.recycleBitmap(render);
				} catch(final NullPointerException e) {
					break;
				}
				break;
			} // end of case 2
		} // end of switch(settings.offsetX)
		// Leaves the shared path empty so the next draw, and cases 30, 33 and 34 that append to
		// it, start from nothing.
		path.reset();
	}
}
