/*
 * Builds a crop screen: a header with a title and two tappable labels, a horizontally scrolling
 * strip of fifteen aspect presets, an image view, and a transparent CropOverlay stacked on top.
 * layoutViews positions the children for a given container size and then calls updateCropBounds.
 * That method fits a box to the displayed bitmap and passes it to the overlay as both its drag
 * limits and its crop box; setImage repeats the fit for a new bitmap. Tapping a preset runs
 * onItemClick, which resizes the box to the chosen ratio around the centre of those limits and
 * gives the overlay a width-to-height ratio. The overlay lets the user drag a corner or the whole
 * box inside the limits, and header taps reach OnPageClickListener with the tapped label's tag.
 */
package jp.eltabex.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.layout.CaptionedLayout;
import jp.eltabex.android.layout.DelayedScrollView;
import jp.eltabex.android.layout.DrawGuardView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ShapeView;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.MathUtils;

/**
 * トリミング画面.
 */
public final class CropView extends FrameLayout
implements View.OnClickListener, View.OnTouchListener, PieceListView.ItemClickListener
{

	/**
	 * ヘッダーボタンのクリック通知.
	 */
	public static interface OnPageClickListener
	{

		/**
		 * ボタンのタグを通知する.
		 */
		public abstract void onPageClick(int i);

	}

	/**
	 * Receives the tag of a tapped header label: 2 for the left label and 1 for the right. While
	 * this is null, taps are ignored.
	 */
	public OnPageClickListener listener = null;
	
	private FrameLayout header = null;
	private TextView leftLabel = null;
	private TextView rightLabel = null;
	private TextView title = null;
	
	/**
	 * Public so callers can read the crop box. Its rectangles are kept in its own local
	 * coordinates, while this class works in its own coordinates and converts on each setCropRect
	 * and setBounds call.
	 */
	public CropOverlay cropOverlay = null;
	
	private DrawGuardView imageView = null;
	private PieceListView pageStrip = null;
	private DelayedScrollView scrollView = null;
	
	/**
	 * Replaced by applyTheme. onItemClick reads its primary and accent colors to unhighlight and
	 * highlight strip items.
	 */
	private ColorScheme theme = new ColorScheme();
	/**
	 * Index of the highlighted preset. It starts at 0, so item 0 is the one unhighlighted on the
	 * first tap.
	 */
	private int selectedPage = 0;
	/**
	 * Region the crop box may occupy, in this view's coordinates. updateCropBounds sets it, and
	 * onItemClick uses it as the centre and size limit for presets.
	 */
	private RectF imageBounds = new RectF();
	/**
	 * Crop box in this view's coordinates. updateCropBounds resets it to the whole fitted region,
	 * and onItemClick rewrites it for a preset.
	 */
	private RectF cropRect = new RectF();
	/**
	 * Size of the last preset box normalised so the longer side is 1, e.g. (1, 0.667) for a 3:2
	 * landscape box. onItemClick turns it into the overlay's ratios.
	 */
	private PointF cropRatio = new PointF();
	/**
	 * On-screen width of the fitted box divided by the bitmap's pixel width, written by
	 * updateCropBounds; e.g. 600 / 400 = 1.5.
	 */
	public float zoom = 1.0f;
	/**
	 * Width and height used by preset 2. setCustomAspect copies the values in, so later changes to
	 * the caller's Point have no effect.
	 */
	private Point customAspect = new Point();
	
	public Point origin = new Point();

	/**
	 * When true, recycleImage and setImage pass the image view to BitmapUtils.recycleImageView
	 * before a new bitmap is shown.
	 */
	public boolean recycleImages = true;

	/**
	 * コンストラクタ.
	 */
	public CropView(Context context)
	{
		super(context);
		
		// Width of each strip item, 95 percent of the cell width. layoutViews computes the same
		// value, so its strip margins match the widths given here.
		final int delayWidth = (int)((float)Dimens.getCellWidth() * 0.95f);
		
		// The handler returns true, so touches that reach this view itself are consumed.
		setOnTouchListener(this);
		
		final int screenWidth = Dimens.getCellWidth();
		final int buttonHeight = Dimens.getHeaderHeight();
		// Header labels are twice the cell width. layoutViews pins the left one to x 0 and the
		// right one to the right edge.
		final int labelWidth = screenWidth * 2;
		final int pageScrollHeight = Dimens.getFooterHeight();
		
		final FrameLayout.LayoutParams fillParentParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			);
		final FrameLayout.LayoutParams fillCenterParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				buttonHeight
			);
		final FrameLayout.LayoutParams fillBottomParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				pageScrollHeight
			);
		final LinearLayout.LayoutParams fillCenterLinear = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				buttonHeight
			);
		
		this.header = new FrameLayout(context);
		this.header.setLayoutParams(fillCenterLinear);
		{
			final TextView label = new TextView(context);
			label.setTextColor(0xFF1B1B1B);
			label.setBackgroundColor(Color.TRANSPARENT);
			Dimens.getTitleTextSize();
			label.setTextSize(18.0f);
			label.setGravity(Gravity.CENTER);
			label.setText("");
			label.setLayoutParams(fillCenterParams);
			LayoutHelper.addViewSafely(this.header, label);
			this.title = label;
		}
		{
			final TextView button = new TextView(context);
			// Tag 2 identifies the left label to OnPageClickListener through onClick; the right
			// label carries 1.
			button.setTag(Integer.valueOf(2));
			button.setTextColor(0xFFFF7F7F);
			button.setBackgroundColor(Color.TRANSPARENT);
			Dimens.getTitleTextSize();
			button.setTextSize(18.0f);
			button.setGravity(Gravity.CENTER);
			LayoutHelper.setClickListenerSilent(button, this);
			button.setText("");
			button.setLayoutParams(new FrameLayout.LayoutParams(
					labelWidth,
					buttonHeight
				)
			);
			LayoutHelper.addViewSafely(this.header, button);
			this.leftLabel = button;
		}
		{
			final TextView button = new TextView(context);
			button.setTag(Integer.valueOf(1));
			button.setTextColor(0xFF007AFF);
			button.setBackgroundColor(Color.TRANSPARENT);
			Dimens.getTitleTextSize();
			button.setTextSize(18.0f);
			button.setGravity(Gravity.CENTER);
			LayoutHelper.setClickListenerSilent(button, this);
			button.setText("");
			button.setLayoutParams(new FrameLayout.LayoutParams(
					labelWidth,
					buttonHeight
				)
			);
			LayoutHelper.addViewSafely(this.header, button);
			this.rightLabel = button;
		}
		this.header.setBackgroundColor(0xFFEEEEEE);
		
		this.scrollView = new DelayedScrollView(context);
		this.scrollView.setLayoutParams(fillBottomParams);
		this.scrollView.setHorizontalScrollBarEnabled(false);
		{
			// Strip items call back into onItemClick, because createPageStrip sets this view as
			// the strip's listener.
			this.pageStrip = createPageStrip(context, pageScrollHeight, delayWidth);
			this.pageStrip.setLayoutParams(new FrameLayout.LayoutParams(
					-1,
					pageScrollHeight
				));
			this.scrollView.addView(this.pageStrip);
		}
		
		{
			DrawGuardView view = new DrawGuardView(context);
			view.setLayoutParams(fillParentParams);
			this.imageView = view;
		}
		{
			CropOverlay crop = new CropOverlay(context);
			crop.setBackgroundColor(Color.TRANSPARENT);
			this.cropOverlay = crop;
		}
		
		// FrameLayout draws later children on top, so the overlay is added last to lie above the
		// image, strip and header. layoutViews keeps it between header and footer.
		LayoutHelper.addViewSafely(this, imageView);
		LayoutHelper.addViewSafely(this, scrollView);
		LayoutHelper.addViewSafely(this, header);
		LayoutHelper.addViewSafely(this, cropOverlay);
	}

	/**
	 * 比率選択バーを作成する.
	 */
	private PieceListView createPageStrip(Context context, int height, int pieceWidth)
	{
		// Builds fifteen items with one StrokeSettings each. All items share the same fixed
		// settings except radius, which takes the matching entry of ratios, and scale, which is
		// the small stroke size. Texts start empty and are filled in by setPageTexts.
		final int i = Dimens.getStrokeSmall();
		final PieceListView bar = new PieceListView(context);
		bar.listener = this;
		bar.setBackgroundColor(Dimens.getSecondaryBaseColor());
		bar.setLayoutParams(LayoutHelper.frameParams(0, 0, 0, height));
		
		final int pieceCount = 15;
		final int[] tags = new int[pieceCount];
		final StrokeSettings[] strokes = new StrokeSettings[pieceCount];
		final String[] texts = new String[pieceCount];
		// Holds exactly pieceCount entries, and loop index t picks the entry for item t. The count
		// of fifteen is repeated in layoutViews and setPageTexts.
		final float[] ratios = new float[]{
				0.0f, 0.0f,
				MathUtils.safeDivide(-3, 4), MathUtils.safeDivide(-2, 3), MathUtils.safeDivide(2, 3),
				MathUtils.safeDivide(-3, 5), MathUtils.safeDivide(3, 4),
				MathUtils.safeDivide(-3, 4), MathUtils.safeDivide(3, 4),
				MathUtils.safeDivide(-4, 5), MathUtils.safeDivide(4, 5),
				MathUtils.safeDivide(-5, 8), MathUtils.safeDivide(5, 8),
				MathUtils.safeDivide(-9, 16), MathUtils.safeDivide(9, 16)
		};
		// j and t advance together, so t runs from 0 to 14.
		for (int j=0,t=0; j<pieceCount; ++j)
		{
			StrokeSettings stroke = new StrokeSettings();
			stroke.offsetX = 0;
			stroke.offsetY = 27004;
			stroke.opacity = 0.75f;
			stroke.colorIndex = -1;
			stroke.mode = stroke.colorIndex;
			stroke.scale = i;
			stroke.originX = 0.0f;
			stroke.radius = ratios[t];
			stroke.steps = 2;
			strokes[t] = stroke;
			texts[t] = "";
			tags[t] =  (int) ((float) pieceWidth * 1.6f);
			++t;
		}
		bar.addItems(strokes, texts, tags, height);
		
		return bar;
	}
	
	/**
	 * 表示中の画像に合わせて切り抜き範囲を更新する.
	 */
	private void updateCropBounds()
	{
		// Returns early, leaving cropRect and the overlay untouched, while the image view has no
		// size or no bitmap.
		final int imageViewWidth = LayoutHelper.getViewWidth(imageView);
		final int imageViewHeight = LayoutHelper.getViewHeight(imageView);
		if (imageViewWidth <= 0 || imageViewHeight <= 0) return;
		
		final Bitmap bitmap = BitmapUtils.extractBitmap(imageView);
		if (bitmap == null) return;
		
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		
		float ratioX = 1.0f;
		float ratioY = 1.0f;
				
		// Normalises the bitmap so its longer side is 1; a 400 x 300 bitmap gives ratioX 1 and
		// ratioY 0.75.
		if (bitmapWidth > bitmapHeight) {
			ratioY = MathUtils.safeDivide(bitmapHeight, bitmapWidth);
		} else if (bitmapWidth < bitmapHeight) {
			ratioX = MathUtils.safeDivide(bitmapWidth, bitmapHeight);
		}
		
		// Scales the factor on the view's shorter side by the view's long-over-short ratio. A
		// square view such as 600 x 600 leaves both factors unchanged.
		if (imageViewWidth > imageViewHeight) {
			ratioY *= MathUtils.safeDivide(imageViewWidth, imageViewHeight);
		} else if (imageViewWidth < imageViewHeight) {
			ratioX *= MathUtils.safeDivide(imageViewHeight, imageViewWidth);
		}
		
		// With the example above, scaledWidth is 1 * 600 = 600 and scaledHeight is 0.75 * 600 =
		// 450.
		final float scaledWidth = ratioX * imageViewWidth;
		final float scaledHeight = ratioY * imageViewHeight;
		
		// The centre is taken from the layout parameters' margins, width and height rather than
		// from the measured view, so those parameters must be MarginLayoutParams.
		final ViewGroup.MarginLayoutParams viewLayout = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
		final float imageViewX = viewLayout.leftMargin + (int)(viewLayout.width * 0.5f);
		final float imageViewY = viewLayout.topMargin + (int)(viewLayout.height * 0.5f);
		
		
		// The box is centred on that point. For example, 600 x 450 around (310, 465) spans 10 to
		// 610 horizontally and 240 to 690 vertically.
		cropRect.left = imageViewX - (scaledWidth * 0.5f);
		cropRect.right = cropRect.left + scaledWidth;
		cropRect.top = imageViewY - (scaledHeight * 0.5f);
		cropRect.bottom = cropRect.top + scaledHeight;
		
		zoom = MathUtils.safeDivide(scaledWidth, bitmapWidth);

		// The same rectangle becomes both the drag limits and the current box. After a fit the box
		// therefore fills the whole region, and any earlier preset is dropped.
		imageBounds.set(cropRect);
		cropOverlay.setBounds(imageBounds);
		
		cropOverlay.setCropRect(cropRect);
		cropOverlay.invalidate();
	}

	public final void recycleImage()
	{
		// Does nothing when recycleImages is false.
		if (recycleImages) {
			BitmapUtils.recycleImageView(imageView);
		}
	}

	public final void layoutViews(int containerWidth, int containerHeight)
	{
		// Reads the header and footer heights back from their views and lays out everything else
		// around them.
		final int headerHeight = LayoutHelper.getViewHeight(header);
		final int footerHeight = LayoutHelper.getViewHeight(scrollView);
		
		if (leftLabel != null) {
			final MarginLayoutParams params = (MarginLayoutParams) leftLabel.getLayoutParams();
			params.leftMargin = 0;
			leftLabel.setLayoutParams(params);
		}
		if (rightLabel != null) {
			final MarginLayoutParams params = (MarginLayoutParams) rightLabel.getLayoutParams();
			// The right label ends at the container's right edge, e.g. 1080 - 360 = 720.
			params.leftMargin = containerWidth - params.width;
			rightLabel.setLayoutParams(params);
		}
		
		LayoutHelper.setTopMargin(header, 0);
		// The overlay first spans the whole band between header and footer; the square branch
		// below may narrow it.
		LayoutHelper.setBounds(cropOverlay, 0, 0 + headerHeight,
				containerWidth, containerHeight - headerHeight - footerHeight);
		
		final int imagePadding = Dimens.getInsetSmall();
		final int imageLeft = 0 + imagePadding;
		final int imageTop = 0 + headerHeight + imagePadding;
		int imageWidth = containerWidth - (imagePadding * 2);
		// Example: a 1080 x 1920 container with header 150, footer 200 and padding 10 gives an
		// image area at (10, 160) of 1060 x 1550.
		int imageHeight = containerHeight - headerHeight - footerHeight - (imagePadding * 2);
		LayoutHelper.setBounds(imageView, imageLeft, imageTop,
				imageWidth, imageHeight);
		
		// 縦・横不一致の場合：正方形に収まるように調整する
		if (imageHeight != imageWidth) {
			// Continuing the example, size is 1060, left stays 10, and top becomes 160 + 775 - 530
			// = 405. The overlay is that square grown by the padding, at (0, 395) and 1080 on each
			// side.
			int size = imageHeight < imageWidth ? imageHeight : imageWidth;
			int left = (int) (imagePadding + imageWidth * 0.5f - size * 0.5f);
			int top = (int) (imageTop + imageHeight * 0.5f - size * 0.5f);
			LayoutHelper.setBounds(imageView, left, top, size, size);
			LayoutHelper.setBounds(cropOverlay,
					left - imagePadding, top - imagePadding,
					size + imagePadding * 2, size + imagePadding * 2);
		}
		
		final int delayWidth = (int)((float)Dimens.getCellWidth() * 0.95f);
		// The footer top uses the unsquared image height, so it sits just below the padded image
		// area (160 + 1550 = 1710 in the example) whichever branch ran.
		LayoutHelper.setTopMargin(scrollView, imageTop + imageHeight);
		LayoutHelper.setWidth(scrollView, containerWidth);
		{
			final int bestWidth = containerWidth;
			final int pieceCount = 15;
			// Equal side margins centre the fifteen items. When the items are wider than the
			// container, e.g. 15 * 95 = 1425 against 1080, the margin comes out negative, at -172.
			final int bestMargin = (int) ((bestWidth - delayWidth * pieceCount) * 0.5f);
			pageStrip.arrangeItems(bestWidth, bestMargin, bestMargin, delayWidth);
		}
		
		// Runs last so the crop box is computed from the image view's new layout parameters.
		updateCropBounds();
	}
	
	public final void setImage(Bitmap bitmap)
	{
		// Recycles the previous image first when recycleImages is set. The crop box is refitted
		// only for a non-null bitmap, so clearing the image leaves the overlay's box where it was.
		if (recycleImages) {
			BitmapUtils.recycleImageView(imageView);
		}
		imageView.setImageBitmap(bitmap);
		if (bitmap != null) {
			updateCropBounds();
		}
	}
	
	public final void setCustomAspect(Point customAspect)
	{
		// Copies the coordinates, so a null argument throws NullPointerException.
		this.customAspect.set(customAspect.x, customAspect.y);
	}
	
	public final void setTitle(String title)
	{
		this.title.setText(title);
	}
	
	@Override
	public final void onItemClick(PieceListView view, int index)
	{
		// Restores the previous item to the primary color before highlighting the new one, so the
		// old highlight is cleared.
		pageStrip.setItemColor(selectedPage, theme.primary);
		selectedPage = index;
		pageStrip.setItemColor(selectedPage, theme.accent);
		
		// Items are looked up by a tag equal to the index, and the scroll view is asked to bring
		// that item into view.
		CaptionedLayout item = pageStrip.findItemByTag(index);
		LayoutHelper.scrollToView(scrollView, pageStrip, item, true);
		
		// 切り抜き範囲を調整します。
		adjust:
		{
			// Every preset sizes its box from imageBounds, not from the current box, so a tap
			// discards any dragging done since.
			final RectF cropRect = this.cropRect;
			final PointF cropRatio = this.cropRatio;
			final int cropType = index;
			final float imageWidth = imageBounds.width();
			final float imageHeight = imageBounds.height();
			
			// cropWidth and cropHeight default to the full region. aspectRatio is the short side
			// over the long side, and alignedPortrait decides which side is the short one.
			float cropWidth = imageWidth;
			float cropHeight = imageHeight;
			boolean alignedPortrait = false;
			float aspectRatio = 1.0f;
			
			switch (cropType)
			{
			case 0:
				// フル
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				break;
				
			// Shrinks the longer side to match the shorter one, giving a square; a 600 x 450
			// region yields 450 x 450.
			case 1:
				// フル(ピッタリ)
				if (imageWidth < imageHeight) {
					cropHeight = imageHeight * MathUtils.safeDivide(imageWidth, imageHeight);
					alignedPortrait = true;
				} else {
					cropWidth = imageWidth * MathUtils.safeDivide(imageHeight, imageWidth);
				}
				break;
				
			case 2:
				// カスタム
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				// If customAspect.x and customAspect.y are both zero the result depends on
				// safeDivide; the custom aspect is only read when this item is tapped, so
				// setCustomAspect alone does not change the box.
				alignedPortrait = customAspect.x < customAspect.y;
				// For a custom aspect of 3 x 2, alignedPortrait is false and aspectRatio is 2 / 3,
				// which gives the same box as preset 4.
				aspectRatio = alignedPortrait
						? MathUtils.safeDivide(customAspect.x, customAspect.y)
						: MathUtils.safeDivide(customAspect.y, customAspect.x);
				break;
			// Odd cases from 3 to 13 are portrait boxes, and even cases from 4 to 14 are the
			// landscape boxes of the same ratio.
			case 3:
				// 3:2
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(2, 3);
				alignedPortrait = true;
				break;
			case 4:
				// 3:2
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(2, 3);
				alignedPortrait = false;
				break;
			case 5:
				// 5:3
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(3, 5);
				alignedPortrait = true;
				break;
			case 6:
				// 5:3
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(3, 5);
				alignedPortrait = false;
				break;
			case 7:
				// 4:3
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(3, 4);
				alignedPortrait = true;
				break;
			case 8:
				// 4:3
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(3, 4);
				alignedPortrait = false;
				break;
			case 9:
				// 5:4
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(4, 5);
				alignedPortrait = true;
				break;
			case 10:
				// 5:4
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(4, 5);
				alignedPortrait = false;
				break;
			case 11:
				// 8:5
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(5, 8);
				alignedPortrait = true;
				break;
			case 12:
				// 8:5
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(5, 8);
				alignedPortrait = false;
				break;
			case 13:
				// 16:9
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(9, 16);
				alignedPortrait = true;
				break;
			case 14:
				// 16:9
				cropWidth = imageWidth;
				cropHeight = imageHeight;
				aspectRatio = MathUtils.safeDivide(9, 16);
				alignedPortrait = false;
				break;
			default:
				// 範囲外の場合は切り抜き範囲を変更しない
				break adjust;
			}
			
			// Reset to 1:1 so that a square result, which matches neither comparison below, still
			// gives the overlay a ratio of 1.
			cropRatio.set(1.0f, 1.0f);
			switch (cropType)
			{
			case 0:
				// フル
				cropRatio.set(0, 0);
				break;

			case 1:
				// フル(ピッタリ)
				if (cropWidth > cropHeight) {
					cropRatio.set(1.0f, MathUtils.safeDivide(cropHeight, cropWidth));
				} else if (cropWidth < cropHeight) {
					cropRatio.set(MathUtils.safeDivide(cropWidth, cropHeight), 1.0f);
				}
				break;
				
			default:
				// 切り抜き範囲を調節
				if (alignedPortrait) {
					float aimedHeight = imageHeight;
					float aimedWidth = aimedHeight * aspectRatio;
					if (imageWidth < aimedWidth) {
						float scale = MathUtils.safeDivide(imageWidth, aimedWidth);
						aimedWidth *= scale;
						aimedHeight *= scale;
					}
					cropWidth = aimedWidth;
					cropHeight = aimedHeight;
				} else {
					// Landscape mirrors this from the full width; a 600 x 450 region with 9/16
					// gives 600 x 337.5, which fits without scaling.
					float aimedWidth = imageWidth;
					float aimedHeight = aimedWidth * aspectRatio;
					if (imageHeight < aimedHeight) {
						float scale = MathUtils.safeDivide(imageHeight, aimedHeight);
						aimedWidth *= scale;
						aimedHeight *= scale;
					}
					cropWidth = aimedWidth;
					cropHeight = aimedHeight;
				}
				
				// 固定比率
				if (cropWidth > cropHeight) {
					// Normalised so the longer side is 1; a 300 x 450 box gives (0.667, 1).
					cropRatio.set(1.0f, MathUtils.safeDivide(cropHeight, cropWidth));
				} else if (cropWidth < cropHeight) {
					cropRatio.set(MathUtils.safeDivide(cropWidth, cropHeight), 1.0f);
				}
				break;
			}
			
			// The box is centred in imageBounds, in this view's coordinates; setCropRect below
			// converts it to overlay coordinates.
			float centerX = imageBounds.centerX();
			float centerY = imageBounds.centerY();
			float cropX = centerX - cropWidth * 0.5f;
			float cropY = centerY - cropHeight * 0.5f;
			cropRect.left = cropX;
			cropRect.right = cropX + cropWidth;
			cropRect.top = cropY;
			cropRect.bottom = cropY + cropHeight;
		}
		
		// Runs even when the adjust block was left for an unknown index, resending the unchanged
		// box and ratios.
		cropOverlay.setCropRect(cropRect);
		// ratioX is width over height and ratioY is its inverse, as the overlay's fixed-aspect
		// drags expect. For example, (0.667, 1) gives ratioX 0.667 and ratioY 1.5.
		cropOverlay.ratioX = MathUtils.safeDivide(cropRatio.x, cropRatio.y);
		cropOverlay.ratioY = MathUtils.safeDivide(cropRatio.y, cropRatio.x);
		// In the overlay, fixedRatio only decides whether corner circles are drawn.
		cropOverlay.fixedRatio = true;
		cropOverlay.invalidate();
	}

	public final void applyTheme(ColorScheme theme)
	{
		// Stores the scheme for later onItemClick calls, and reapplies the accent to the selected
		// item after applyColors.
		this.theme = theme;
		setBackgroundColor(this.theme.background);
		pageStrip.applyColors(this.theme);
		pageStrip.setItemColor(selectedPage, this.theme.accent);
		final CropOverlay overlay = cropOverlay;
		// Primary becomes the idle line color and accent the color shown while dragging. The shade
		// is the background with its alpha scaled by 0.75.
		overlay.lightColor = theme.primary;
		overlay.darkColor = theme.accent;
		overlay.activeColor = overlay.lightColor;
		overlay.inactiveColor = overlay.darkColor;
		overlay.shadeColor = ColorUtils.multiplyAlpha(theme.background, 0.75f);
	}
	
	public final void setPageTexts(String[] texts)
	{
		// Stops at the shorter of the array and the fifteen items. Items whose tag lookup fails
		// are skipped, and each found item's content must be a ShapeView or the cast throws.
		for (int i=0; i<texts.length && i < 15; ++i) {
			final PieceListView strip = pageStrip;
			final String text = texts[i];
			final CaptionedLayout item = strip.findItemByTag(i);
			if (item != null) {
				final ShapeView shape = (ShapeView) item.content;
				item.label.setText(text);
				shape.invalidate();
				item.invalidate();
			}
		}
	}
	
	public final void setRightLabel(String text)
	{
		rightLabel.setText(text);
	}

	public final void setLeftLabel(String text)
	{
		leftLabel.setText(text);
	}
	
	@Override
	public final void onClick(View view)
	{
		// Forwards only when both this view and the tapped label are enabled. The tag must be an
		// Integer, as set on the two labels in the constructor.
		if (isEnabled() && view.isEnabled()) {
			if (listener != null) {
				listener.onPageClick(((Integer) view.getTag()).intValue());
			}
		}
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		// Consuming every event keeps touches on empty parts of this view from going on to views
		// behind it.
		return true;
	}

	/**
	 * Transparent layer that shades everything outside cropRect and draws its outline, a
	 * rule-of-thirds grid and, when fixedRatio is set, corner circles. It also lets the user drag
	 * a corner or the whole box within bounds. Both rectangles are in this view's own coordinates.
	 */
	public final class CropOverlay extends View
		implements View.OnTouchListener
	{
		private Paint paint = new Paint();
		private Path path = new Path();
		/**
		 * Set by applyTheme. updateColors swaps activeColor and inactiveColor between the light
		 * and dark colors while a touch is in progress, and onDraw uses activeColor for lines and
		 * circles.
		 */
		int lightColor = Color.WHITE;
		int darkColor = 0xFF007AFF;
		int activeColor = lightColor;
		int inactiveColor = darkColor;
		int shadeColor = Color.TRANSPARENT;
		private float handleRadius = 8.0f;
		private float strokeWidth = 4.0f;
		private RectF cropRect = new RectF();
		private RectF bounds = new RectF();
		/**
		 * Width over height and height over width of the box. When both are positive, corner drags
		 * keep the aspect; otherwise corners move freely.
		 */
		float ratioX = 0.0f;
		float ratioY = 0.0f;
		boolean fixedRatio = true;
		/**
		 * Last touch position, so each move applies only the change since the previous event.
		 */
		private float lastX = 0.0f;
		private float lastY = 0.0f;
		/**
		 * Scaled by density in the constructor. touchSlop sizes the hit zones around corners, and
		 * handleSize is the smallest side a corner drag leaves.
		 */
		private float touchSlop = 30.0f;
		private float handleSize = 30.0f;
		/**
		 * -1 moves the whole box, 0 to 3 are the top-left, top-right, bottom-left and bottom-right
		 * corners, and -2 means the touch started elsewhere, so moves are ignored.
		 */
		private int activeHandle = -1;
		public CropOverlay(Context context)
		{
			super(context);
			
			setOnTouchListener(this);
			handleRadius = 8.f*1.0f*Dimens.getDensity();
			touchSlop = 30.f*1.0f*Dimens.getDensity();
			handleSize = 30.f*1.0f*Dimens.getDensity();
			shadeColor = ColorUtils.multiplyAlpha(0xFF000000, 0.75f);
			// Puts the left edge far off to the left until setCropRect supplies a real box.
			cropRect.left = -99999.0f;
		}
		/**
		 * Passing true gives the dark color to the lines during a drag; passing false restores the
		 * light one.
		 */
		private void updateColors(boolean invert)
		{
			if (invert) {
				activeColor = darkColor;
				inactiveColor = lightColor;
			} else {
				activeColor = lightColor;
				inactiveColor = darkColor;
			}
		}
		private static boolean isPointInRect(float x, float y,
			final float left, final float top, final float right, final float bottom)
		{
			// The comparisons are strict, so a point exactly on an edge counts as outside.
			if (left < x && x < right
				&& top < y && y < bottom) {
				return true;
			} else {
				return false;
			}
		}
		/**
		 * ハンドルの移動量を移動可能範囲に収める. 制限した場合は true.
		 */
		private boolean constrainHandle(int handle, PointF delta)
		{
			// Picks the corner's current position and its allowed range. The outer limit is
			// bounds, and the inner limit keeps handleSize between the corner and the opposite
			// edges. Any other handle index pins both deltas to zero.
			float deltaX = delta.x;
			float deltaY = delta.y;
			final float bestHandleSize = handleSize;
			float handleX;
			float handleY;
			float minX;
			float maxX;
			float minY;
			float maxY;
			switch (handle)
			{
			case 0:
				handleX = cropRect.left;
				handleY = cropRect.top;
				minX = bounds.left;
				maxX = cropRect.right - bestHandleSize;
				minY = bounds.top;
				maxY = cropRect.bottom - bestHandleSize;
				break;
			case 1:
				handleX = cropRect.right;
				handleY = cropRect.top;
				minX = cropRect.left + bestHandleSize;
				maxX = bounds.right;
				minY = bounds.top;
				maxY = cropRect.bottom - bestHandleSize;
				break;
			case 2:
				handleX = cropRect.left;
				handleY = cropRect.bottom;
				minX = bounds.left;
				maxX = cropRect.right - bestHandleSize;
				minY = bestHandleSize + cropRect.top;
				maxY = bounds.bottom;
				break;
			case 3:
				handleX = cropRect.right;
				handleY = cropRect.bottom;
				minX = cropRect.left + bestHandleSize;
				maxX = bounds.right;
				minY = bestHandleSize + cropRect.top;
				maxY = bounds.bottom;
				break;
			default:
				handleX = 0.0f;
				handleY = 0.0f;
				minX = 0.0f;
				maxX = 0.0f;
				minY = 0.0f;
				maxY = 0.0f;
				break;
			}
			// Example: handle 3 with right at 500, bounds.right at 520 and delta.x of 40 would
			// land at 540, so delta.x becomes 20 and true is returned.
			boolean clamped = false;
			if (delta.x < 0.0f) {
				if (delta.x + handleX < minX) {
					deltaX = minX - handleX;
					clamped = true;
				}
			} else if (maxX < delta.x + handleX) {
				deltaX = maxX - handleX;
				clamped = true;
			}
			if (delta.y < 0.0f) {
				if (delta.y + handleY < minY) {
					deltaY = minY - handleY;
					clamped = true;
				}
			} else if (maxY < delta.y + handleY) {
				deltaY = maxY - handleY;
				clamped = true;
			}
			delta.x = deltaX;
			delta.y = deltaY;
			return clamped;
		}
		public final RectF getCropRect()
		{
			// Returns a copy in this view's coordinates, so editing it does not move the box.
			return new RectF(cropRect);
		}
		public final void setCropRect(RectF rect)
		{
			// Converts from the parent's coordinates by subtracting this view's margins. The
			// margins are read at the time of the call, so moving the overlay afterwards leaves
			// the box offset.
			final MarginLayoutParams margin = (MarginLayoutParams) getLayoutParams();
			cropRect.set(rect);
			cropRect.left -= margin.leftMargin;
			cropRect.top -= margin.topMargin;
			cropRect.right -= margin.leftMargin;
			cropRect.bottom -= margin.topMargin;
		}
		public final RectF getBounds()
		{
			return new RectF(bounds);
		}
		public final void setBounds(RectF rect)
		{
			// Uses the same conversion as setCropRect.
			final MarginLayoutParams margin = (MarginLayoutParams) getLayoutParams();
			bounds.set(rect);
			bounds.left -= margin.leftMargin;
			bounds.top -= margin.topMargin;
			bounds.right -= margin.leftMargin;
			bounds.bottom -= margin.topMargin;
		}
		/// View
		@Override
		public final void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.drawColor(Color.TRANSPARENT);
			Paint paint = this.paint;
			paint.setColor(activeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setAntiAlias(true);
			Path path = this.path;
			path.reset();
			// The four shade strips cover everything outside the box without overlapping. They are
			// a full-width band above the box, a band left of the box down to the bottom, a band
			// below the box from its left edge, and a band right of the box between its top and
			// bottom.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(shadeColor);
			path.moveTo(0.0f, 0.0f);
			path.lineTo(canvas.getWidth(), 0.0f);
			path.lineTo(canvas.getWidth(), cropRect.top);
			path.lineTo(0.0f, cropRect.top);
			path.close();
			path.moveTo(0.0f, cropRect.top);
			path.lineTo(cropRect.left, cropRect.top);
			path.lineTo(cropRect.left, canvas.getHeight());
			path.lineTo(0.0f, canvas.getHeight());
			path.close();
			path.moveTo(cropRect.left, cropRect.bottom);
			path.lineTo(canvas.getWidth(), cropRect.bottom);
			path.lineTo(canvas.getWidth(), canvas.getHeight());
			path.lineTo(cropRect.left, canvas.getHeight());
			path.close();
			path.moveTo(cropRect.right, cropRect.top);
			path.lineTo(canvas.getWidth(), cropRect.top);
			path.lineTo(canvas.getWidth(), cropRect.bottom);
			path.lineTo(cropRect.right, cropRect.bottom);
			path.close();
			canvas.drawPath(path, paint);
			path.reset();
			// Outline drawn at full stroke width in activeColor.
			path.addRect(cropRect, Path.Direction.CW);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(activeColor);
			canvas.drawPath(path, this.paint);
			path.reset();
			// Grid lines at one third and two thirds of the width and height, drawn at half the
			// stroke width.
			path.moveTo(cropRect.left, cropRect.top + cropRect.height() * 0.333f);
			path.lineTo(cropRect.right, cropRect.top + cropRect.height() * 0.333f);
			path.moveTo(cropRect.left, cropRect.top + cropRect.height() * 0.667f);
			path.lineTo(cropRect.right, cropRect.top + cropRect.height() * 0.667f);
			path.moveTo(cropRect.left + cropRect.width() * 0.333f, cropRect.top);
			path.lineTo(cropRect.left + cropRect.width() * 0.333f,
					cropRect.bottom);
			path.moveTo(cropRect.left + cropRect.width() * 0.667f, cropRect.top);
			path.lineTo(cropRect.left + cropRect.width() * 0.667f,
					cropRect.bottom);
			paint.setStrokeWidth(strokeWidth * 0.5f);
			canvas.drawPath(path, this.paint);
			path.reset();
			// Filled circles of handleRadius on the four corners, drawn only when fixedRatio is
			// set.
			if (fixedRatio) {
				final float radius = handleRadius;
				// 外円
				path.addCircle(cropRect.left,  cropRect.top,    radius, Path.Direction.CCW);
				path.addCircle(cropRect.right, cropRect.top,    radius, Path.Direction.CCW);
				path.addCircle(cropRect.right, cropRect.bottom, radius, Path.Direction.CCW);
				path.addCircle(cropRect.left,  cropRect.bottom, radius, Path.Direction.CCW);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, this.paint);
				path.reset();
			}
			path.reset();
		}
		/// View.OnTouchListener
		@Override
		public final boolean onTouch(View view, MotionEvent event)
		{
			// Passes the event to the view's own onTouchEvent before handling it here.
			view.onTouchEvent(event);
			float x, y;
			// A disabled overlay restores its idle colors and returns false, leaving the event
			// unconsumed.
			if (!isEnabled()) {
				// 無効
				{
					updateColors(false);
					invalidate();
				}
				return false;
			} else {
				// 有効
				int action = event.getAction();
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:
					{
						lastX = event.getX();
						lastY = event.getY();
						int handle = -2;
						// 矩形内部
						if (isPointInRect(lastX, lastY,
								cropRect.left + touchSlop * 0.25f, cropRect.top + touchSlop * 0.25f,
								cropRect.right - touchSlop * 0.25f, cropRect.bottom - touchSlop * 0.25f)) {
							handle = -1;
						} else if (isPointInRect(lastX, lastY,
								cropRect.left - touchSlop, cropRect.top - touchSlop,
								cropRect.left + touchSlop, cropRect.top + touchSlop)) {
							// 左上
							handle = 0;
						} else if (isPointInRect(lastX, lastY,
								cropRect.right - touchSlop, cropRect.top - touchSlop,
								cropRect.right + touchSlop, cropRect.top + touchSlop)) {
							// 右上
							handle = 1;
						} else if (isPointInRect(lastX, lastY,
								cropRect.left - touchSlop, cropRect.bottom - touchSlop,
								cropRect.left + touchSlop, cropRect.bottom + touchSlop)) {
							// 左下
							handle = 2;
						} else if (isPointInRect(lastX, lastY,
								cropRect.right - touchSlop, cropRect.bottom - touchSlop,
								cropRect.right + touchSlop, cropRect.bottom + touchSlop)) {
							// 右下
							handle = 3;
						}
						activeHandle = handle;
						// Colors switch only when something was grabbed.
						if (activeHandle >= -1) {
							updateColors(true);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					x = event.getX();
					y = event.getY();
					// Change since the previous move event.
					float deltaX = x - lastX;
					float deltaY = y - lastY;
					PointF delta = new PointF(deltaX, deltaY);
					switch (activeHandle)
					{
					case 0: {
						// With a fixed aspect, the drag's length, signed by its dominant axis,
						// moves the top edge, and the left edge then follows from height * ratioX.
						// Example: ratioX 1.5 and a drag of (-6, -8) give length 10, signed by y
						// to -10, so the box grows 10 taller and 15 wider.
						if (ratioX > 0.0f && ratioY > 0.0f) {
							/// 固定アスペクト
							float deltaLength = (float) MathUtils.distance(
                                0,
                                0,
                                delta.x,
                                delta.y
                            );
							if (Math.abs(delta.x) > Math.abs(delta.y)) {
								deltaLength *= (delta.x < 0.0f) ? -1.0f : 1.0f;
							} else
							{
								deltaLength *= (delta.y < 0.0f) ? -1.0f : 1.0f;
							}
							cropRect.top += deltaLength;
							if (cropRect.top < bounds.top) {
								cropRect.top = bounds.top;
							} else if (cropRect.bottom - handleSize < cropRect.top) {
								cropRect.top = cropRect.bottom
										- handleSize;
							}
							/// 高さに合わせて幅を調節
							cropRect.left = cropRect.right - cropRect.height() * ratioX;
							// If the width would cross bounds.left, the left edge is pinned and
							// the top is recomputed from the width so the aspect holds.
							if (cropRect.left < bounds.left) {
								cropRect.left = bounds.left;
								cropRect.top = cropRect.bottom - cropRect.width() * ratioY;
							}
						} else {
							/// 自由アスペクト
							constrainHandle(0, delta);
							float left = cropRect.left + delta.x;
							float top = cropRect.top + delta.y;
							cropRect.left = left;
							cropRect.top = top;
						}
					}

					break;
					case 1: {
						if (ratioX > 0.0f && ratioY > 0.0f) {
							/// 固定アスペクト
							float deltaLength = (float) MathUtils.distance(
                                0,
                                0,
                                delta.x,
                                delta.y
                            );
							if (Math.abs(delta.x) > Math.abs(delta.y)) {
								// The x sign is flipped here, so dragging right, away from the
								// box, raises the top and enlarges the box.
								deltaLength *= (delta.x > 0.0f) ? -1.0f : 1.0f;
							} else
							{
								deltaLength *= (delta.y < 0.0f) ? -1.0f : 1.0f;
							}
							cropRect.top += deltaLength;
							if (cropRect.top < bounds.top) {
								cropRect.top = bounds.top;
							} else if (cropRect.bottom - handleSize < cropRect.top) {
								cropRect.top = cropRect.bottom
										- handleSize;
							}
							/// 高さに合わせて幅を調節
							cropRect.right = cropRect.left + cropRect.height() * ratioX;
							if (cropRect.right > bounds.right) {
								cropRect.right = bounds.right;
								cropRect.top = cropRect.bottom - cropRect.width() * ratioY;
							}
						} else {
							/// 自由アスペクト
							constrainHandle(1, delta);
							float right = cropRect.right + delta.x;
							float top = cropRect.top + delta.y;
							cropRect.right = right;
							cropRect.top = top;
						}
					}

					break;
					case 2: {
						if (ratioX > 0.0f && ratioY > 0.0f) {
							/// 固定アスペクト
							float deltaLength = (float) MathUtils.distance(
                                0,
                                0,
                                delta.x,
                                delta.y
                            );
							if (Math.abs(delta.x) > Math.abs(delta.y)) {
								// Here dragging left gives a positive length, which lowers the
								// bottom and enlarges the box; dragging down does the same through
								// the y branch.
								deltaLength *= (delta.x > 0.0f) ? -1.0f : 1.0f;
							} else
							{
								deltaLength *= (delta.y < 0.0f) ? -1.0f : 1.0f;
							}
							cropRect.bottom += deltaLength;
							if (cropRect.bottom > bounds.bottom) {
								cropRect.bottom = bounds.bottom;
							} else if (cropRect.top + handleSize > cropRect.bottom) {
								cropRect.bottom = cropRect.top
										+ handleSize;
							}
							/// 高さに合わせて幅を調節
							cropRect.left = cropRect.right - cropRect.height() * ratioX;
							if (cropRect.left < bounds.left) {
								cropRect.left = bounds.left;
								cropRect.bottom = cropRect.top + cropRect.width() * ratioY;
							}
						} else {
							/// 自由アスペクト
							constrainHandle(2, delta);
							float left = cropRect.left + delta.x;
							float bottom = cropRect.bottom + delta.y;
							cropRect.left = left;
							cropRect.bottom = bottom;
						}
					}

					break;
					case 3: {
						if (ratioX > 0.0f && ratioY > 0.0f) {
							/// 固定アスペクト
							float deltaLength = (float) MathUtils.distance(
                                0,
                                0,
                                delta.x,
                                delta.y
                            );
							if (Math.abs(delta.x) > Math.abs(delta.y)) {
								// Dragging right or down lengthens the box, and the width follows
								// from the new height at the right edge.
								deltaLength *= (delta.x < 0.0f) ? -1.0f : 1.0f;
							} else
							{
								deltaLength *= (delta.y < 0.0f) ? -1.0f : 1.0f;
							}
							cropRect.bottom += deltaLength;
							if (cropRect.bottom > bounds.bottom) {
								cropRect.bottom = bounds.bottom;
							} else if (cropRect.top + handleSize > cropRect.bottom) {
								cropRect.bottom = cropRect.top
										+ handleSize;
							}
							/// 高さに合わせて幅を調節
							cropRect.right = cropRect.left + cropRect.height() * ratioX;
							if (cropRect.right > bounds.right) {
								cropRect.right = bounds.right;
								cropRect.bottom = cropRect.top + cropRect.width() * ratioY;
							}
						} else {
							/// 自由アスペクト
							constrainHandle(3, delta);
							float right = cropRect.right + delta.x;
							float bottom = cropRect.bottom + delta.y;
							cropRect.right = right;
							cropRect.bottom = bottom;
						}

					}

					break;
					default:
					{
						// Only -1 moves the whole box; -2 leaves it alone. Overshoot is pushed
						// back while keeping the size: with bounds.left 0, left 5, right 205 and
						// deltaX -10, left becomes 0 and right 200.
						if (activeHandle == -1) {
							float left = cropRect.left + deltaX;
							float right = cropRect.right + deltaX;
							float top = cropRect.top + deltaY;
							float bottom = cropRect.bottom + deltaY;
							if (left < bounds.left) {
								float scale = (bounds.left - cropRect.left);
								left = bounds.left;
								right = scale + cropRect.right;
							}
							if (right > bounds.right) {
								float scale = bounds.right - cropRect.right;
								left = scale + cropRect.left;
								right = bounds.right;
							}
							if (top < bounds.top) {
								float scale = (bounds.top - cropRect.top);
								top = bounds.top;
								{
									bottom = scale + cropRect.bottom;
								}
							}
							if (bottom > bounds.bottom) {
								float scale = bounds.bottom - cropRect.bottom;
								{
									top = scale + cropRect.top;
									bottom = bounds.bottom;
								}
							}
							cropRect.left = left;
							cropRect.right = right;
							cropRect.top = top;
							cropRect.bottom = bottom;
						}
						break;
					}
					}
					// lastX and lastY advance after every move, so the next delta is incremental
					// even when a clamp absorbed part of this one.
					invalidate();
					lastX = x;
					lastY = y;
					break;
				// Up and any other action value, such as cancel, restore the idle colors; the box
				// stays where the last move left it.
				case MotionEvent.ACTION_UP:
				default:
					updateColors(false);
					invalidate();
					break;
				}
			}
			// An enabled overlay consumes every event, so the event goes no further.
			return true;
		}
	}

}
