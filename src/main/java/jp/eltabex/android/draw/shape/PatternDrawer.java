/*
 * Paints tiled fills on an Android Canvas: grids of squares or circles in staggered or
 * diagonal-stripe layouts, a white line grid with sequence-placed squares, horizontal stripes, a
 * two-way hatch, and linear gradients. drawByType picks one by template index, and for three
 * indices it first normalizes the cell size on a private copy of the style. Each tiling method
 * aligns its start to a multiple of the color count around the center cell, paints a background
 * through drawSolidIfUniform, may rotate the canvas, then builds one Path per color layer. The
 * path field is reset after every draw, so each method expects it empty on entry, and the paint
 * and rectangle fields are shared scratch state.
 */
package jp.eltabex.android.draw.shape;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.RectFactory;
import jp.eltabex.android.settings.MathUtils;

/**
 * パターン
 */
public final class PatternDrawer {

	/** パス用の臨時領域 */
	private final Path path = new Path();

	/** ペイント */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 色 */
	private final int[] colorPair = new int[2];
	/** 色 */
	private final int[] colorQuad = new int[4];
	/**
	 * Reused copy of the caller's bounds, overwritten at the start of each tiling call and used as
	 * the tiling area when no square is requested.
	 */
	private final RectF bounds = new RectF();
	/**
	 * Center of the latest bounds; the tiling start is aligned around this point, while rotation
	 * and gradients use the caller's cx and cy instead.
	 */
	private final PointF center = new PointF();
	/**
	 * Scratch copy that drawByType normalizes in place, so the caller's PatternStyle keeps its
	 * cellSize; each such call overwrites it.
	 */
	private final PatternStyle styleHolder = new PatternStyle();

	/** 点線グリッドで図形を置くまでに飛ばすマス数の並び */
	private final int[] tileSequence = new int[] { 1, 1, 2, 3, 5, 1, 6, 0, 6, 6, 5, 4, 2, 6, 1, 0, 1, 1 };

	/**
	 * コンストラクタ
	 */
	public PatternDrawer() {
		// 初期化
		this.paint.setAntiAlias(true);
	}

	/**
	 * Draws colors[1] to colors[alignnum-1] as separate layers, each starting one row lower and
	 * shifted right, with alternate rows offset by one cell; colors[0] is left to the background.
	 * With 3 colors, size 10 and radius 5, layer 1 rows sit at t+5, t+15, ... starting at x l+5
	 * then l+15 and repeating every 40; layer 2 rows start at t+15 with x l+35 then l+25. Fewer
	 * than 2 colors gives a zero step and draws nothing.
	 */
	private void fillStaggered(Canvas canvas, Paint paint, int[] colors, int alignnum, float l, float t, float r, float b, PatternShape pattern){
		// 作成するパターンの基準領域は、指定された「1セルの大きさ」の1/2となっている。
		float size = pattern.getSize();
		float blockSize = pattern.getRadius();
		int secSize = alignnum - 1;
		int border = secSize - 2;
		float contentY = 0;
		float sizeTmp;
		// For more than 2 layers, border makes secSize - border equal 2, so the horizontal step is
		// 2 × secSize × size in both branches; the per-layer shift multiplier is secSize for up to
		// 2 layers and 2 otherwise.
		if (secSize <= 2) {
			sizeTmp = secSize * size * 2.0F;
			border = 0;
		} else {
			sizeTmp = secSize * size * (secSize - border);
		}
		
		// 各レイヤを1パスで描画
		if(sizeTmp > 0.0F && size > 0.0F) {
			// stage and iteration move in lockstep with iteration one ahead, so colors[0] is
			// skipped and the loop stops after secSize layers.
			for (int stage = 0, iteration = 1; stage < secSize && iteration < alignnum; iteration++, stage++) {
				float stageOffset = stage * size;
				contentY = t + stageOffset + blockSize;
				
				// 段ごとに異なるX座標から始まるように
				int count = 0;
				while(contentY < b) {
					// Row parity plus layer parity picks a one-cell offset, and each layer is also
					// pushed right by its row offset times secSize - border.
					float contentX = l + blockSize + (((count + (stage % 2)) % 2) * size) + ((secSize - border) * stageOffset);
					while(contentX < r){
						// Shapes of one layer accumulate in the shared path and are drawn with a
						// single drawPath below.
						pattern.addShape(this.path, contentX, contentY);									
						contentX += sizeTmp;
					}
					contentY += size;
					count++;
				}

				paint.setColor(colors[iteration]);
				canvas.drawPath(path, paint);
				// Clearing here is required, otherwise the next layer would redraw this layer's
				// shapes in its own color.
				path.reset();
			}
		}
	}

