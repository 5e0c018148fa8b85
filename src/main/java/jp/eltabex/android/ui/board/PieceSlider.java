/*
 * A horizontally scrolling picker of colored pieces with a fixed thumb drawn over it. The
 * constructor nests a Strip inside a FrameLayout inside a DelayedScrollView, then adds the thumb
 * on top. Scroll callbacks and touch-ups on the strip become a piece index through
 * positionToIndex. That index is stored in selectedIndex and reported through SelectionListener. A
 * delayed runnable on the main-thread handler clears the dragging flag 100 ms after the last
 * scroll or snapping tap. setPieces sizes the strip from the slider's current width and makes
 * Strip cache one gradient per piece, which Strip.onDraw uses when it draws each piece one size
 * step apart.
 */
package jp.eltabex.android.ui.board;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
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
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.DelayedScrollView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.ShapeView;
import jp.eltabex.android.settings.MathUtils;

@SuppressWarnings("deprecation")
public final class PieceSlider extends FrameLayout implements View.OnTouchListener, DelayedScrollView.ScrollListener {

    /**
     * immediate is true when the report comes from onDirectionChanged, and false when it comes
     * from selectAtPosition, which also scrolls to the piece.
     */
    public interface SelectionListener {
        void onSelectionChanged(PieceSlider slider, int position, boolean immediate);
    }

    /**
     * When this is null, selections still update selectedIndex but nobody is told.
     */
    SelectionListener listener = null;
    public DelayedScrollView scroller = null;
    private FrameLayout content = null;
    public Strip strip = null;
    public ShapeView thumb = null;

    private ColorScheme data = new ColorScheme();
    /**
     * Set true by onDirectionChanged when its direction argument is true, and cleared by the
     * delayed task from schedulePending.
     */
    private boolean dragging = false;
    private boolean idle = true;
    /**
     * Bound to the main looper so the delayed reset runs on the UI thread, alongside the views it
     * belongs to.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one task is tracked at a time; cancelPending removes the old one before schedulePending
     * stores a new one.
     */
    private Runnable pendingTask = null;

    /**
     * Stays -1 until a scroll, a tap or jumpToIndex sets it.
     */
    int selectedIndex = -1;
    /**
     * When false, scrollToIndex and touch-ups also move the thumb's left margin onto the piece;
     * when true the thumb stays put and the content scrolls under it.
     */
    public boolean snapEnabled = true;

    public PieceSlider(Context context) {
        super(context);

        // One row height sets the slider height, the thumb square and each piece's width on the
        // strip.
        final int size = Dimens.getRowHeight();

        this.scroller = new DelayedScrollView(context);
        this.scroller.setHorizontalScrollBarEnabled(false);
        // Registers this slider for the onScrolled and onDirectionChanged callbacks.
        this.scroller.listener = this;

        this.content = new FrameLayout(context);

        this.strip = new Strip(context);
        // Only the strip forwards touches here, and onTouch checks that the view is the strip.
        this.strip.setOnTouchListener(this);
        // strip.size is both a piece's width and the step between neighbouring pieces.
        this.strip.size = (float) size;
        LayoutHelper.addViewSafely(this.content, this.strip);

        // The content frame is the scroller's only child; it and the scroller both take the fixed
        // row height.
        this.scroller.addView(this.content, new LayoutParams(LayoutParams.MATCH_PARENT, size));
        this.addView(this.scroller, new LayoutParams(LayoutParams.MATCH_PARENT, size));

        // Uses the accent of the default ColorScheme until setPieceData supplies another one;
        // applyStyle below rewrites offsetX, offsetY, originX and opacity.
        var stroke = new StrokeSettings(0, 26000, 0.9f, this.data.accent, this.data.accent, Dimens.getStrokeSmall(), 0, 0, 0, 2);
        this.thumb = new ShapeView(context);
        this.thumb.setState(stroke);
        this.thumb.setBackgroundColor(Color.TRANSPARENT);
        this.thumb.setLayoutParams(new LayoutParams(size, size));
        LayoutHelper.setEnabledState(this.thumb, false);
        // Added after the scroller, so FrameLayout draws the thumb on top of the scrolling strip.
        LayoutHelper.addViewSafely(this, this.thumb);

        // Style 0 falls through to the default case of applyStyle.
        this.applyStyle(0);
    }

