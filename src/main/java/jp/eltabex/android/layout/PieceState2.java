/*
 * Draws an editable outline for a frame held in bounds and rotation, and lets the user reshape it
 * by touch. The outline can be a circle, an oval, a rectangle, vertical guide lines or a doubled
 * outline. applyShape places and styles four child ShapeView handles according to shapeType.
 * ACTION_DOWN hit-tests the touch against the handle points rotated about the frame's center and
 * stores the result in dragMode; later ACTION_MOVE events either resize and rotate through that
 * handle or pan the frame. Two-finger events go to onMultiTouch for pinch scaling and twist
 * rotation, and move and pinch changes flow through applyShape, invalidate and the listener's
 * onChanged while animateHandles fades the outline and handles at gesture start and end.
 */
package jp.eltabex.android.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.settings.MathUtils;

/**
 * The frame is exposed as the public bounds and rotation fields, which a listener can read from
 * the instance passed to onChanged.
 */
public final class PieceState2 extends FrameLayout {
  /**
   * onDragStart fires on a first touch or an added finger, and onDragEnd fires when a gesture
   * ends. The boolean given to onChanged is true for live updates during a move or pinch and false
   * for the final update when the gesture ends.
   */
  public interface SelectionListener {
    public void onDragStart();
    public void onDragEnd();
    public void onChanged(PieceState2 state, boolean proportional);
  }

  /**
   * May stay null; every notify method checks it before calling.
   */
  public SelectionListener listener = null;


  /**
   * primary colours the outline and the handle strokes, while accent and secondary become the
   * handle tint through getActiveColor and getInactiveColor.
   */
  private ColorScheme palette = new ColorScheme();
  /**
   * Colour of the outline drawn in onDraw. animateHandles reads its alpha to decide whether a fade
   * is needed and then rewrites that alpha on every animation frame.
   */
  private int tint = Dimens.getPrimaryTextColor();
  private int _handleTint = Dimens.getPrimaryTextColor();
  /**
   * Selects the drawing in onDraw, the handle layout in applyShape and the hit-test and drag rules
   * in onTouchEvent. -1 hides the handles, draws nothing and ignores touch; values above 1000 use
   * the secondary palette colour for the handles.
   */
  private int shapeType = 5;

  /**
   * Unrotated frame in this view's coordinates; rotation is applied around its center when drawing
   * and when hit-testing handles. It is mutated in place by every gesture.
   */
  public final RectF bounds = new RectF();
  /**
   * Degrees, applied through Canvas.rotate. Accumulated values are not wrapped; only the
   * per-sample pinch twist passes through normalizeAngle.
   */
  public float rotation = 0;
  public float strokeWidth = 2;
  /**
   * Gap between the inner and outer outlines of shapes 6 and 7.
   */
  public float padding = 0;
  public boolean pinchEnabled = true;
  /**
   * Checked only by the two-finger twist in onMultiTouch; handle drags rotate regardless.
   */
  public boolean rotatable = true;

  /**
   * Caps used by pinch scaling and by the scaling handles of shapes 1002 and 1003. A step whose
   * result would reach either cap is dropped entirely rather than clamped.
   */
  private float maxWidth = 999999;
  private float maxHeight = 999999;

  /**
   * False only after setShape with type 1001; when false, pinch scaling is skipped but twist still
   * applies.
   */
  private boolean proportional = true;

  /**
   * Created once in initHandles and only moved, shown, hidden or restyled afterwards. Which corner
   * or edge each one sits on depends on shapeType.
   */
  private ShapeView handleLeft = null;
  private ShapeView handleRight = null;
  private ShapeView handleTop = null;
  private ShapeView handleBottom = null;

  /**
   * When false, onTouchEvent consumes and ignores every event.
   */
  public boolean enabled = true;

  /**
   * Previous single-finger position, or the previous pinch midpoint. It is the baseline for the
   * next move delta.
   */
  private PointF lastTouch = new PointF();
  /**
   * -1 means no previous sample, so the next event only records a baseline. A change in finger
   * count also forces a fresh baseline, because deltas are applied only when the count matches.
   */
  private int lastPointerCount = -1;
  /**
   * -1 marks an unset pinch span, so the next two-finger sample starts a new scale baseline.
   */
  private double lastSpan = -1;
  /**
   * Set once a two-finger sample is recorded; from then on one-finger events pan the frame instead
   * of dragging handles until the gesture ends.
   */
  private boolean pinching = false;
  /**
   * Both pointer positions from the previous two-finger sample, used to measure the twist angle.
   */
  private float lastX0 = 0;
  private float lastY0 = 0;
  private float lastX1 = 0;
  private float lastY1 = 0;

  /**
   * 0 means no handle and the drag pans the frame, 1 to 4 name the handle hit on ACTION_DOWN, and
   * -1 marks a rotation snap. The validation switch on the same ACTION_DOWN turns -1 back into 0.
   */
  private int dragMode = 0;
  /**
   * A handle counts as hit when its point lies inside a square of side 2 * hitRadius centred on
   * the touch.
   */
  private float hitRadius = 20;

  /**
   * 999999 leaves scaling effectively uncapped.
   */
  public final void resetMaxSize() {
    maxWidth = 999999;
    maxHeight = 999999;
  }

