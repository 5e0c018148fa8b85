/*
 * Horizontal item picker: a row of item swatches drawn by ItemView scrolls inside a
 * DelayedScrollView under a fixed ShapeView indicator. Scroll callbacks and taps turn an x
 * position into an item index and report it to the SelectionListener. Taps also scroll that item
 * to the centre. A 100 ms settle timer, restarted on every scroll or tap, marks the end of a
 * scroll sequence and reports state 2. The item layout assumes the item width equals
 * Dimens.getRowHeight(). onTabSelected or setItemColors must size the ItemView and set its offset
 * before index math works.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.IconRenderer;
import jp.eltabex.android.drawing.RectFactory;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.draw.shape.PatternDrawer;
import jp.eltabex.android.draw.shape.PatternStyle;
import jp.eltabex.android.settings.MathUtils;

public final class ScrollSelector extends FrameLayout implements View.OnTouchListener, DelayedScrollView.ScrollListener {

  // region System Data

  public interface SelectionListener {
    /**
     * The third argument carries the byUser flag: true from onDirectionChanged, false from
     * selectAt.
     */
    void onSelectionChanged(ScrollSelector selector, int index, boolean animated);

    /**
     * Receives 1 when an animated scroll starts and 2 when the settle timer ends it.
     */
    void onStateChanged(int state);
  }

  /**
   * Scroller
   */
  private DelayedScrollView scroller = null;
  /**
   * Layout container
   */
  private FrameLayout track = null;
  /**
   * Item view
   */
  public ItemView itemView = null;

  /**
   * Selected item index indicator
   */
  private ShapeView indicator = null;

  public SelectionListener listener = null;

  /**
   * Color scheme
   */
  private ColorScheme style = new ColorScheme();
  /**
   * スクロール開始が検知されたらtrue、スクロール停止が検知されたらfalse。
   */
  private boolean scrolling = false;
  /**
   * 一連のスクロールの終了が検知されたらtrue。
   */
  private boolean settled = true;

  /**
   * スクロール終了の判定を遅延実行するハンドラ。
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The pending settle Runnable, or null when none is queued; cancelSettle relies on this to
   * remove it.
   */
  private Runnable settleTask = null;

  private int selectedIndex = -1;

  /**
   * When true, the selected item is centred by scrolling under a fixed indicator; when false, the
   * indicator's left margin moves to the item instead.
   */
  private boolean scrollMode = true;

  /**
   * Sets up the selector with an indicator and a scrollable track.
   */
  public ScrollSelector(Context context) {
    super(context);
    int rowHeight = Dimens.getRowHeight();
    scroller = new DelayedScrollView(context);
    scroller.setHorizontalScrollBarEnabled(false);
    // Without this, onScrolled and onDirectionChanged are never called, and scrolling neither
    // selects items nor starts the settle timer.
    scroller.listener = this;
    track = new FrameLayout(context);

    ItemView itemView = new ItemView(context);
    itemView.setOnTouchListener(this);
    this.itemView = itemView;
    ItemView Item = this.itemView;
    Item.itemSize = rowHeight;
    LayoutHelper.addViewSafely(track, Item);

    scroller.addView(track, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
    addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
    StrokeSettings defaultPattern = new StrokeSettings(0, 26000, 0.9f, style.accent, style.accent, Dimens.getStrokeSmall(), 0, 0, 0, 2);
    indicator = new ShapeView(context);
    indicator.setState(defaultPattern);
    indicator.setBackgroundColor(0);
    indicator.setLayoutParams(new FrameLayout.LayoutParams(rowHeight, rowHeight));
    LayoutHelper.setEnabledState(indicator, false);
    // FrameLayout draws children in the order they were added, so the indicator, added after the
    // scroller, draws over the items.
    LayoutHelper.addViewSafely(this, indicator);

    // 形状更新
    itemView.shape = ItemView.SHAPE_CIRCLE;
    StrokeSettings indicPtrn = indicator.getState();
    // shape was just set to SHAPE_CIRCLE, so the default branch is the one that sets the indicator
    // pattern here.
    switch (itemView.shape) {
      default:
        indicPtrn.offsetX = 0;
        indicPtrn.offsetY = 26000;
        indicPtrn.originX = 0f;
        indicPtrn.opacity = 0.9f;
        break;
      case ItemView.SHAPE_SQUARE:
        indicPtrn.offsetX = 0;
        indicPtrn.offsetY = 4;
        indicPtrn.originX = 45f;
        indicPtrn.opacity = 1f;
        break;
      case ItemView.SHAPE_STAMP:
        indicPtrn.offsetX = 0;
        indicPtrn.offsetY = 27001;
        indicPtrn.originX = 0f;
        indicPtrn.opacity = 0.85f;
        indicPtrn.radius = 0.1f;
        break;
    }
    indicator.invalidate();
  }

  /**
   * Must run before each scheduleSettle, so that only the last scroll or tap in a burst ends the
   * sequence.
   */
  private void cancelSettle() {
    if (settleTask != null) {
      handler.removeCallbacks(settleTask);
      settleTask = null;
    }
  }

  private void scheduleSettle() {
    // Posts the settle step 100 ms later on the main looper; each new scroll or tap cancels and
    // reposts it, so it fires only after 100 ms without one.
    if (!handler.postDelayed((settleTask = new Runnable() {
      @Override
      public void run() {
        if (scrolling) {
          scrolling = false;
          onStateChanged(2);
        }
        settled = true;
        settleTask = null;
      }
    }), 100)) {
      if (scrolling) {
        scrolling = false;
        onStateChanged(2);
      }
      settled = true;
      settleTask = null;
    }
  }

  private void onStateChanged(int state) {
    if (listener != null) {
      listener.onStateChanged(state);
    }
  }

  private void selectIndex(int index, boolean byUser) {
    // itemCount is 0 until colors or colorGroups is set, so every index is rejected, and the
    // listener is not called, before then.
    if (index < 0 || index >= itemView.itemCount()) return;

    selectedIndex = index;
    if (listener != null) {
      listener.onSelectionChanged(this, index, byUser);
    }
  }

  private int positionToIndex(int scroll) {
    // Takes the offset off the track x and divides by the float itemSize. For example, offset 180,
    // itemSize 40 and scroll 260 give (260 - 180) / 40 = 2.0, which is item 2.
    return MathUtils.roundToInt((scroll - itemView.offset) / itemView.itemSize);
  }

  /**
   * Scrolls to an index.
   *
   * @param index   指定インデックス
   * @param animate アニメーションスクロールを行う場合はtrue
   */
  private void scrollToIndex(int index, boolean animate) {
    if (index < 0 || index >= itemView.itemCount()) return;

    // The centre of the item in track coordinates. For example, index 2, itemSize 40 and offset
    // 180 give 40 × 2.5 + 180 = 280.
    float position = itemView.itemSize * (index + 0.5f) + itemView.offset;
    LayoutHelper.scrollToPosition(scroller, track, position, animate);
    if (!scrollMode) {
      LayoutHelper.setLeftMargin(indicator, (int) (itemView.offset + itemView.itemSize * index));
    }
  }

  /**
   * Scrolls to and selects the index nearest to a position.
   *
   * @param scroll A position that converts to an index using {@link #positionToIndex(int)}.
   */
  private void selectAt(int scroll) {
    // The animated scroll snaps to the nearest item, and the listener is told with byUser false.
    int index = positionToIndex(scroll);
    scrollToIndex(index, true);
    selectIndex(index, false);
  }

  /**
   * @param width  スクロールエリアの幅指定
   */
  public final void onTabSelected(int width) {
    scrollMode = true;
    int rowHeight = Dimens.getRowHeight();
    int itemCount = itemView.itemCount();
    if (itemCount > 0) {
      FrameLayout.LayoutParams lp;
      float offset = 0f;
      if (scrollMode) {
        scroller.listener = this;
        // Extra width of one view width past the items lets both the first and the last item reach
        // the centre. For example, width 400, rowHeight 40 and 5 items give a track of 560; the
        // maximum scroll of 160 equals 4 × 40.
        lp = new FrameLayout.LayoutParams((itemCount - 1) * rowHeight + width, rowHeight);
        // Half of (width − rowHeight) puts item 0 at the centre when the scroll is 0; for example,
        // (400 − 40) × 0.5 = 180.
        offset = (width - rowHeight) * 0.5f;
      } else {
        scroller.listener = null;
        int contentWidth = rowHeight * itemCount;
        if (contentWidth < width) {
          offset = (width - contentWidth) * 0.5f;
        } else {
          width = contentWidth;
        }
        lp = new FrameLayout.LayoutParams(width, rowHeight);
      }
      itemView.setLayoutParams(lp);
      itemView.offset = offset;
    }

    // Adding 0.5 before the cast rounds the offset, so the indicator covers the item at the scroll
    // origin.
    indicator.setLayoutParams(LayoutHelper.frameParams((int) (itemView.offset + 0.5f), 0, rowHeight, rowHeight));
  }

  // endregion

  // region Public Members

  /**
   * <p>アイテムの既定の塗りつぶし種別と書式を設定する。</p>
   * @param defaultFill 既定の塗りつぶし種別
   * @param defaultStyle 既定の書式。nullの場合は新しい書式を使う。
   */
  public final void setItemStyle(int defaultFill, PatternStyle defaultStyle) {
    itemView.defaultFill = defaultFill;
    itemView.defaultStyle = defaultStyle != null ? defaultStyle : new PatternStyle();
    // Per-item fill types and styles are dropped, and shaders built earlier stay until
    // updateShaders runs again, because their colors depend on style.flags.
    itemView.fillTypes = null;
    itemView.itemStyles = null;
  }

  /**
   * Updates the current selected index.
   *
   * @param index    The new selected index.
   * @param byUser true to animate the scroll.
   */
  public final void setSelectedIndex(int index, boolean byUser) {
    // Stores the index without range checks and without notifying the listener, unlike
    // selectIndex.
    selectedIndex = index;
    scrollToIndex(index, byUser);
  }

  @Override
  public final void onScrolled(DelayedScrollView scrollView, int x) {
    // x is the scroll amount, so the offset is added here and taken off again in positionToIndex;
    // the net index is round(x / itemSize), since scrolling by x brings item x / itemSize to the
    // centre.
    selectAt((int) (itemView.offset + x + 0.5f));
    cancelSettle();
    scheduleSettle();
  }

  @Override
  public final void onDirectionChanged(DelayedScrollView scrollView, int x, boolean animated) {
    // Only the first animated change in a sequence reports state 1; scrolling stays true until the
    // settle step clears it.
    if (animated && !scrolling) {
      scrolling = true;
      onStateChanged(1);
    }

    selectIndex(positionToIndex((int) (itemView.offset + x + 0.5f)), true);
  }

  public final void setStyle(ColorScheme scheme) {
    style = scheme;
    indicator.setColors(style.accent, 0);
  }

  /**
   * <p>アイテムごとのグラデーション色を設定する。</p>
   * @param colors アイテムごとの色配列
   */
  public final void setItemColors(int[][] colors) {
    // Sizes the ItemView as onTabSelected does, but with itemSize and this view's width, so the
    // first and last items can be centred; colors must not be null.
    int width = LayoutHelper.getViewWidth(this);
    itemView.setLayoutParams(new FrameLayout.LayoutParams(
        (int) (itemView.itemSize * (colors.length - 1) + width),
        (int) itemView.itemSize));
    itemView.offset = (width - itemView.itemSize) * 0.5f;
    // colors is cleared because itemCount and onDraw both use colors ahead of colorGroups.
    itemView.colors = null;
    itemView.colorGroups = colors;
    itemView.updateShaders();
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_UP:
        if (itemView == v) {
          float x = event.getX(0);
          if (!scrollMode) {
            // Taking off half an item maps a tap at an item's centre to offset + index × itemSize.
            // For example, offset 180, itemSize 40 and a tap at x 240 give 220, then (220 − 180) /
            // 40 = 1.
            selectAt((int) (x - 0.5f * itemView.itemSize));
            int index = positionToIndex((int) (x - 0.5f * itemView.itemSize));
            if (index >= 0 && index < itemView.itemCount()) {
              LayoutHelper.setLeftMargin(indicator, (int) (itemView.offset + itemView.itemSize * index));
            }
          } else {
            selectAt((int) (x - 0.5f * itemView.itemSize));
            cancelSettle();
            scheduleSettle();
          }
        }
        break;
    }
    // Returns true for every event, not just ACTION_UP, so every touch on the item view counts as
    // handled.
    return true;
  }

  // endregion

  // region Inner Classes

  /**
   * Item container view.
   *
   */
  public final class ItemView extends View {
    private static final int SHAPE_CIRCLE = 0;
    private static final int SHAPE_SQUARE = 1;
    private static final int SHAPE_STAMP = 2;
    /**
     * The shape decides the outline onDraw uses for every item; it starts as square, but the
     * ScrollSelector constructor sets it to circle.
     */
    public int shape = SHAPE_SQUARE;
    /**
     * The width of an individual item.
     */
    public float itemSize = 40f;
    /**
     * X-offset for the first item.
     */
    public float offset = 0f;
    /**
     * シェーダー更新中はtrueとなり、描画を行わない。
     */
    private boolean updating = false;
    /**
     * Single fill colors, one per item.
     */
    public int[] colors = null;
    /**
     * One color array per item; an array with one entry is drawn flat or as a white-to-color
     * gradient, and a null or empty array is drawn as a plain fill.
     */
    public int[][] colorGroups = null;
    private int[] ringColors = null;
    private int[] innerColors = null;
    /**
     * Path fill pen
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Path stroke pen
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 内形描画用Paintbrush
     */
    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 外形描画Path
     */
    private final Path outerPath = new Path();
    /**
     * 辺線描画Path
     */
    private final Path strokePath = new Path();
    /**
     * 内形描画Path
     */
    private final Path innerPath = new Path();
    /**
     * 描画領域Rect
     */
    private final RectF bounds = new RectF();

    /** Gradient arrays*/
    public LinearGradient[] shaders = null;

    /** パターン描画 */
    private final PatternDrawer drawer = new PatternDrawer();
    /** 段ごとの書式ID */
    public int[] fillTypes = null;
    /** 段ごとの書式指定プロパティ */
    public PatternStyle[] itemStyles = null;
    /** 既定の塗りつぶし種別 */
    public int defaultFill = 0;
    /** アイテム書式プロパティ規定値 */
    public PatternStyle defaultStyle = new PatternStyle();

    /**
     * @param context Context to use
     */
    public ItemView(Context context) {
      super(context);
      ringColors = new int[]{0x01FFFFFF, 0xFFFFFFFF};
      innerColors = new int[]{0xFFFFFFFF, 0xFFFFFFFF};
    }

    /**
     * <p>Gradient矩形を所定の内形に適用して描画する。</p>
     *
     * @param canvas 描画キャンバス
     * @param path   内形パス
     * @param paint  塗料
     * @param rect   描画領域Rect
     * @param alpha  回転角度
     * @param shader Gradient
     */
    private static void drawPathWithShader(Canvas canvas, Path path, Paint paint, RectF rect, float alpha, LinearGradient shader) {
      // The save and restore keep the rotation from carrying over to later drawing; alpha is an
      // angle in degrees around the rect centre, and the shader is cleared so the shared paint
      // does not keep it.
      canvas.save();
      paint.setShader(shader);
      if (alpha != 0f) {
        canvas.rotate(alpha, rect.centerX(), rect.centerY());
      }
      canvas.drawPath(path, paint);
      paint.setShader(null);
      canvas.restore();
    }

    public final void updateShaders() {
      if (colorGroups == null) return;
      // onDraw returns early while this is true; the new array is built locally and assigned in
      // one step.
      updating = true;
      float size = itemSize;
      RectF area = RectFactory.create(0f, 0f, size, size);
      int[] singleColors = {Color.WHITE, Color.WHITE};
      final int count = colorGroups.length;
      LinearGradient[] shaders = new LinearGradient[count];
      for (int i = 0; i < count; i++) {
        LinearGradient shader = null;
        int[] group = colorGroups[i];
        PatternStyle style = defaultStyle;
        // Per-item styles apply only when both itemStyles and fillTypes are set; otherwise
        // defaultStyle is used.
        if (itemStyles != null && fillTypes != null && i < itemStyles.length) {
          style = itemStyles[i];
        }
        if (group != null && group.length > 0) {
          if (group.length == 1) {
            singleColors[1] = group[0];
            shader = new LinearGradient(area.centerX(), area.top, area.centerX(), area.top + area.height(), singleColors, null, Shader.TileMode.CLAMP);
          } else {
            int[] colors = group;
            // With flag bits 1 and 4 both set and more than two colors, the first color is left
            // out of the gradient.
            if ((style.flags & 1) != 0 && (style.flags & 4) != 0 && colors.length > 2) {
              colors = new int[colors.length - 1];
              System.arraycopy(group, 1, colors, 0, colors.length);
            }
            shader = new LinearGradient(area.centerX(), area.top, area.centerX(), area.top + area.height(), colors, null, Shader.TileMode.CLAMP);
          }
        }
        shaders[i] = shader;
      }
      this.shaders = shaders;
      updating = false;
      invalidate();
    }

    public final int itemCount() {
      // Uses the same precedence as onDraw: a non-null colors array wins over colorGroups, and
      // with neither the count is zero.
      if (itemView.colors != null) {
        return colors.length;
      }
      if (itemView.colorGroups != null) {
        return itemView.colorGroups.length;
      }
      return 0;
    }

    @Override
    public final void onDraw(Canvas canvas) {
      if (updating) return;
      canvas.drawColor(Color.TRANSPARENT);

      LinearGradient[] shaders = this.shaders;
      Path outerPath = this.outerPath;
      Path strokePath = this.strokePath;
      Path innerPath = this.innerPath;
      outerPath.reset();
      strokePath.reset();
      innerPath.reset();
      Paint fillPaint = this.fillPaint;
      Paint strokePaint = this.strokePaint;
      Paint gradientPaint = this.gradientPaint;
      RectF bounds = this.bounds;
      int[] ringColors = this.ringColors;
      int[] innerColors = this.innerColors;
      float size = itemSize;
      // Each item's shape is 75% of the item size and centred in it. For example, itemSize 40
      // gives barSize 30, a stroke of (int)(0.75 + 0.5) = 1 and a half size of 15.
      float barSize = 0.75f * size;
      fillPaint.setColor(Color.WHITE);
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setAntiAlias(true);
      strokePaint.setColor(Color.BLACK);
      strokePaint.setStrokeWidth((int) (0.025f * barSize + 0.5f));
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setAntiAlias(true);
      float halfBarSize = 0.5f * barSize;

      float distance = (float) MathUtils.distance(0f, 0f, barSize, barSize);
      float diagonal = distance;
      RectFactory.setSize(bounds, size, size);

      // The paths describe one item at the origin; the loops below translate the canvas by one
      // item size per item instead of rebuilding them.
      switch (shape) {
        case SHAPE_SQUARE:
          float innerSize = halfBarSize * 0.9f;
          float cx = bounds.centerX();
          float cy = bounds.centerY();
          bounds.left = cx - innerSize;
          bounds.top = cy - innerSize;
          bounds.right = cx + innerSize;
          bounds.bottom = cy + innerSize;
          outerPath.addRect(bounds, Path.Direction.CW);
          strokePath.addRect(bounds, Path.Direction.CW);
          float cx2 = bounds.centerX();
          float cy2 = bounds.centerY();
          float halfDiag = 0.5f * diagonal;
          RectF rect2 = RectFactory.create(cx2 - halfDiag, cy2 - halfDiag, diagonal, diagonal);
          innerPath.addRect(rect2, Path.Direction.CW);
          break;
        case SHAPE_STAMP:
          float size2 = halfBarSize * 0.9f;
          float cx3 = bounds.centerX();
          float cy3 = bounds.centerY();
          bounds.left = cx3 - size2;
          bounds.top = cy3 - size2;
          bounds.right = cx3 + size2;
          bounds.bottom = cy3 + size2;
          IconRenderer.addBlobShape(outerPath, bounds, 0.1f);
          IconRenderer.addBlobShape(strokePath, bounds, 0.1f);
          float cx4 = bounds.centerX();
          float cy4 = bounds.centerY();
          float halfDiag2 = 0.5f * diagonal;
          RectF rect4 = RectFactory.create(cx4 - halfDiag2, cy4 - halfDiag2, diagonal, diagonal);
          IconRenderer.addBlobShape(innerPath, rect4, 0.1f);
          break;
        default:
          outerPath.addCircle(bounds.centerX(), bounds.centerY(), halfBarSize, Path.Direction.CW);
          strokePath.addCircle(bounds.centerX(), bounds.centerY(), halfBarSize, Path.Direction.CW);
          innerPath.addCircle(bounds.centerX(), bounds.centerY(), halfBarSize, Path.Direction.CW);
          break;
      }
      // One flat fill and outline per color, starting at the offset.
      if (colors != null) {
        canvas.translate(offset, 0);

        for (int color : colors) {
          fillPaint.setColor(color);
          canvas.drawPath(outerPath, fillPaint);
          canvas.drawPath(strokePath, strokePaint);
          canvas.translate(size, 0);
        }
      } else {
        if (colorGroups != null && shaders != null) {
          int count = colorGroups.length;

          canvas.translate(offset, 0);

          for (int i = 0; i < count; i++) {
            if (colorGroups[i] == null || colorGroups[i].length == 0) {
              // fillPaint keeps the last color set: white until a single-color item sets its own
              // color.
              canvas.drawPath(outerPath, fillPaint);
            } else {
              int fillType = defaultFill;
              PatternStyle style = defaultStyle;
              if (itemStyles != null && fillTypes != null && i < itemStyles.length) {
                style = itemStyles[i];
                if (i < fillTypes.length) {
                  fillType = fillTypes[i];
                }
              }

              // 色が1つで塗りつぶし種別が0の場合は単色で塗る
              if (colorGroups[i].length == 1 && fillType == 0) {
                fillPaint.setColor(colorGroups[i][0]);
                canvas.drawPath(outerPath, fillPaint);
              } else {
                canvas.save();
                // The inner path can be larger than the outline, so clipping keeps the gradient
                // and pattern within the item's shape.
                canvas.clipPath(outerPath);
                int savedFlags = style.flags;
                // Bit 1 is cleared while drawing and restored after, because style objects are
                // shared across items and with updateShaders; bit 1 only chooses ringColors here.
                style.flags &= ~1;
                int[] colors = null;
                // Fill type 1 draws the gradient alone; any other type draws the gradient and then
                // a PatternDrawer pattern over it.
                if (fillType != 1) {
                  colors = colorGroups[i];
                  drawPathWithShader(canvas, innerPath, gradientPaint, bounds, style.lineWidth, shaders[i]);
                  if ((savedFlags & 1) != 0) {
                    colors = ringColors;
                  } else {
                    if (colors.length == 1) {
                      // innerColors is reused, and its second entry is overwritten for each
                      // single-color item.
                      innerColors[1] = colorGroups[i][0];
                      colors = innerColors;
                    }
                  }
                  drawer.drawByType(canvas, fillType, (int) bounds.width(), (int) bounds.height(),
                      bounds.centerX(), bounds.centerY(), bounds, colors, style.lineWidth, diagonal, Boolean.TRUE, style);
                } else {
                  drawPathWithShader(canvas, innerPath, gradientPaint, bounds, style.lineWidth, shaders[i]);
                }
                style.flags = savedFlags;
                canvas.restore();
              }
            }
            // Every item gets its outline after its fill, then the canvas moves one item to the
            // right.
            canvas.drawPath(strokePath, strokePaint);
            canvas.translate(size, 0);
          }
        }
      }
      // Reset so the paths hold no shape between draws; they are rebuilt at the start of every
      // onDraw.
      outerPath.reset();
      strokePath.reset();
      innerPath.reset();
    }

    /* (non-Javadoc)
     * @see android.view.View#performClick()
     */
    @Override
    public final boolean performClick() {
      return super.performClick();
    }
  }

  // endregion
}