    // =====================================================================
    // 内部ロジック
    // =====================================================================

    @SuppressWarnings({"SuspiciousNameCombination", "ConstantConditions"})
    private void selectIndex(int index, boolean dragging) {
        // Out-of-range indices are dropped, leaving selectedIndex and the listener untouched; with
        // 5 pieces, both -1 and 5 return here.
        if (index < 0 || index >= this.strip.countPieces()) {
            return;
        }
        this.selectedIndex = index;
        if (this.listener != null) {
            listener.onSelectionChanged(this, index, dragging);
        }
    }

    private void cancelPending() {
        if (this.pendingTask != null) {
            this.handler.removeCallbacks(this.pendingTask);
            this.pendingTask = null;
        }
    }

    private void scrollToIndex(int index, boolean animated) {
        if (index < 0 || index >= this.strip.countPieces()) {
            return;
        }
        // Piece index's center in strip coordinates: with offset 100, size 40 and index 2, center
        // is 120 and targetX is 200.
        final float center = this.strip.offset + this.strip.size * 0.5f;
        final float targetX = center + this.strip.size * (float) index;
        LayoutHelper.scrollToPosition(this.scroller, this.content, targetX, animated);
        if (!this.snapEnabled) {
            // The thumb's margin is the piece's left edge; in the same example it is 100 + 80 =
            // 180.
            LayoutHelper.setLeftMargin(this.thumb, (int) (this.strip.offset + this.strip.size * (float) index));
        }
    }

    private int positionToIndex(int x) {
        // Removes the leading offset and divides by the piece width before rounding; with offset
        // 100 and size 40, x = 180 gives 80 / 40 = 2.0, so index 2.
        return MathUtils.roundToInt((x - this.strip.offset) / this.strip.size);
    }

    private void schedulePending() {
        this.pendingTask = new Runnable() {
            @Override
            public void run() {
                if (dragging) dragging = false;
                idle = true;
                pendingTask = null;
            }
        };
        // postDelayed returns false when the runnable could not be queued, so the same reset is
        // done at once instead.
        if (!this.handler.postDelayed(this.pendingTask, 100)) {
            if (this.dragging) {
                this.dragging = false;
            }
            this.idle = true;
            this.pendingTask = null;
        }
    }

    /**
     * Scrolls to the piece with animation, then reports it with immediate set to false.
     */
    private void selectAtPosition(int position) {
        final int index = this.positionToIndex(position);
        this.scrollToIndex(index, true);
        this.selectIndex(index, false);
    }

    // =====================================================================
    // 公開メソッド
    // =====================================================================

    public final void jumpToIndex(int index) {
        // Stores the index even when it is out of range; scrollToIndex then ignores it and no
        // listener is called.
        this.selectedIndex = index;
        this.scrollToIndex(index, false);
    }

    @Override
    public final void onScrolled(DelayedScrollView view, int pos) {
        // The scroll position plus the offset is rounded to an int so positionToIndex can take the
        // offset back off; with offset 100, size 40 and pos 80 this gives 180, which maps to index
        // 2.
        this.selectAtPosition((int) ((float) pos + this.strip.offset + 0.5f));
        // Restarting the 100 ms timer on every scroll step means the reset runs only after
        // scrolling pauses.
        this.cancelPending();
        this.schedulePending();
    }

    @Override
    public final void onDirectionChanged(DelayedScrollView view, int pos, boolean direction) {
        // A false direction leaves the dragging flag as it is.
        if (direction && !this.dragging) {
            this.dragging = true;
        }
        final int index = this.positionToIndex((int) ((float) pos + this.strip.offset + 0.5f));
        // Reports with immediate set to true and does not scroll, unlike selectAtPosition.
        this.selectIndex(index, true);
    }