  /**
   * Runs animateHandles(true) on the main looper after delay milliseconds, or at once on the
   * calling thread when delay is zero or negative.
   */
  public final void showHandlesDelayed(int delay) {
    if (delay > 0) {
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          animateHandles(true);
        }
      }, delay);
    } else {
      animateHandles(true);
    }
  }

  /**
   * applyShape must run before getActiveColor, because that method reads the shapeType stored by
   * applyShape. The call to animateHandles(false) then fades the outline and handles back in.
   */
  public final void setShape(int shapeType, float left, float top, float right, float bottom, float rotation) {
    proportional = shapeType != 1001;

    applyShape(shapeType, left, top, right, bottom, rotation);
    setHandleTint(getActiveColor());
    animateHandles(false);
  }

  /**
   * Handle stroke colours keep the old palette until the next applyShape, which rewrites them from
   * the new palette.
   */
  public final void setPalette(ColorScheme palette) {
    this.palette = palette;
    tint = palette.primary;
    setHandleTint(palette.accent);
  }

  public final void setInteractive(final boolean interactive) {
    LayoutHelper.setEnabledState(this, interactive);
    this.enabled = interactive;
  }

  /**
   * setWillNotDraw(false) is needed because a FrameLayout otherwise skips onDraw, and the outline
   * would never appear. The handles are built here so that setShape and setHandleTint, which
   * dereference them, are safe to call right after construction.
   */
  public PieceState2(Context context) {
    super(context, null);
    setWillNotDraw(false);
    initHandles();
  }

  /**
   * Wraps once, so only inputs between -540 and 540 land in [-180, 180]. For example, 190 becomes
   * -170 and -200 becomes 160; exactly ±180 is kept.
   */
  private static float normalizeAngle(float angle) {
    if (angle < -180) {
      angle += 360;
    } else if (angle > 180) {
      angle -= 360;
    }
    return angle;
  }

  /**
   * Degrees of the vector from src to dst, in atan2's range (-180, 180]. With y growing downward,
   * (0,0) to (0,10) gives 90.
   */
  private static float angleBetween(float srcX, float srcY, float dstX, float dstY) {
    return (float)Math.toDegrees(Math.atan2(dstY - srcY, dstX - srcX));
  }

  /**
   * Uses only the first two pointers. Samples whose span is 10 px or less are ignored completely,
   * including the baseline update, so fingers that nearly touch cannot produce a huge scale ratio.
   */
  private void onMultiTouch(MotionEvent event) {
    if (!pinchEnabled) {
      return;
    }

    int pointerCount = event.getPointerCount();

    float x0 = event.getX(0);
    float y0 = event.getY(0);
    float x1 = event.getX(1);
    float y1 = event.getY(1);

    double span = MathUtils.distance(x0, y0, x1, y1);

    if (span > 10) {
      PointF touch = new PointF();
      MathUtils.setMidpoint(touch, x0, y0, x1, y1);

      // Deltas are applied only when the previous sample had the same pointer count. The first
      // two-finger sample, or the first after a finger is added, just records the baseline below.
      if (lastPointerCount == pointerCount) {
        // 一次調整
        if (proportional) {
          if (span > 0) {
            // Excludes the -1 sentinel. Example: a width of 100 with the span growing from 200 to
            // 220 gives scale 1.1 and w2 110, so dx is 5 and left and right each move 5 px outward
            // about the center.
            if (lastSpan > 0) {
              float scale = (float) (span / lastSpan);
              float w = bounds.width();
              float h = bounds.height();
              float w2 = w * scale;
              float h2 = h * scale;

              if ((maxWidth > w2) && (maxHeight > h2)) {
                float dx = (w2 - w) * 0.5f;
                float dy = (h2 - h) * 0.5f;

                bounds.left -= dx;
                bounds.top -= dy;
                bounds.right += dx;
                bounds.bottom += dy;
              }
            }
          }
        }

        // 二次調整
        if (rotatable) {
          // The difference between the current and previous finger-line angles. Normalising
          // prevents a jump when atan2 crosses ±180: 179 followed by -179 gives -358, which
          // becomes +2.
          float angle = angleBetween(x0, y0, x1, y1) - angleBetween(lastX0, lastY0, lastX1, lastY1);
          angle = normalizeAngle(angle);
          rotation += angle;
        }

        // Re-places the handles for the new bounds; it also rewrites bounds and rotation with the
        // same values.
        applyShape(shapeType, bounds.left, bounds.top, bounds.right, bounds.bottom, rotation);

        invalidate();

        notifyChanged(true);
      }

      // The midpoint becomes lastTouch, so once a finger lifts, the remaining finger's first event
      // only re-baselines because the pointer count differs.
      lastTouch = touch;
      lastSpan = span;
      lastPointerCount = pointerCount;
      pinching = true;
      lastX0 = x0;
      lastY0 = y0;
      lastX1 = x1;
      lastY1 = y1;
    }
  }

  /**
   * Coordinates are truncated to int before centring the handle on the point.
   */
  private static void moveView(final View v, final int centerX, final int centerY) {
    LayoutHelper.centerView(v, (float) centerX, (float) centerY);
  }

  /**
   * Strict comparisons, so a point lying exactly on an edge does not count as inside.
   */
  private static boolean isPointInRect(float x, float y, float left, float top, float right, float bottom) {
    return (left < x) && (x < right) && (top < y) && (y < bottom);
  }

  /**
   * Loop index i maps to left, right, top and bottom in that order, and is also stored as each
   * view's tag. hitRadius is derived from the same touch-target size, so the hit square matches
   * the handle view.
   */
  private void initHandles() {
    int size = Dimens.getTouchTarget();
    hitRadius = size * 0.5f;

    for (int i = 0; i < 4; i++) {
      final ShapeView view = new ShapeView(getContext());
      view.setTag(i);
      view.setLayoutParams(new FrameLayout.LayoutParams(size, size));
      view.setState(
          new StrokeSettings(
              0,
              26000,
              0.7f,
              palette.primary,
              palette.primary,
              Dimens.getStrokeSmall(),
              0f,
              0.5f,
              0f,
              0));
      switch (i) {
        case 0:
          handleLeft = view;
          break;
        case 1:
          handleRight = view;
          break;
        case 2:
          handleTop = view;
          break;
        default:
          handleBottom = view;
          break;
      }
      LayoutHelper.addViewSafely(this, view);
    }
  }

  /**
   * Recolours all four handles together; _handleTint just records the last value.
   */
  private void setHandleTint(int tint) {
    _handleTint = tint;

    handleLeft.setColor(tint);
    handleRight.setColor(tint);
    handleTop.setColor(tint);
    handleBottom.setColor(tint);
  }

  @Override
  public final boolean performClick() {
    return super.performClick();
  }

  /**
   * Stores the geometry first, so callers may pass bounds' own fields. The handles are then
   * positioned at unrotated points of the frame, whereas onTouchEvent rotates those points about
   * the center when hit-testing.
   */
  private void applyShape(final int shape, float left, float top, float right, float bottom, final float angle) {
    shapeType = shape;
    bounds.left = left;
    bounds.top = top;
    bounds.right = right;
    bounds.bottom = bottom;
    rotation = angle;

    // Shape types below 1000 reset every handle's stroke state and clear its background, which
    // removes the styling that the 1000-range cases install. Types from 1000 up skip this reset
    // and keep whatever the cases below apply.
    if (shapeType < 1000) {
      StrokeSettings state;

      state = handleLeft.getState();
      state.offsetX = 0;
      state.offsetY = 26000;
      state.radius = 0.5f;
      state.opacity = 0.7f;
      state.colorIndex = palette.primary;
      state.mode = state.colorIndex;
      handleLeft.setBackground(null);

      state = handleRight.getState();
      state.offsetX = 0;
      state.offsetY = 26000;
      state.radius = 0.5f;
      state.opacity = 0.7f;
      state.colorIndex = palette.primary;
      state.mode = state.colorIndex;
      handleRight.setBackground(null);

      state = handleTop.getState();
      state.offsetX = 0;
      state.offsetY = 26000;
      state.radius = 0.5f;
      state.opacity = 0.7f;
      state.colorIndex = palette.primary;
      state.mode = state.colorIndex;
      handleTop.setBackground(null);

      state = handleBottom.getState();
      state.offsetX = 0;
      state.offsetY = 26000;
      state.radius = 0.5f;
      state.opacity = 0.7f;
      state.colorIndex = palette.primary;
      state.mode = state.colorIndex;
      handleBottom.setBackground(null);
    }

    switch (shapeType) {
      case -1:
        LayoutHelper.setInvisible(handleLeft, true);
        LayoutHelper.setInvisible(handleRight, true);
        LayoutHelper.setInvisible(handleTop, true);
        LayoutHelper.setInvisible(handleBottom, true);
        break;

      // Oval and circle: one handle at each edge midpoint.
      case 1:
      case 2:
        LayoutHelper.setInvisible(handleLeft, false);
        LayoutHelper.setInvisible(handleRight, false);
        LayoutHelper.setInvisible(handleTop, false);
        LayoutHelper.setInvisible(handleBottom, false);
        moveView(handleLeft, (int)bounds.left, (int)bounds.centerY());
        moveView(handleRight, (int)bounds.right, (int)bounds.centerY());
        moveView(handleTop, (int)bounds.centerX(), (int)bounds.top);
        moveView(handleBottom, (int)bounds.centerX(), (int)bounds.bottom);
        break;

      // Rectangle corners: left at top-left, right at top-right, top at bottom-left and bottom at
      // bottom-right. The ACTION_DOWN hit-test relies on this same corner order.
      case 3:
        LayoutHelper.setInvisible(handleLeft, false);
        LayoutHelper.setInvisible(handleRight, false);
        LayoutHelper.setInvisible(handleTop, false);
        LayoutHelper.setInvisible(handleBottom, false);
        moveView(handleLeft, (int)bounds.left, (int)bounds.top);
        moveView(handleRight, (int)bounds.right, (int)bounds.top);
        moveView(handleTop, (int)bounds.left, (int)bounds.bottom);
        moveView(handleBottom, (int)bounds.right, (int)bounds.bottom);
        break;

      // Line shapes: the left handle sits at the center and the right handle on the right edge;
      // top and bottom are hidden and are not moved.
      case 4:
      case 5:
        LayoutHelper.setInvisible(handleLeft, false);
        LayoutHelper.setInvisible(handleRight, false);
        LayoutHelper.setInvisible(handleTop, true);
        LayoutHelper.setInvisible(handleBottom, true);
        moveView(handleLeft, (int)bounds.centerX(), (int)bounds.centerY());
        moveView(handleRight, (int)bounds.right, (int)bounds.centerY());
        break;

      // Doubled outlines show no handles, but the handles are still positioned at the edge
      // midpoints.
      case 6:
      case 7:
        LayoutHelper.setInvisible(handleLeft, true);
        LayoutHelper.setInvisible(handleRight, true);
        LayoutHelper.setInvisible(handleTop, true);
        LayoutHelper.setInvisible(handleBottom, true);
        moveView(handleLeft, (int)bounds.left, (int)bounds.centerY());
        moveView(handleRight, (int)bounds.right, (int)bounds.centerY());
        moveView(handleTop, (int)bounds.centerX(), (int)bounds.top);
        moveView(handleBottom, (int)bounds.centerX(), (int)bounds.bottom);
        break;

      // Only the left and right handles are shown, and both get their own stroke style and
      // background. The gradient is sized from the right handle's current view size.
      case 1001: {
        LayoutHelper.setInvisible(handleLeft, false);
        LayoutHelper.setInvisible(handleRight, false);
        LayoutHelper.setInvisible(handleTop, true);
        LayoutHelper.setInvisible(handleBottom, true);
        moveView(handleLeft, (int) bounds.left, (int) bounds.centerY());
        moveView(handleRight, (int) bounds.right, (int) bounds.centerY());
        moveView(handleTop, (int) bounds.centerX(), (int) bounds.top);
        moveView(handleBottom, (int) bounds.centerX(), (int) bounds.bottom);

        StrokeSettings state;

        state = handleLeft.getState();
        state.offsetX = 1;
        state.offsetY = 103;
        state.radius = 0;
        state.opacity = 0.8f;
        state.colorIndex = palette.secondary;
        state.mode = state.colorIndex;
        handleLeft.setBackground(
            LayoutHelper.createShapeDrawable(palette.primary));

        state = handleRight.getState();
        state.offsetX = 1;
        state.offsetY = 151;
        state.radius = 0;
        state.opacity = 0.8f;
        state.colorIndex = palette.secondary;
        state.mode = state.colorIndex;
        int[] gradient = {-22785, -90, -4993537};
        handleRight.setBackground(
            LayoutHelper.createGradientBackground(gradient,
                LayoutHelper.getViewWidth(handleRight), LayoutHelper.getViewHeight(handleRight)));
        break;
      }

      // Uses the same corner layout as shape 3, with every handle restyled. Only the right
      // handle's offsetY differs between 1002 and 1003.
      case 1002:
      case 1003: {
        LayoutHelper.setInvisible(handleLeft, false);
        LayoutHelper.setInvisible(handleRight, false);
        LayoutHelper.setInvisible(handleTop, false);
        LayoutHelper.setInvisible(handleBottom, false);
        moveView(handleLeft, (int) bounds.left, (int) bounds.top);
        moveView(handleRight, (int) bounds.right, (int) bounds.top);
        moveView(handleTop, (int) bounds.left, (int) bounds.bottom);
        moveView(handleBottom, (int) bounds.right, (int) bounds.bottom);

        StrokeSettings state;

        state = handleLeft.getState();
        state.offsetX = 1;
        state.offsetY = 103;
        state.radius = 0;
        state.opacity = 0.8f;
        state.colorIndex = palette.secondary;
        state.mode = state.colorIndex;
        handleLeft.setBackground(
            LayoutHelper.createShapeDrawable(palette.primary));

        state = handleTop.getState();
        state.offsetX = 1;
        state.offsetY = 151;
        state.radius = 0;
        state.opacity = 0.8f;
        state.colorIndex = palette.secondary;
        state.mode = state.colorIndex;
        handleTop.setBackground(
            LayoutHelper.createShapeDrawable(palette.primary));

        state = handleBottom.getState();
        state.offsetX = 1;
        state.offsetY = 105;
        state.radius = 0;
        state.opacity = 0.8f;
        state.colorIndex = palette.secondary;
        state.mode = state.colorIndex;
        handleBottom.setBackground(
            LayoutHelper.createShapeDrawable(palette.primary));

        state = handleRight.getState();
        state.offsetX = 1;
        state.offsetY = (shapeType == 1003) ? 106 : 104;
        state.radius = 0;
        state.opacity = 0.8f;
        state.colorIndex = palette.secondary;
        state.mode = state.colorIndex;
        handleRight.setBackground(
            LayoutHelper.createShapeDrawable(palette.primary));
        break;
      }

      default:
        break;
    }
  }

  private void notifyChanged(boolean detail) {
    if (listener != null) {
      listener.onChanged(this, detail);
    }
  }

  private void notifyDragStart() {
    if (listener != null) {
      listener.onDragStart();
    }
  }

  private void notifyDragEnd() {
    if (listener != null) {
      listener.onDragEnd();
    }
  }

  /**
   * For types above 1000 both the active and inactive colours are secondary, so the handle tint
   * does not change while dragging. Other types show primary when idle and accent while a handle
   * is held; type 1000 itself counts as the non-special case.
   */
  private int getActiveColor() {
    return (shapeType > 1000) ? palette.secondary : palette.primary;
  }

  private int getInactiveColor() {
    return (shapeType > 1000) ? palette.secondary : palette.accent;
  }

  /**
   * With sync true and tint not already fully transparent, tint's alpha follows a value going from
   * 1 to 0 over 250 ms, and handle alpha follows min(value + 0.375, 1), ending at 0.375. With sync
   * false and tint not already opaque, the value goes from 0 to 1 and handle alpha follows
   * min(value + 0.2, 1). For example, at value 0.5 the handles sit at 0.875 when fading out and at
   * 0.7 when fading in. Both branches reset tint to primary first, so the fade starts from the
   * palette colour.
   */
  private void animateHandles(boolean sync) {
    int _a = ColorUtils.getAlpha(tint);
    if (sync) {
      if (_a > 0) {
        tint = palette.primary;
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            tint = ColorUtils.withAlpha(tint, value);
            value += 0.375f;
            if (value > 1) {
              value = 1;
            }
            handleLeft.setAlpha(value);
            handleRight.setAlpha(value);
            handleTop.setAlpha(value);
            handleBottom.setAlpha(value);
            invalidate();
          }
        });
        animator.start();
      }
    } else {
      if (_a < 255) {
        tint = palette.primary;
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            tint = ColorUtils.withAlpha(tint, value);
            value += 0.2f;
            if (value > 1) {
              value = 1;
            }
            handleLeft.setAlpha(value);
            handleRight.setAlpha(value);
            handleTop.setAlpha(value);
            handleBottom.setAlpha(value);
            invalidate();
          }
        });
        animator.start();
      }
    }
  }

  /**
   * Reused on every onDraw to avoid allocating per frame; tempRect serves only shape 6.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF tempRect = new RectF();

  /**
   * Shape -1 falls back to the default drawing. Every other shape is drawn after rotating the
   * canvas around the frame's center, so bounds can stay unrotated.
   */
  @Override
  public final void onDraw(Canvas canvas) {
    if (shapeType == -1) {
      super.onDraw(canvas);
      return;
    }

    Paint paint = this.paint;
    paint.setColor(tint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setAntiAlias(true);

    // Half the stroke width, used to keep a line's stroke inside or outside the frame edge.
    final float rad = strokeWidth * 0.5f;

    canvas.rotate(rotation, bounds.centerX(), bounds.centerY());

    switch (shapeType) {
      // Two lines along the left and right edges, each inset by half the stroke. They are extended
      // by the view's diagonal above and below, so they cross the whole view at any rotation; a
      // 300×400 view, for example, extends them 500 px each way.
      case 5: {
        float width = getWidth();
        float height = getHeight();
        float length = (float) Math.sqrt(width * width + height * height);
        canvas.drawLine(
            bounds.left + rad,
            bounds.top - length,
            bounds.left + rad,
            bounds.bottom + length,
            paint);
        canvas.drawLine(
            bounds.right - rad,
            bounds.top - length,
            bounds.right - rad,
            bounds.bottom + length,
            paint);
        break;
      }

      // One line placed half a stroke outside the right edge.
      case 4: {
        float width = getWidth();
        float height = getHeight();
        float length = (float) Math.sqrt(width * width + height * height);
        canvas.drawLine(
            bounds.right + rad,
            bounds.top - length,
            bounds.right + rad,
            bounds.bottom + length,
            paint);
        break;
      }

      // The radius comes from the width alone; height is ignored.
      case 1:
      case 1001:
        canvas.drawCircle(
            bounds.centerX(),
            bounds.centerY(),
            bounds.width() * 0.5f,
            paint);
        break;

      case 2:
        canvas.drawOval(bounds, paint);
        break;

      case 3:
      case 1002:
      case 1003:
        canvas.drawRect(bounds, paint);
        break;

      // Inner circle at the frame radius, plus a second circle padding further out.
      case 7: {
        final float rad2 = bounds.width() * 0.5f;
        canvas.drawCircle(
            bounds.centerX(),
            bounds.centerY(),
            rad2,
            paint);
        canvas.drawCircle(
            bounds.centerX(),
            bounds.centerY(),
            rad2 + padding,
            paint);
        break;
      }

      // Inner rectangle, plus a second one grown by padding on every side.
      case 6: {
        canvas.drawRect(bounds, paint);
        tempRect.set(bounds);
        tempRect.left -= padding;
        tempRect.top -= padding;
        tempRect.right += padding;
        tempRect.bottom += padding;
        canvas.drawRect(tempRect, paint);
        break;
      }

      default:
        break;
    }
  }

  /**
   * Returns true on every path, so this view consumes all touch events. When enabled is false or
   * the shape is -1, those events change nothing.
   */
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if (!enabled) {
      return true;
    }

    if (shapeType == -1) {
      return true;
    }

    int pointerCount = event.getPointerCount();

    if (pointerCount == 1) {
      // After a pinch, the remaining finger only pans the frame, and handle dragging is not
      // considered, until an up or other action clears pinching.
      if (pinching) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_MOVE: {
            PointF touch = new PointF();
            touch.x = event.getX(0);
            touch.y = event.getY(0);

            // Pans only when the previous sample was also single-finger; the first event after a
            // finger lifts just sets the baseline.
            if (lastPointerCount == pointerCount) {
              // 平行移動
              float dx = touch.x - lastTouch.x;
              float dy = touch.y - lastTouch.y;

              bounds.left += dx;
              bounds.top += dy;
              bounds.right += dx;
              bounds.bottom += dy;

              applyShape(shapeType, bounds.left, bounds.top, bounds.right, bounds.bottom, rotation);
              invalidate();
              notifyChanged(true);
            }

            lastTouch = touch;
            // Clearing lastSpan makes a later second finger start a fresh pinch-scale baseline.
            lastSpan = -1;
            lastPointerCount = pointerCount;
            return true;
          }

          // With no break, ACTION_UP falls through into the default reset below.
          case MotionEvent.ACTION_UP:
            if (!hasOnClickListeners()) {
              performClick();
            }

          // End-of-gesture reset: restores the idle handle tint if a handle was held, fades out,
          // and reports a final non-live change.
          default:
            lastPointerCount = -1;
            lastSpan = -1;
            pinching = false;

            if (dragMode != 0) {
              setHandleTint(getActiveColor());
              dragMode = 0;
            }
            animateHandles(true);
            notifyChanged(false);
            break;
        }
        // Reached by every pinch-pan action except DOWN and MOVE, which return earlier.
        notifyDragEnd();

        return true;
      }

      boolean colorChanged = false;

      PointF touch = new PointF();
      touch.x = event.getX(0);
      touch.y = event.getY(0);

      // The masked action is switched on so that pointer-index bits cannot hide the action.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        // The bounds are snapshotted before the hit-test because the snap branches can change
        // rotation while it runs. The first handle that passes wins.
        case MotionEvent.ACTION_DOWN: {
          float _cx = bounds.centerX();
          float _cy = bounds.centerY();
          float _sx = bounds.left;
          float _sy = bounds.top;
          float _ex = bounds.right;
          float _ey = bounds.bottom;

          dragMode = 0;

          // 触れた位置に近いハンドルを探す
          switch (shapeType) {
            case 1:
            case 2:
            case 6:
            case 7:
            // Edge midpoints are rotated about the center: the right midpoint sits at center +
            // (cos, sin) * (right - cx). For example, with a width of 100 and a rotation of 90 it
            // lands 50 px below the center.
            case 1001: {
              final double rotationRadian = Math.toRadians(rotation);
              final double sin = Math.sin(rotationRadian);
              final double cos = Math.cos(rotationRadian);
              double _dx;
              double _dy;

              _dx = _ex - _cx;
              if (isPointInRect((float) (cos * _dx) + _cx, (float) (_dx * sin) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 3;
                break;
              }

              _dx = _sx - _cx;
              if (isPointInRect((float) (cos * _dx) + _cx, (float) (_dx * sin) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                // Type 1001's left handle advances rotation to the next multiple of 45 at least 1°
                // above it. For example, 0 becomes 45, 44 becomes 45, 170 becomes 180, and 180
                // becomes 225, which normalises to -135. The -1 mode is then cleared, so the rest
                // of the drag pans.
                if (shapeType == 1001) {
                  // 回転を45度単位に揃える
                  rotation = normalizeAngle((float) ((int) Math.ceil((rotation + 1.0f) / 45.0f) * 45));
                  dragMode = -1;
                } else {
                  dragMode = 2;
                }
                break;
              }

              // 上下の辺は回転角 + 90度の方向
              double rs_c = rotationRadian + Math.PI * 0.5;
              // The offset top - cy is negative, so with a rotation of 0 (90° along this
              // direction) the test point becomes (cx, top).
              _dy = _sy - _cy;
              if (isPointInRect((float) (Math.cos(rs_c) * _dy) + _cx, (float) (_dy * Math.sin(rs_c)) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 1;
                break;
              }

              _dy = _ey - _cy;
              if (isPointInRect((float) (Math.cos(rs_c) * _dy) + _cx, (float) (_dy * Math.sin(rs_c)) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 4;
              }
              break;
            }

            // All four corners are the same distance from the center, so one distance serves every
            // test. The corner order is top-left (2), top-right (3), bottom-right (1) and
            // bottom-left (4), matching where applyShape puts the left, right, bottom and top
            // handles.
            case 3: {
              final double rotationRadian = Math.toRadians(rotation);
              float _dst = (float) MathUtils.distance(_sx, _sy, _cx, _cy);
              double _dy = _sy - _cy;
              double _dx = _sx - _cx;
              double rc_s;

              rc_s = Math.atan2(_dy, _dx) + rotationRadian;
              if (isPointInRect((float) (_dst * Math.cos(rc_s)) + _cx, (float) (Math.sin(rc_s) * _dst) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 2;
                break;
              }

              double _rx = _ex - _cx;
              rc_s = Math.atan2(_dy, _rx) + rotationRadian;
              if (isPointInRect((float) (Math.cos(rc_s) * _dst) + _cx, (float) (Math.sin(rc_s) * _dst) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 3;
                break;
              }

              double _by = _ey - _cy;
              rc_s = Math.atan2(_by, _rx) + rotationRadian;
              if (isPointInRect((float) (Math.cos(rc_s) * _dst) + _cx, (float) (Math.sin(rc_s) * _dst) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 1;
                break;
              }

              rc_s = rotationRadian + Math.atan2(_by, _dx);
              if (isPointInRect((float) (Math.cos(rc_s) * _dst) + _cx, (float) (_dst * Math.sin(rc_s)) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 4;
              }
              break;
            }

            // The center hit maps to the left handle placed there, and the rotated right-edge
            // midpoint maps to the right handle.
            case 4:
            case 5: {
              if (isPointInRect(_cx, _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 2;
                break;
              }

              double rr0 = Math.toRadians(rotation);
              double _dx = _ex - _cx;

              if (isPointInRect((float) (Math.cos(rr0) * _dx) + _cx, (float) (_dx * Math.sin(rr0)) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 3;
              }
              break;
            }

            // Top-right (3), bottom-right (1) and bottom-left (4) start drags, while a tap on
            // top-left snaps rotation as described for type 1001 and then pans.
            case 1002:
            case 1003: {
              final double rotationRadian = Math.toRadians(rotation);
              float _dst = (float) MathUtils.distance(_sx, _sy, _cx, _cy);
              double _dy = _sy - _cy;
              double _rx = _ex - _cx;
              double rc_s;

              rc_s = rotationRadian + Math.atan2(_dy, _rx);
              if (isPointInRect((float) (_dst * Math.cos(rc_s)) + _cx, (float) (Math.sin(rc_s) * _dst) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 3;
                break;
              }

              double _dx = _sx - _cx;
              rc_s = Math.atan2(_dy, _dx) + rotationRadian;
              if (isPointInRect((float) (_dst * Math.cos(rc_s)) + _cx, (float) (Math.sin(rc_s) * _dst) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                // 回転を45度単位に揃える
                rotation = normalizeAngle((float) ((int) Math.ceil((rotation + 1.0f) / 45.0f) * 45));
                dragMode = -1;
                break;
              }

              double _by = _ey - _cy;
              rc_s = Math.atan2(_by, _rx) + rotationRadian;
              if (isPointInRect((float) (Math.cos(rc_s) * _dst) + _cx, (float) (Math.sin(rc_s) * _dst) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 1;
                break;
              }

              rc_s = rotationRadian + Math.atan2(_by, _dx);
              if (isPointInRect((float) (Math.cos(rc_s) * _dst) + _cx, (float) (_dst * Math.sin(rc_s)) + _cy, touch.x - hitRadius, touch.y - hitRadius, touch.x + hitRadius, touch.y + hitRadius)) {
                dragMode = 4;
              }
              break;
            }

            default:
              break;
          }

          // A mode survives only if the handle it names is enabled: 1 checks bottom, 2 left, 3
          // right and 4 top. Any other value, including the snap's -1, becomes 0, which turns the
          // drag into a pan.
          switch (dragMode) {
            case 1:
              if (handleBottom.isEnabled()) {
                colorChanged = true;
              } else {
                dragMode = 0;
              }
              break;

            case 2:
              if (handleLeft.isEnabled()) {
                colorChanged = true;
              } else {
                dragMode = 0;
              }
              break;

            case 3:
              if (handleRight.isEnabled()) {
                colorChanged = true;
              } else {
                dragMode = 0;
              }
              break;

            case 4:
              if (handleTop.isEnabled()) {
                colorChanged = true;
              } else {
                dragMode = 0;
              }
              break;

            default:
              dragMode = 0;
              break;
          }

          // The handles switch to the inactive tint only when a real handle drag starts, and they
          // fade in either way.
          if (colorChanged) {
            setHandleTint(getInactiveColor());
          }
          animateHandles(false);
          notifyDragStart();
          break;
        }

        case MotionEvent.ACTION_MOVE:
          // A positive mode drags a handle; 0 pans the frame.
          if (dragMode > 0) {
            switch (shapeType) {
              case 1:
              case 2:
              // dist is the change in distance from the center and a is the change in angle around
              // it. _dx is the radial growth, dist * cos(a). For example, a touch moving from 50
              // px to 60 px from the center at the same angle gives _dx = 10, so each affected
              // side moves out by 10.
              case 1001: {
                // 中心からの距離と角度の変化
                final float _cx = bounds.centerX();
                final float _cy = bounds.centerY();

                float dist = (float) MathUtils.distance(lastTouch.x, lastTouch.y, _cx, _cy);
                dist = (float) MathUtils.distance(touch.x, touch.y, _cx, _cy) - dist;

                float rad1 = (float) Math.atan2(lastTouch.y - _cy, lastTouch.x - _cx);
                double a = (float) Math.atan2(touch.y - _cy, touch.x - _cx) - rad1;
                float degrees = (float) Math.toDegrees(a);
                float _dx = (float) (dist * Math.cos(a));

                // A circle grows on all sides, an oval grows only along the axis of the dragged
                // handle, and type 1001 only rotates.
                if (shapeType == 1) {
                  bounds.top -= _dx;
                  bounds.bottom += _dx;
                  bounds.left -= _dx;
                  bounds.right += _dx;
                  rotation += degrees;
                } else if (shapeType == 2) {
                  switch (dragMode) {
                    case 1:
                    case 4:
                      bounds.top -= _dx;
                      bounds.bottom += _dx;
                      rotation += degrees;
                      break;

                    case 2:
                    case 3:
                      bounds.left -= _dx;
                      bounds.right += _dx;
                      rotation += degrees;
                      break;
                  }
                } else {
                  rotation += degrees;
                }
                break;
              }

              // Rotating the screen delta by -rotation expresses it in the frame's own axes. For
              // example, at a rotation of 90 a 10 px move straight down gives _dx = 10 and _dy =
              // 0. Each corner then resizes symmetrically about the center.
              case 3: {
                // 回転を打ち消した移動量
                double a = Math.atan2(touch.y - lastTouch.y, touch.x - lastTouch.x) - Math.toRadians(rotation);
                double dist = (float) MathUtils.distance(lastTouch.x, lastTouch.y, touch.x, touch.y);
                float _dx = (float) (Math.cos(a) * dist);
                float _dy = (float) (dist * Math.sin(a));

                switch (dragMode) {
                  case 1:
                    bounds.top -= _dy;
                    bounds.bottom += _dy;
                    bounds.left -= _dx;
                    bounds.right += _dx;
                    break;

                  case 2:
                    bounds.top += _dy;
                    bounds.bottom -= _dy;
                    bounds.left += _dx;
                    bounds.right -= _dx;
                    break;

                  case 3:
                    bounds.top += _dy;
                    bounds.bottom -= _dy;
                    bounds.left -= _dx;
                    bounds.right += _dx;
                    break;

                  case 4:
                    bounds.top -= _dy;
                    bounds.bottom += _dy;
                    bounds.left += _dx;
                    bounds.right -= _dx;
                    break;
                }
                break;
              }

              case 4:
              case 5: {
                switch (dragMode) {
                  // Rebuilds a square centred on the finger whose half-size is the distance to the
                  // right handle point, and points rotation at that point, so the right handle
                  // stays fixed. For example, with the right point at (200,100) and the touch at
                  // (100,100), d1 is 100, bounds become (0,0,200,200) and rotation becomes 0.
                  case 2: {
                    // 右端を軸に中心を動かす
                    float _cx = bounds.centerX();
                    float _cy = bounds.centerY();
                    float rxx = bounds.right - _cx;
                    double rr0 = Math.toRadians(rotation);

                    float _px = (float) (Math.cos(rr0) * rxx) + _cx;
                    float _py = (float) (rxx * Math.sin(rr0)) + _cy;

                    float r1 = (float) Math.toDegrees((float) Math.atan2(_py - touch.y, _px - touch.x));
                    float d1 = (float) MathUtils.distance(touch.x, touch.y, _px, _py);
                    bounds.left = touch.x - d1;
                    bounds.right = touch.x + d1;
                    bounds.top = touch.y - d1;
                    bounds.bottom = touch.y + d1;

                    rotation = r1;
                    break;
                  }

                  // Grows about the center and rotates with the finger, as the circle does.
                  case 3: {
                    float _cx = bounds.centerX();
                    float _cy = bounds.centerY();

                    float dist = (float) MathUtils.distance(lastTouch.x, lastTouch.y, _cx, _cy);
                    dist = (float) MathUtils.distance(touch.x, touch.y, _cx, _cy) - dist;

                    double rad1 = Math.atan2(lastTouch.y - _cy, lastTouch.x - _cx);
                    double a = Math.atan2(touch.y - _cy, touch.x - _cx) - rad1;
                    float degrees = (float) Math.toDegrees(a);
                    float _dx = (float) (dist * Math.cos(a));

                    bounds.left -= _dx;
                    bounds.right += _dx;
                    bounds.top -= _dx;
                    bounds.bottom += _dx;

                    rotation += degrees;
                    break;
                  }
                }
                break;
              }

              case 1002:
              case 1003: {
                // dist and dist2 give the radial scale ratio, r1 the angle turned around the
                // center, and _dx/_dy the finger motion in the frame's own axes.
                float _cx = bounds.centerX();
                float _cy = bounds.centerY();

                float dist = (float) MathUtils.distance(lastTouch.x, lastTouch.y, _cx, _cy);
                float dist2 = (float) MathUtils.distance(touch.x, touch.y, _cx, _cy);

                Math.toRadians(rotation);
                float rad1 = (float) Math.atan2(lastTouch.y - _cy, lastTouch.x - _cx);
                double a = (float) Math.atan2(touch.y - _cy, touch.x - _cx) - rad1;
                float r1 = (float) Math.toDegrees(a);
                Math.cos(a);
                Math.sin(a);

                // 回転を打ち消した移動量
                double moveRadian = Math.atan2(touch.y - lastTouch.y, touch.x - lastTouch.x) - Math.toRadians(rotation);
                double moveDist = (float) MathUtils.distance(lastTouch.x, lastTouch.y, touch.x, touch.y);
                float _dx = (float) (Math.cos(moveRadian) * moveDist);
                float _dy = (float) (moveDist * Math.sin(moveRadian));

                switch (dragMode) {
                  case 1: {
                    // Proportional scale about the center by dist2 / dist, subject to the size
                    // caps. For example, a 100×50 frame with dist going from 50 to 60 scales by
                    // 1.2 to 120×60, moving sides out by 10 and 5.
                    float scale = dist2 / dist;
                    float w = bounds.width();
                    float h = bounds.height();
                    float w2 = w * scale;
                    float h2 = scale * h;

                    if ((maxWidth > w2) && (maxHeight > h2)) {
                      float sx = (w2 - w) * 0.5f;
                      float sy = (h2 - h) * 0.5f;
                      bounds.left -= sx;
                      bounds.top -= sy;
                      bounds.right += sx;
                      bounds.bottom += sy;
                    }
                    break;
                  }

                  case 3: {
                    // Type 1003 stretches freely in frame axes. The previous bounds are restored
                    // if the width or height would drop to zero or below, so the rectangle cannot
                    // invert.
                    if (shapeType == 1003) {
                      RectF saved = new RectF(bounds);
                      bounds.top += _dy;
                      bounds.bottom -= _dy;
                      bounds.left -= _dx;
                      bounds.right += _dx;
                      if (bounds.width() <= 0 || bounds.height() <= 0) {
                        bounds.set(saved);
                      }
                      break;
                    }

                    float scale = dist2 / dist;
                    float w = bounds.width();
                    float h = bounds.height();
                    float w2 = w * scale;
                    float h2 = scale * h;

                    if ((maxWidth > w2) && (maxHeight > h2)) {
                      float sx = (w2 - w) * 0.5f;
                      float sy = (h2 - h) * 0.5f;
                      bounds.left -= sx;
                      bounds.top -= sy;
                      bounds.right += sx;
                      bounds.bottom += sy;
                    }

                    rotation += r1;
                    break;
                  }

                  // The bottom-left corner only rotates.
                  case 4:
                    rotation += r1;
                    break;
                }
                break;
              }

              default:
                break;
            }

            applyShape(shapeType, bounds.left, bounds.top, bounds.right, bounds.bottom, rotation);
            // Reapplied on every move, so the held-handle tint persists even if something else
            // recoloured the handles.
            setHandleTint(getInactiveColor());
          } else {
            // 平行移動
            float dx = touch.x - lastTouch.x;
            float dy = touch.y - lastTouch.y;

            bounds.left += dx;
            bounds.top += dy;
            bounds.right += dx;
            bounds.bottom += dy;

            // A pan changes only position, so the tint and the drag mode stay untouched.
            applyShape(shapeType, bounds.left, bounds.top, bounds.right, bounds.bottom, rotation);
          }

          invalidate();

          notifyChanged(true);
          break;

        // Up, cancel and any other action end the drag: the idle tint is restored, the handles
        // fade out, and the final change and drag end are reported.
        default:
          if (dragMode != 0) {
            setHandleTint(getActiveColor());
            dragMode = 0;
          }
          lastPointerCount = -1;

          animateHandles(true);

          notifyChanged(false);

          notifyDragEnd();
          break;
      }

      // Updated after every single-finger event, including ACTION_DOWN, so the next move measures
      // from here.
      lastTouch = touch;

      return true;
    } else if (pointerCount > 1) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        // Adding a finger fades the handles in and starts a drag before the first pinch sample is
        // taken.
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
          animateHandles(false);
          notifyDragStart();
          onMultiTouch(event);
          return true;

        case MotionEvent.ACTION_MOVE:
          onMultiTouch(event);
          return true;

        // The lifting pointer is still in this event, so the count is unchanged and one last scale
        // or twist step can apply. The next one-finger event then takes the pinch-pan path.
        case MotionEvent.ACTION_POINTER_UP:
          onMultiTouch(event);
          return true;

        // Any other multi-pointer action, such as cancel, clears the pinch and drag state and
        // fades the handles out.
        default:
          lastPointerCount = -1;
          lastSpan = -1;
          pinching = false;

          if (dragMode != 0) {
            setHandleTint(getActiveColor());
            dragMode = 0;
          }
          notifyChanged(false);
          animateHandles(true);
          break;
      }
    } else {
      return true;
    }

    // Reached only from the multi-pointer default branch; every other path returns earlier.
    notifyDragEnd();

    return true;
  }
}