	/**
	 * Draws colors[ix] to colors[colorsLen-1] as diagonal stripes: within a layer each row starts
	 * one cell further right, shapes repeat every secSize cells, and each layer starts one row
	 * lower. With ix 0, 3 colors, size 10 and radius 5, layer 0 rows start at x l+5, l+15, l+25,
	 * then l+5 again, stepping 30; layer 1 repeats that from y t+15. drawPattern passes ix 1 for
	 * circles, leaving colors[0] to the background, and ix 0 for squares.
	 */
	private void fillStripes(Canvas canvas, Paint paint, int[] colors, int ix, int colorsLen, float l, float t, float r, float b, PatternShape pattern){
		// 作成するパターンの基準領域は、指定された「1セルの大きさ」の1/2となっている。
		float size = pattern.getSize();
		float blockSize = pattern.getRadius();
		int secSize = colorsLen - ix;
		float contentY = 0;
		float sizeTmp = secSize * size;
		
		// 各レイヤを1パスで描画
		if(sizeTmp > 0.0F && size > 0.0F) {
			for (int stage = 0, iteration = ix; stage < secSize && iteration < colorsLen; iteration++, stage++) {
				// 段ごとに異なるY座標から始まるように
				contentY = t + (stage * size) + blockSize;
				
				int count = 0;
				while(contentY < b) {
					// count % secSize cycles the starting column, which is what makes the stripes
					// diagonal.
					float contentX = l + ((count % secSize) * size) + blockSize;
					while(contentX < r){						
						pattern.addShape(this.path, contentX, contentY);									
						contentX += sizeTmp;
					}
					contentY += size;
					count++;
				}
				
				// iteration starts at ix, so colors[iteration] matches layer stage.
				paint.setColor(colors[iteration]);
				canvas.drawPath(path, paint);
				path.reset();
			}
		}
	}
	
	/**
	 * 点線グリッド
	 * @param canvas
	 * @param paint
	 * @param colors
	 * @param colorsLen
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 * @param pattern
	 */
	private void drawDottedGrid(Canvas canvas, Paint paint, int[] colors, int colorsLen, float l, float t, float r, float b, PatternShape pattern){
		// 作成するパターンの基準領域は、指定された「1セルの大きさ」の1/2となっている。
		float size = pattern.getSize();
		// A non-positive size would keep contentX and contentY from advancing, so the line loops
		// below would never end.
		if(size <= 0.0F){
			return;
		}
		
		float interval = size * 1.0F;
		if(interval <= 0.0F) {
			return;
		}
		
		float contentX;
		float contentY;
		// A zero offset puts the grid lines exactly on l and t; blockSize is reused later as the
		// shape radius.
		float blockSize = size * 0;

		// Horizontal lines every size from t to b, then vertical lines from l to r, all in one
		// path; they are stroked with the style and width drawPattern set before the call.
		contentY = t + blockSize;
		while(contentY < b) {
			path.moveTo(l, contentY);
			path.lineTo(r, contentY);
			// イテレータ
			contentY += interval;
		}

		contentX = l + blockSize;
		while(contentX < r){
			path.moveTo(contentX, t);
			path.lineTo(contentX, b);
			// イテレータ
			contentX += interval;
		}

		// The grid is always white, whatever the colors.
		paint.setColor(0xFFFFFFFF);
		canvas.drawPath(this.path, paint);
		path.reset();

		// Shapes are filled, so the stroke style used for the grid has to be replaced first.
		paint.setStyle(Paint.Style.FILL);

		blockSize = pattern.getRadius();
		// nextRun counts down once per cell and a shape is placed when it drops below zero, so a
		// sequence value v leaves v+1 cells before the next shape. Starting from tileSequence[0],
		// which is 1, the first shape lands on the third cell of the first row; the counter and
		// sequenceCursor carry over across rows and layers, so each layer gets different cells.
		int nextRun = tileSequence[0];
		// colors2 puts white in place of colors[0] and keeps colors[1..] at the same indices; its
		// extra last slot stays 0 and is never read because the loop stops at colorsLen. colors
		// needs at least one entry or the copy length is negative.
		int[] colors2 = new int[colors.length + 1];
		colors2[0] = 0xFFFFFFFF;
		System.arraycopy(colors, 1, colors2, 1, colors.length - 1);
		int colorsLen2 = colors2.length;
		int sequenceCursor = 0;

		// 各レイヤを1パスで描画
		for (int stage = 0, iteration = 0; stage < colorsLen2 && iteration < colorsLen; iteration++, stage++) {
			// Each layer rescans the whole area from the top row.
			contentY = t + blockSize;
			while(contentY < b) {
				contentX = l;
				while(contentX < r){
					if (nextRun < 0) {
						// The square is centered radius to the left of the cell's left edge and
						// radius below the row start.
						pattern.addShape(this.path, contentX - blockSize, contentY);
						
						// シーケンス再設定
						nextRun = tileSequence[sequenceCursor];
						sequenceCursor++;
						// Wraps the cursor so the sequence repeats.
						if(sequenceCursor >= tileSequence.length){
							sequenceCursor = 0;
						}
					}
					nextRun--;
					// イテレータ
					contentX += size;
				}
				// イテレータ
				contentY += size;
			}
			
			// Layer 0 uses colors2[0], the white that replaced colors[0].
			paint.setColor(colors2[iteration]);
			canvas.drawPath(this.path, paint);
			path.reset();
		}
	}
	