    public final void setPieceData(ColorScheme data) {
        this.data = data;
        // Only the thumb is recolored; the strip is not redrawn here.
        this.thumb.setColors(this.data.accent, 0);
    }

    public final void setPieces(int[][] colors) {
        var strip = this.strip;
        final int count = colors.length;
        final float width = LayoutHelper.getViewWidth(this);

        // The extra width of size × (count − 1) lets both the first and the last piece reach the
        // middle of the slider. With width 400, size 40 and 5 pieces, the strip is 560 wide and
        // the offset is 180. The first piece spans 180 to 220, so it is centered on 200.
        strip.setLayoutParams(new LayoutParams((int) (width + strip.size * (float) (count - 1)), (int) strip.size));
        strip.offset = (width - strip.size) * 0.5f;
        // Clearing solidColors makes countPieces and onDraw fall through to pieceColors.
        strip.solidColors = null;
        strip.pieceColors = colors;

        // The rebuild ends with invalidate, so the strip redraws with the new gradients.
        this.strip.rebuildGradients();
    }

    public final void applyStyle(int style) {
        this.strip.style = style;
        final var settings = this.thumb.getState();
        // Only case 2 sets the radius; the other cases keep whatever radius the settings already
        // hold.
        switch (this.strip.style) {
            case 2:
                settings.offsetX = 0;
                settings.offsetY = 27001;
                settings.originX = 0;
                settings.opacity = 0.85f;
                settings.radius = 0.1f;
                break;
            case 1:
                settings.offsetX = 0;
                settings.offsetY = 4;
                settings.originX = 45;
                settings.opacity = 1;
                break;
            default:
                settings.offsetX = 0;
                settings.offsetY = 26000;
                settings.originX = 0;
                settings.opacity = 0.9f;
                break;
        }
        // Redraws the thumb so the rewritten settings show.
        this.thumb.invalidate();
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        @SuppressLint("NewApi") final int action = event.getAction();
        // Masking with 255 (MotionEvent.ACTION_MASK) removes pointer-index bits, so a multi-touch
        // up still compares equal to ACTION_UP.
        switch (action & 255) {
            case MotionEvent.ACTION_UP:
                if (this.strip == view) {
                    final float x = event.getX(0);
                    if (this.snapEnabled) {
                        // Moving back by half a piece makes a piece's center map exactly to its
                        // index; with offset 180 and size 40, a tap at x = 280 gives (260 − 180) /
                        // 40 = 2.
                        this.selectAtPosition((int) (x - this.strip.size * 0.5f));
                        this.cancelPending();
                        this.schedulePending();
                    } else {
                        this.selectAtPosition((int) (x - this.strip.size * 0.5f));
                        // Recomputes the same index as selectAtPosition so the thumb can be moved,
                        // using the same range check as scrollToIndex.
                        final int index = this.positionToIndex((int) (x - this.strip.size * 0.5f));
                        if (index >= 0 && index < this.strip.countPieces()) {
                            LayoutHelper.setLeftMargin(this.thumb, (int) (this.strip.offset + this.strip.size * (float) index));
                        }
                    }
                }
                break;
        }
        // Returning true for every action, including ACTION_DOWN, keeps the strip receiving the
        // rest of the gesture, so the ACTION_UP arrives.
        return true;
    }

    // =====================================================================
    // Strip クラス
    // =====================================================================

    public final class Strip extends View {

        /**
         * Written by applyStyle; starts at 1 until the constructor's applyStyle(0) call.
         */
        public int style = 1;
        /**
         * Replaced by the slider's row height right after construction.
         */
        float size = 40;
        /**
         * X position where the first piece begins; onDraw translates by it before drawing any
         * piece.
         */
        public float offset = 0;
        /**
         * True only during rebuildGradients, and onDraw skips drawing while it is set.
         */
        private boolean updating = false;

        /**
         * When set, solidColors takes precedence over pieceColors in countPieces and onDraw.
         */
        int[] solidColors = null;
        int[][] pieceColors = null;

        /**
         * highlightColors replaces a piece's pattern colors when its style has flag 1. The second
         * slot of plainColors is overwritten per piece with that piece's single color.
         */
        private int[] highlightColors = null;
        private int[] plainColors = null;

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path fillPath = new Path();
        private final Path clipPath = new Path();
        private final Path lowerPath = new Path();
        private final Path upperPath = new Path();
        private final Path innerPath = new Path();

        private final RectF bounds = new RectF();

        private LinearGradient[] gradients = null;
        private final PatternDrawer renderer = new PatternDrawer();

        /** ピースごとのレンダリングモード */
        public int[] pieceModes = null;

        /** ピースごとのスタイル情報 */
        public PatternStyle[] pieceStyles = null;

        /** デフォルトのレンダリングモード */
        public int defaultMode = 0;

        /** デフォルトのスタイル (ピースごとのスタイルが未設定のとき使用) */
        public PatternStyle defaultStyle = new PatternStyle();

        public Strip(Context context) {
            super(context);
            this.highlightColors = new int[]{33554431, Color.WHITE};
            this.plainColors = new int[]{Color.WHITE, Color.WHITE};
        }

        // =================================================================
        // グラデーション再構築
        // =================================================================

        /**
         * 各ピースの LinearGradient を構築・キャッシュする。
         */
        public final void rebuildGradients() {
            // Without piece colors the previously cached gradients are kept.
            if (this.pieceColors == null) {
                return;
            }
            this.updating = true;

            final float s = this.size;
            // Every gradient runs vertically down the center column of a size-by-size box, the
            // same for all pieces.
            final RectF outerRect = RectFactory.create(0.0f, 0.0f, s, s);
            final int[] scratch = {Color.WHITE, Color.WHITE};
            final int count = this.pieceColors.length;
            final LinearGradient[] grads = new LinearGradient[count];

            for (int i = 0; i < count; i++) {
                final int[] colors = this.pieceColors[i];
                // A per-piece style is used only when both pieceStyles and pieceModes are set and
                // i is within pieceStyles; otherwise defaultStyle applies.
                final PatternStyle style = (this.pieceStyles != null && this.pieceModes != null
                        && i < this.pieceStyles.length) ? this.pieceStyles[i] : this.defaultStyle;

                LinearGradient grad = null;
                // A null or empty color list leaves grads[i] null; onDraw draws such pieces
                // without a gradient.
                if (colors != null && colors.length > 0) {
                    if (colors.length == 1) {
                        // 単色: White → color の 2 色グラデーション
                        scratch[1] = colors[0];
                        grad = new LinearGradient(
                                outerRect.centerX(), outerRect.top,
                                outerRect.centerX(), outerRect.top + outerRect.height(),
                                scratch, null, Shader.TileMode.CLAMP);
                    } else {
                        // 多色: スタイルのフラグに応じて使う色を決める
                        final int[] samples;
                        // With flags 1 and 4 both set, [a, b, c, d] becomes [b, c, d]. Lists of
                        // two colors are kept whole, because a LinearGradient needs at least two
                        // colors.
                        if ((style.flags & 1) != 0
                                && (style.flags & 4) != 0
                                && colors.length > 2) {
                            // 先頭の色を除く
                            samples = new int[colors.length - 1];
                            System.arraycopy(colors, 1, samples, 0, samples.length);
                        } else {
                            samples = colors;
                        }
                        grad = new LinearGradient(
                                outerRect.centerX(), outerRect.top,
                                outerRect.centerX(), outerRect.top + outerRect.height(),
                                samples, null, Shader.TileMode.CLAMP);
                    }
                }
                grads[i] = grad;
            }

            // The new array is swapped in only once complete, then updating is cleared and a
            // redraw is requested.
            this.gradients = grads;
            this.updating = false;
            invalidate();
        }

        // =================================================================
        // 内部ヘルパ
        // =================================================================