	/**
	 * 背景を描画する
	 * @param canvas キャンバス
	 * @param paint ペイント
	 * @param cx 中心X座標
	 * @param cy 中心Y座標
	 * @param bounds 領域
	 * @param colors 色
	 * @param angle 回転角度
	 * @param patternStyle パターン設定
	 * @return グラデーションを描画したかどうか
	 */
	private boolean drawSolidIfUniform(final Canvas canvas
			, final Paint paint
			, final float cx, final float cy
			, final RectF bounds
			, final int[] colors
			, final float angle
			, final PatternStyle patternStyle){
		// With no colors nothing is painted and false is returned.
		if(colors == null || colors.length == 0) {
			return false;
		}
			
		boolean solid = false;

		// Bit 0 of flags selects gradient handling: one color is a plain fill, two or more draw a
		// gradient and make the method return true. With 3 or more colors the gradient drops
		// colors[0]; a 2-entry array is used unchanged unless its first entry is 0x01FFFFFF, in
		// which case four stops are built from colors[1]: its RGB at alpha 0, its RGB at alpha
		// 0x3F, then colors[1] itself twice.
		if((patternStyle.flags & 1) != 0) {
			if(colors.length == 1) {
				if(ColorUtils.getAlpha(colors[0]) > 0) {
					paint.setColor(colors[0]);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(bounds, paint);
				}
			} else {
				int[] gradColors = colors;
				if(colors.length <=  2) {
					if(colors[0] == 0x01FFFFFF) {
						// colorQuad is a shared field array, refilled on each such call.
						gradColors = this.colorQuad;
						gradColors[0] = colors[1] & 0x00FFFFFF;
						gradColors[1] = 0x3F000000 | (colors[1] & 0x00FFFFFF);
						gradColors[2] = colors[1];
						gradColors[3] = colors[1];
					}
				} else {
					gradColors = new int[colors.length-1];
					System.arraycopy(colors, 1, gradColors, 0, gradColors.length);
				}
				// The gradient rectangle starts at the canvas origin with the bounds' width and
				// height truncated to int, and its axis passes through the caller's cx, cy.
				drawLinearGradient(canvas,paint,gradColors,cx,cy,angle,(int)bounds.width(),(int)bounds.height());
				solid = true;
			}
		} else if((patternStyle.flags & 2) != 0) {
			if(ColorUtils.getAlpha(colors[0]) > 0) {
				// Reached only when bit 0 is clear: keeps colors[0]'s RGB but forces alpha to
				// 0x01, and is skipped when colors[0] has zero alpha.
				int scolor = 0x01000000 | (colors[0] & 0x00FFFFFF);
				paint.setColor(scolor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds, paint);
			}
		} else if(ColorUtils.getAlpha(colors[0]) > 0) {
			// Otherwise colors[0] is drawn as is whenever its alpha is above zero.
			paint.setColor(colors[0]);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds, paint);
		}