        public final int countPieces() {
            // solidColors is checked first, matching the drawing order in onDraw; with neither
            // array set the count is 0.
            if (PieceSlider.this.strip.solidColors != null) {
                return this.solidColors.length;
            }
            if (PieceSlider.this.strip.pieceColors != null) {
                return PieceSlider.this.strip.pieceColors.length;
            }
            return 0;
        }

        // =================================================================
        // onDraw
        // =================================================================

        @Override
        public final void onDraw(Canvas canvas) {
            // Skips the frame while rebuildGradients is filling the cache.
            if (this.updating) {
                return;
            }

            canvas.drawColor(Color.TRANSPARENT);

            // グラデーションの参照を取得
            final LinearGradient[] grads = this.gradients;
            final Path fillPath = this.fillPath;
            final Path clipPath = this.clipPath;
            final Path path3 = this.lowerPath;
            final Path which = this.upperPath;
            final Path innerPath = this.innerPath;

            // All shape paths are rebuilt from the current size on every frame and reset again
            // after drawing.
            fillPath.reset();
            clipPath.reset();
            path3.reset();
            which.reset();
            innerPath.reset();

            final Paint fillPaint = this.fillPaint;
            final Paint strokePaint = this.strokePaint;
            final Paint gradPaint = this.gradientPaint;
            final RectF bounds = this.bounds;
            final int[] hiColors = this.highlightColors;
            final int[] plainColors = this.plainColors;

            // --- setup ---
            final float s = this.size;
            // A piece takes three quarters of its slot.
            final float pieceSize = s * 0.75f;

            final int fillColor = 0xFFFFFFFF;
            final int strokeColor = 0xFF000000;

            // Paint の初期化
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);

            strokePaint.setColor(strokeColor);
            // Stroke width is 2.5% of the piece size, rounded: size 40 gives pieceSize 30 and
            // (int)(0.75 + 0.5) = 1.
            strokePaint.setStrokeWidth((int) (0.025f * pieceSize + 0.5f));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);

            // 対角線の長さ
            final float dotSize = (float) MathUtils.distance(0, 0, pieceSize, pieceSize);

            // 描画範囲を設定
            RectFactory.setSize(bounds, s, s);

            // --- パス構築 ---
            IconRenderer blobFactory = new IconRenderer();
            float roundness = 0.1f;

            float cx = bounds.centerX();
            float cy = bounds.centerY();
            // A half-side of 0.45 × pieceSize gives a 27-pixel square for size 40, centered on the
            // drawing bounds; later shapes are sized from this square.
            float halfInner1 = pieceSize * 0.5f * 0.9f;
            float innerLeft = cx - halfInner1;

            bounds.left = innerLeft;
            bounds.top = cy - halfInner1;
            bounds.right = cx + halfInner1;
            bounds.bottom = cy + halfInner1;

            // アウターパス (ピースの外形)
            IconRenderer.addBlobShape(clipPath, bounds, roundness);
            // clipPath serves as the clip and the stroked outline, while fillPath is filled only
            // for solidColors pieces.
            IconRenderer.addBlobShape(fillPath, bounds, roundness);

            // 下段パス
            float lowerOffset = dotSize * 0.5f;
            // The lower shape is placed from the square's center moved up and left by half of
            // dotSize, with dotSize as both its extents.
            float innerScale2 = dotSize;
            cx = bounds.centerX();
            cy = bounds.centerY();
            cx -= lowerOffset;
            cy -= lowerOffset;
            RectF lowerBounds = RectFactory.create(cx, cy, innerScale2, innerScale2);
            IconRenderer.addBlobShape(path3, lowerBounds, roundness);

            // 上部パス
            float upperCx = bounds.width() * 0.65f;
            float upperCy = bounds.height() * 0.65f;
            // Each radius is 0.6 of 65% of the square's side; for a 27-pixel square, upperCx is
            // 17.55 and rx is 10.53.
            float rx = (0.55f * upperCx + upperCx * 0.05f);      // 半径 X
            float ry = (upperCy * 0.55f + upperCy * 0.05f);      // 半径 Y

            // 多角形パス
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            // A seven-sided smoothed polygon around the square's center, taking ry as the first
            // radius and 0.8 × rx as the second.
            IconRenderer.addSmoothPolygon(which, centerX, centerY, ry * 1.0f, rx * 0.8f, 7, 0.3f);

            // --- ループカーブ ---
            StrokeSettings settings = new StrokeSettings();
            settings.radius = 0.625f;

            blobFactory.settings = settings;

            RectF arrY = new RectF();
            PointF arrCenter1 = new PointF(bounds.centerX(), bounds.centerY());

            // The loop chain starts at (s/2, 0.35s), independent of the square's center.
            float offX = s * 0.5f;
            float offY = 0.35f * s;
            arrCenter1.x = offX;
            arrCenter1.y = offY;

            float arrSize = bounds.width() * 0.375f;
            float scaleW = 0.25f;
            float scaleH = 0.25f;

            int loopCount = 0;
            float angle = 1.8325956f;
            float loopScale = 1.0f;

            // With loopCount 0, the outer loop runs once, giving three loop curves.
            for (int col = 0; col <= loopCount; col++) {
                for (int i = 0; i < 3; i++) {
                    float cosA, sinA;
                    cosA = (float) Math.cos(angle);
                    sinA = (float) Math.sin(angle);

                    PointF arrCenter2 = new PointF(arrCenter1.x, arrCenter1.y);
                    arrCenter2.x += cosA * arrSize;
                    arrCenter2.y += sinA * arrSize;

                    arrY.set(bounds);
                    // right and bottom briefly hold the width and height, which are a quarter of
                    // the square scaled by loopScale.
                    arrY.right = arrY.width() * scaleW * loopScale;
                    arrY.bottom = arrY.height() * scaleH * loopScale;

                    // 中心位置に合わせて矩形を配置 (right/bottom は幅と高さを保持している)
                    arrY.left = arrCenter2.x - arrY.right * 0.5f;
                    arrY.top = arrCenter2.y - arrY.bottom * 0.5f;
                    arrY.right += arrY.left;
                    arrY.bottom += arrY.top;

                    // Each step's start point is the previous rectangle's center moved arrSize
                    // along the current angle.
                    float w = arrY.width();
                    float h = arrY.height();
                    // 次のカーブはこの矩形の中心を起点にする
                    arrCenter1 = new PointF(arrY.centerX(), arrY.centerY());

                    blobFactory.addLoopCurve(innerPath, arrCenter1.x, arrCenter1.y, w, h * 2.0f, 4);

                    // The direction turns by a third of a full turn each step, and the curve size
                    // shrinks 1, 0.85, 0.7225.
                    angle += -2.0943952f;
                    loopScale = (float) (loopScale * 0.85);
                }
            }