		// True only after a gradient was drawn; callers then switch to the two-entry colorPair.
		return solid;
	}
	
	/**
	 * パターン
	 * @param canvas
	 * @param cx
	 * @param cy
	 * @param bounds
	 * @param colors
	 * @param angle
	 * @param pstyle
	 * @param isSquare
	 */
	public final void drawPattern(final Canvas canvas
			, final float cx, final float cy
			, final RectF bounds
			, int[] colors
			, final float angle
			, final PatternStyle pstyle
			, final Boolean isSquare) {
		//パターン数
		final int pnum = colors.length;
		this.center.set(bounds.left + (bounds.width()  * 0.5F), bounds.top + (bounds.height() * 0.5F));
		this.bounds.set(bounds);
		float cx_ = this.center.x;
		float cy_ = this.center.y;
		RectF bounds_ = this.bounds;

		// isSquare is unboxed here, so it must not be null.
		if(isSquare){
			// The square's side is the bounds' diagonal and it shares the bounds' center, so it
			// still covers the bounds after any rotation about that center.
			float szxpx = (float)MathUtils.distance(0, 0, bounds.width(), bounds.height());
			bounds_ = RectFactory.create(
					cx_ - (szxpx * 0.5F)
					, cy_ - (szxpx * 0.5F)
					, szxpx
					, szxpx);
		}

		// With no colors nothing is drawn, not even a background.
		if(pnum > 0){
			float szxpx1 = pstyle.cellSize;
			// 敷き詰める領域 mappingRect​
			// 1セルの大きさ分の領域
			RectF mappingRect = RectFactory.create(cx_ - (szxpx1 * 0.5F)
					, cy_ - (szxpx1 * 0.5F)
					, szxpx1
					, szxpx1);
			float r = bounds_.left + bounds_.width();
			float b = bounds_.top + bounds_.height();
			// 左上位置をずらす
			float scrLeft = mappingRect.left - bounds_.left;
			float scrTop = mappingRect.top - bounds_.top;
			float alignnum = (float)Math.ceil(scrLeft / szxpx1);
			// The shift is the next multiple of pnum cells strictly above ceil(scrLeft / cell).
			// Example: bounds left 0, width 100, cell 10, 3 colors: the center cell's left is 45,
			// ceil(4.5) is 5, shift (5 + 3 - 2) × 10 = 60, start -15, so the grid reaches past the
			// left edge and the center cell stays at a layer-0 position.
			scrLeft = (alignnum + (pnum - (int)alignnum % pnum)) * szxpx1;
			mappingRect.left -= scrLeft;
			// Same alignment vertically.
			alignnum = (float)Math.ceil(scrTop / szxpx1);
			scrTop = (alignnum + (pnum - (int)alignnum % pnum)) * szxpx1;
			mappingRect.top -= scrTop;

			// Shapes take scale of the cell: heightTmp, half of cell × scale, becomes each shape's
			// radius.
			float scxpx2 = szxpx1 * pstyle.scale;
			float heightTmp = scxpx2 * 0.5F;
			// オフセット
			float mf = (1 - pstyle.scale) * 0.5F * szxpx1;

			float toSx = mappingRect.left + mf;
			float toSy = mappingRect.top + mf;

			// After a gradient background the pattern is drawn from the two-entry colorPair: both
			// white when colors[0] is 0x01FFFFFF, otherwise both colors[0].
			if(drawSolidIfUniform(canvas, paint, cx, cy, bounds, colors, angle,pstyle)){
				if( colors[0] == 0x01FFFFFF ){
					//透明
					colors = this.colorPair;
					colors[1] = colors[0] = 0xFFFFFFFF;
				}else{
					//単色
					this.colorPair[1] = this.colorPair[0] = colors[0];
					colors = this.colorPair;
				}
			}

			// A non-positive scale leaves only the background.
			if(pstyle.scale > 0.0F) {
				if (angle!=0) {
					// Rotation comes after the background and turns about the caller's cx, cy, and
					// it applies to every layer drawn below.
					canvas.rotate(angle, cx, cy);
				}
				// paint is the shared field, so its style is set again on each call.
				paint.setStyle(Paint.Style.FILL);

				switch(pstyle.pattern) {
				case 3:
					// 3: staggered circles.
					fillStaggered(canvas, paint, colors, colors.length, toSx, toSy, r, b, new PatternShape(szxpx1, heightTmp){
						@Override
						public void addShape(Path path, float contentX, float contentY) {
							path.addCircle(contentX, contentY, this.getRadius(), Path.Direction.CCW);
						}
					});
					break;
				case 5:
					// The grid lines are stroked with lineWidth; drawDottedGrid switches to fill
					// for its squares.
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(pstyle.lineWidth);
					this.drawDottedGrid(canvas, paint, colors, colors.length, toSx, toSy, r, b, new PatternShape(szxpx1, heightTmp){
						@Override
						public void addShape(Path path, float contentX, float contentY) {
							path.addRect(contentX - this.getRadius()
									, contentY - this.getRadius()
									, contentX + this.getRadius()
									, contentY + this.getRadius()
									, Path.Direction.CCW);
						}
					});
					break;
				case 4:
					// 4: diagonal stripes of circles, leaving colors[0] to the background.
					fillStripes(canvas, paint, colors, 1, colors.length, toSx, toSy, r, b, new PatternShape(szxpx1, heightTmp){
						@Override
						public void addShape(Path path, float contentX, float contentY) {
							path.addCircle(contentX, contentY, this.getRadius(), Path.Direction.CCW);
						}
					});
					break;
				case 2:
					// 2: diagonal stripes of squares, with colors[0] as the first layer.
					fillStripes(canvas, paint, colors, 0, colors.length, toSx, toSy, r, b, new PatternShape(szxpx1, heightTmp){
						@Override
						public void addShape(Path path, float contentX, float contentY) {
							path.addRect(contentX - this.getRadius()
									, contentY - this.getRadius()
									, contentX + this.getRadius()
									, contentY + this.getRadius()
									, Path.Direction.CCW);
						}
					});
					break;
				case 6:
				case 1:
				default:
					// 6, 1 and any other value: staggered squares.
					fillStaggered(canvas, paint, colors, colors.length, toSx, toSy, r, b, new PatternShape(szxpx1, heightTmp){
						@Override
						public void addShape(Path path, float contentX, float contentY) {
							path.addRect(contentX - this.getRadius()
									, contentY - this.getRadius()
									, contentX + this.getRadius()
									, contentY + this.getRadius()
									, Path.Direction.CCW);
						}
					});
					break;
				}
			}

		}

	}


	/**
	 * Draw a shape based on template index.
	 * @param canvas Canvas.
	 * @param templateIndex Template id.
	 * @param x_ Gradient area width.
	 * @param y_ Gradient area height.
	 * @param cx Center x.
	 * @param cy Center y.
	 * @param bounds RectF.
	 * @param colors Colors.
	 * @param angle Angle.
	 * @param layerWidth Layer width.
	 * @param NoRotate Use a square area covering the diagonal.
	 * @param patternStyle PatternStyle.
	 */
	public final void drawByType(final Canvas canvas
			, final int templateIndex, final int x_, final int y_
			, final float cx, final float cy, final RectF bounds, final int[] colors, final float angle, final float layerWidth, final Boolean NoRotate
			, PatternStyle patternStyle) {
		float scale;
		// 1 draws a gradient over an x_ by y_ rectangle from the origin, 2 draws stripes with the
		// style unchanged, 4, 5 and 6 draw stripes, a hatch or a shape pattern with a normalized
		// cell size, and any other value draws nothing.
		switch(templateIndex) {
		case 2:
			drawLines(canvas, cx, cy, bounds, colors, angle, patternStyle, NoRotate);
			break;
		case 5:
			// 模様で塗りつぶされていた場合、変数を退避
			this.styleHolder.copyFrom(patternStyle);
			// Cases 4 to 6 replace cellSize on the holder copy with layerWidth divided by
			// cellSize; for example layerWidth 200 and cellSize 8 give a cell of 25.
			patternStyle = this.styleHolder;
			
			// 正規化した大きさを計算
			scale = MathUtils.safeDivide(layerWidth, patternStyle.cellSize);
			 
			// Patternのセルの大きさを正規化
			patternStyle.cellSize = scale;

			// パターンの描画
			drawCrossHatch(canvas, cx, cy, bounds, colors, angle, patternStyle, NoRotate);
			break;
		case 4:
			// 模様で塗りつぶされていた場合、変数を退避
			this.styleHolder.copyFrom(patternStyle);
			patternStyle = this.styleHolder;
			
			// 正規化した大きさを計算
			scale = MathUtils.safeDivide(layerWidth, patternStyle.cellSize);
			
			// Patternのセルの大きさを正規化
			patternStyle.cellSize = scale;
			
			drawLines(canvas, cx, cy, bounds, colors, angle, patternStyle, NoRotate);
			break;
		case 6:
			// 模様で塗りつぶされていた場合、変数を退避
			this.styleHolder.copyFrom(patternStyle);
			patternStyle = this.styleHolder;
			
			// 正規化した大きさを計算
			scale = MathUtils.safeDivide(layerWidth, patternStyle.cellSize);
			 
			// Patternのセルの大きさを正規化
			patternStyle.cellSize = scale;
			
			// パターンの描画
			drawPattern(canvas, cx, cy, bounds, colors, angle, patternStyle, NoRotate);
			break;
		// Uses the shared paint; drawLinearGradient clears its shader afterwards.
		case 1:
			// グラデーション用のシェーダを生成
			drawLinearGradient(canvas,this.paint,colors,cx,cy,angle,x_,y_);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draw gradient.
	 * @param canvas Canvas.
	 * @param paint Paint (a new one is created when null).
	 * @param colors Color array.
	 * @param cx Center x.
	 * @param cy Center y.
	 * @param angle Gradient angle.
	 * @param dispWidth View width.
	 * @param dispHeight View height.
	 */
	public final void drawLinearGradient(final Canvas canvas, final Paint paint, final int[] colors
			, final float cx, final float cy
			, final float angle, final int dispWidth, final int dispHeight) {
		// Null or fewer than two colors draws nothing, since LinearGradient needs at least two.
		if (colors != null && colors.length > 1) {
			float r = dispWidth - cx;
			float c = dispHeight - cy;
			// r is half the distance from the center to the farthest corner. Example: width 100,
			// height 60, cx 30, cy 30 give 70 and 30, about 76.2, so r is about 38.1 and at angle
			// 0 the colors run from x -8.1 to 68.1, with CLAMP extending the end colors beyond.
			r = (float)MathUtils.distance(0, 0, ((r < cx) ? cx : r), ((c < cy) ? cy : c))  * 0.5f;

			// 線形グラデーションの傾き
			double rad = Math.toRadians(angle);
			// 現在の角度とサイズから座標を曲出
			float cosTmp = (float)(r * Math.cos(rad));
			float sinTmp = (float)(r * Math.sin(rad));

			// 描画する矩形のパスを作成
			path.addRect(0, 0, dispWidth, dispHeight, Path.Direction.CW);

			// 線形グラデーションのシェーダーを作成
			Shader shader = new LinearGradient(cx - cosTmp, cy - sinTmp, cx + cosTmp, cy + sinTmp, colors, null, Shader.TileMode.CLAMP);
			// A null paint gets a temporary anti-aliased one.
			Paint pt = paint;
			if (pt == null) {
				pt = new Paint(Paint.ANTI_ALIAS_FLAG);
			}
			pt.setShader(shader);
			canvas.drawPath(this.path, pt);
			path.reset();
			// Clearing the shader keeps later solid fills on the shared paint from picking up this
			// gradient.
			pt.setShader(null);
		}
	}
	
	/**
	 * ライン
	 * @param canvas
	 * @param cx
	 * @param cy
	 * @param bounds
	 * @param colors
	 * @param angle
	 * @param pstyle
	 * @param isSquare
	 */
	public final void drawLines(final Canvas canvas
			, final float cx, final float cy
			, final RectF bounds
			, int[] colors
			, final float angle
			, final PatternStyle pstyle
			, final Boolean isSquare){
		//パターン数
		final int pnum = colors.length;

		this.center.set(bounds.left + (bounds.width()  * 0.5F), bounds.top + (bounds.height() * 0.5F));
		this.bounds.set(bounds);
		float szxpx = bounds.width();
		float cx_ = this.center.x;
		float cy_ = this.center.y;
		RectF bounds_ = this.bounds;

		if(isSquare){
			szxpx = (float)MathUtils.distance(0, 0, bounds.width(), bounds.height());
			bounds_ = RectFactory.create(
					cx_ - (szxpx * 0.5F)
					, cy_ - (szxpx * 0.5F)
					, szxpx
					, szxpx);
		}

		if(pnum > 0){
			float szxpx1 = pstyle.cellSize;
			// 敷き詰める領域 mappingRect​
			RectF mappingRect =  RectFactory.create(cx_ - (szxpx1 * 0.5F)
					, cy_ - (szxpx1 * 0.5F)
					, szxpx
					, szxpx1);
			float r = bounds_.left + bounds_.width();
			float b = bounds_.top + bounds_.height();
			// 左上位置をずらす
			float scrLeft = mappingRect.left - bounds_.left;
			float scrTop = mappingRect.top - bounds_.top;
			float alignnum = (float)Math.ceil(scrLeft / szxpx1);
			scrLeft = (alignnum + (pnum - (int)alignnum % pnum)) * szxpx1;
			mappingRect.left -= scrLeft;
			alignnum = (float)Math.ceil(scrTop / szxpx1);
			scrTop = (alignnum + (pnum - (int)alignnum % pnum)) * szxpx1;
			mappingRect.top -= scrTop;

			// Only the aligned left and top are used, with no inset, so lines start at the aligned
			// corner.
			float toSx = mappingRect.left;
			float toSy = mappingRect.top;

			if(drawSolidIfUniform(canvas, paint, cx, cy, bounds, colors, angle,pstyle)){
				if( colors[0] == 0x01FFFFFF ){
					//透明
					colors = this.colorPair;
					colors[1] = colors[0] = 0xFFFFFFFF;
				}else{
					//単色
					this.colorPair[1] = this.colorPair[0] = colors[0];
					colors = this.colorPair;
				}
			}

			if(pstyle.scale > 0.0F) {
				if (angle != 0) {
					canvas.rotate(angle, cx, cy);
				}

				// Each stripe is stroked at the full cell size, whatever spacing is computed
				// below.
				paint.setStrokeWidth(szxpx1);
				paint.setStyle(Paint.Style.STROKE);
				float vlinewidth;
				
				// colorsMax counts the stripe colors, colors[0] being the background.
				int colorsMax = colors.length-1;
				// Spacing between layers is cell × scale, doubled when there is at most one stripe
				// color and scale is at most 1. Example: cell 10, scale 0.5 gives spacing 5 and
				// period 10 with three colors, and spacing 10 and period 10 with two.
				if(colorsMax > 1 || pstyle.scale > 1.0F){
					vlinewidth = szxpx1 * pstyle.scale;
				}else {
					vlinewidth = szxpx1;
					vlinewidth *= pstyle.scale;
					vlinewidth *= 2.0F;
				}
				float vlinestart = vlinewidth * colorsMax;
				// パターン線の大きさが０以上の場合のみ
				if(vlinestart <= 0.0f){
					return;
				}
				// 縞描画
				for (int ci = 1, cl = colors.length, cc = 0; cc < colorsMax && ci < cl; cc++, ci++) {
					float contentY = (vlinewidth * cc) + toSy;
					for(; contentY < b; contentY += vlinestart) {
						path.moveTo(toSx, contentY);
						path.lineTo(r, contentY);
					}
					paint.setColor(colors[ci]);
					canvas.drawPath(path,paint);
					path.reset();
				}
			}

		}
	}

	/**
	 * 格子
	 * @param canvas
	 * @param cx
	 * @param cy
	 * @param bounds
	 * @param colors
	 * @param angle
	 * @param pstyle
	 * @param isSquare
	 */
	public final void drawCrossHatch(final Canvas canvas
			, final float cx, final float cy
			, final RectF bounds
			, int[] colors
			, final float angle
			, final PatternStyle pstyle
			, final Boolean isSquare){
		//パターン数
		final int pnum = colors.length;

		// パターンを描画する領域
		float szxpx = bounds.width();

		this.bounds.set(bounds);
		this.center.set(bounds.left + (bounds.width()  * 0.5F), bounds.top + (bounds.height() * 0.5F));

		float cx_ = this.center.x;
		float cy_ = this.center.y;
		RectF bounds_ = this.bounds;

		if(isSquare){
			szxpx = (float)MathUtils.distance(0, 0, bounds.width(), bounds.height());
			bounds_ = RectFactory.create(
					cx_ - (szxpx * 0.5F)
					, cy_ - (szxpx * 0.5F)
					, szxpx
					, szxpx);
		}

		if(pnum > 0){
			float szxpx1 = pstyle.cellSize;
			// 敷き詰める領域 mappingRect​
			RectF mappingRect =  RectFactory.create(cx_ - (szxpx1 * 0.5F)
					, cy_ - (szxpx1 * 0.5F)
					, szxpx
					, szxpx1);
			float r = bounds_.left + bounds_.width();
			float b = bounds_.top + bounds_.height();
			// 左上位置をずらす
			float scrLeft = mappingRect.left - bounds_.left;
			float scrTop = mappingRect.top - bounds_.top;
			float alignnum = (float)Math.ceil(scrLeft / szxpx1);
			scrLeft = (alignnum + (pnum - (int)alignnum % pnum)) * szxpx1;
			mappingRect.left -= scrLeft;
			alignnum = (float)Math.ceil(scrTop / szxpx1);
			scrTop = (alignnum + (pnum - (int)alignnum % pnum)) * szxpx1;
			mappingRect.top -= scrTop;

			float toSx = mappingRect.left;
			float toSy = mappingRect.top;

			if(drawSolidIfUniform(canvas, paint, cx, cy, bounds, colors, angle,pstyle)){
				if( colors[0] == 0x01FFFFFF ){
					//透明
					colors = this.colorPair;
					colors[1] = colors[0] = 0xFFFFFFFF;
				}else{
					//単色
					this.colorPair[1] = this.colorPair[0] = colors[0];
					colors = this.colorPair;
				}
			}

			if(pstyle.scale > 0.0F) {
				if (angle != 0) {
					canvas.rotate(angle, cx, cy);
				}

				paint.setStrokeWidth(szxpx1);
				paint.setStyle(Paint.Style.STROKE);
				float vlinewidth;

				int colorsMax = colors.length-1;
				// Unlike drawLines, spacing is always cell × scale, with no doubling.
				vlinewidth = (szxpx1 * pstyle.scale);
				float vlinestart = vlinewidth * colorsMax;
				// パターン線の大きさが０以上の場合のみ
				if(vlinestart <= 0.0f){
					return;
				}

				// 縞描画
				for (int ci = 1, cl = colors.length, cc = 0; cc < colorsMax && ci < cl; cc++, ci++) {
					// Each color passes through ColorUtils.multiplyAlpha with 0.5 before both
					// directions are drawn.
					paint.setColor(ColorUtils.multiplyAlpha(colors[ci], 0.5f));
					float contentY = (vlinewidth * cc) + toSy;
					for(; contentY < b; contentY += vlinestart) {
						path.moveTo(toSx, contentY);
						path.lineTo(r, contentY);
					}

					// Horizontal and vertical lines are separate draws, so at crossings both draws
					// paint the same pixels.
					canvas.drawPath(path,paint);
					path.reset();
					// Vertical lines use the same cc × spacing offset from toSx, giving a square
					// lattice per color.
					float contentX = (vlinewidth * cc) + toSx;
					for(; contentX < r; contentX += vlinestart) {
						path.moveTo(contentX, toSy);
						path.lineTo(contentX, b);
					}
					canvas.drawPath(path,paint);
					path.reset();
				}
			}

		}
	}
	
	/**
	 * パターン形状
	 */
	class PatternShape {
		/** 大きさ */
		protected float size = 0.0f;
		/** 半径 */
		protected float radius = 0.0f;

		/**
		 * コンストラクタ
		 * @param size 大きさ
		 * @param radius 半径
		 */
		public PatternShape(final float size, final float radius) {
			// size is the step between shape positions and radius is half a shape's extent;
			// drawPattern passes the cell size and half of cell × scale.
			this.size = size;
			this.radius = radius;
		}
		
		/**
		 * 大きさを取得
		 * @return 大きさ
		 */
		public final float getSize(){
			return size;
		}
		
		/**
		 * 図形をパスに追加
		 * @param path パス
		 * @param contentX X座標
		 * @param contentY Y座標
		 */
		public void addShape(final Path path, final float contentX, final float contentY) {
			// Default shape is an axis-aligned square of side 2 × radius centered on the point;
			// drawPattern's anonymous subclasses override it with circles or the same square.
			path.addRect(contentX - this.radius
					, contentY - this.radius
					, contentX + this.radius
					, contentY + this.radius
					, Path.Direction.CCW);
		}
		
		/**
		 * 半径を取得
		 * @return 半径
		 */
		public final float getRadius(){
			return radius;
		}
	}

}