            // --- 描画 ---
            if (this.solidColors != null) {
                // Solid pieces use the plain outline and step right by one slot each.
                canvas.translate(this.offset, 0);
                for (int color : solidColors) {
                    fillPaint.setColor(color);
                    canvas.drawPath(fillPath, fillPaint);
                    canvas.drawPath(clipPath, strokePaint);
                    canvas.translate(s, 0);
                }
            } else if (this.pieceColors != null && grads != null) {
                final int pieceCount = this.pieceColors.length;
                canvas.translate(this.offset, 0);

                for (int i = 0; i < pieceCount; i++) {
                    Path shapePath;

                    // パスを選択 (インデックスでシェイプを切り替え)
                    if (i <= 4) {
                        shapePath = path3; // lowerPath
                    } else if (i <= 9) {
                        shapePath = which;  // upperPath
                    } else if (i <= 14) {
                        shapePath = innerPath;
                    } else {
                        shapePath = path3;
                    }

                    // An empty piece is filled with fillPaint's current color, which is white
                    // unless an earlier single-color piece in this frame changed it.
                    if (this.pieceColors[i] == null || this.pieceColors[i].length == 0) {
                        // 空のピース: 単色塗り
                        canvas.save();
                        canvas.clipPath(clipPath);
                        canvas.drawPath(shapePath, fillPaint);
                        canvas.restore();
                        canvas.drawPath(clipPath, strokePaint);
                        canvas.translate(s, 0);
                        continue;
                    }

                    // スタイルとモードを決定
                    PatternStyle pieceStyle = this.defaultStyle;
                    int pieceMode = this.defaultMode;
                    // The style can come from pieceStyles while the mode falls back to defaultMode
                    // when i is beyond pieceModes.
                    if (this.pieceStyles != null && this.pieceModes != null && i < this.pieceStyles.length) {
                        pieceStyle = this.pieceStyles[i];
                        if (i < this.pieceModes.length) {
                            pieceMode = this.pieceModes[i];
                        }
                    }

                    // A one-color piece in a non-zero mode goes through the pattern branch, using
                    // its white-to-color gradient.
                    final boolean singleColor = this.pieceColors[i].length == 1
                            && pieceMode == 0;

                    if (singleColor) {
                        // 単色描画
                        fillPaint.setColor(this.pieceColors[i][0]);
                        canvas.save();
                        canvas.clipPath(clipPath);
                        canvas.drawPath(shapePath, fillPaint);
                        canvas.restore();
                    } else {
                        // パターン描画
                        canvas.save();
                        canvas.clipPath(clipPath);

                        // フラグ 1 を描画中だけクリアする
                        int savedFlags = pieceStyle.flags;
                        // The renderer sees the style without flag 1, because that flag's effect
                        // is applied here by passing highlightColors as the pattern colors.
                        pieceStyle.flags &= ~1;

                        int[] extras;
                        if (pieceMode == 1) {
                            // モード 1: 回転なしでグラデーションのみ描画
                            drawRotatedPath(canvas, shapePath, gradPaint, bounds, 0, grads[i]);
                        } else {
                            extras = this.pieceColors[i];
                            // The style's lineWidth doubles as the rotation in degrees for the
                            // gradient fill.
                            drawRotatedPath(canvas, shapePath, gradPaint, bounds,
                                    pieceStyle.lineWidth, grads[i]);
                            // パターンを描画
                            if ((savedFlags & 1) != 0) {
                                extras = hiColors;
                            } else if (extras.length == 1) {
                                // Builds the two-color list [white, piece color] in the shared
                                // plainColors array.
                                plainColors[1] = this.pieceColors[i][0];
                                extras = plainColors;
                            }
                            this.renderer.drawByType(canvas, pieceMode,
                                    (int) bounds.width(), (int) bounds.height(),
                                    bounds.centerX(), bounds.centerY(),
                                    bounds, extras,
                                    pieceStyle.lineWidth, dotSize, Boolean.TRUE, pieceStyle);
                        }

                        // フラグを復元
                        pieceStyle.flags = savedFlags;

                        canvas.restore();
                    }

                    // 外枠を描画
                    canvas.drawPath(clipPath, strokePaint);
                    // Translations add up, so piece i is drawn at offset + i × s.
                    canvas.translate(s, 0);
                }
            }

            // クリーンアップ
            fillPath.reset();
            clipPath.reset();
            path3.reset();
            which.reset();
            innerPath.reset();
        }

        @Override
        public final boolean performClick() {
            return super.performClick();
        }

        /**
         * パスを回転させながら描画するヘルパー処理を提供する。
         */
        private static void drawRotatedPath(Canvas canvas, Path path, Paint paint,
                                            RectF bounds, float rotation, LinearGradient shader) {
            // The save and restore confine the rotation to this path. Clearing the shader
            // afterwards keeps the piece's gradient from staying on the shared paint.
            canvas.save();
            paint.setShader(shader);
            if (rotation != 0) {
                canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
            }
            canvas.drawPath(path, paint);
            paint.setShader(null);
            canvas.restore();
        }
    }
}
