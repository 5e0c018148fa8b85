/*
 * Builds a cell from a full-area icon, a top band, and a bottom row. The top band holds a title, a
 * subtitle and a tappable circle shape, and the bottom row holds one button. Taps on the circle or
 * the button reach an ActionCellListener as an integer code. The constructor creates every child
 * with zero or placeholder sizes, so layoutContent must run with the cell's final width and height
 * before the cell shows correctly. onTouch recolors the button from colorScheme while it is
 * pressed. animateVisibility hands the bottom row and the top band to ViewAnimator together.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.settings.ViewAnimator;

public final class ActionCellView extends FrameLayout
        implements View.OnClickListener, View.OnTouchListener
{

    /**
     * Receives 0 when the circle shape is tapped and 1 when the button is tapped; both codes come
     * from the views' tags.
     */
    public interface ActionCellListener{
        void onActionClick(int actionCode);
    }


    /**
     * When this is left null, taps are dropped in onClick.
     */
    public ActionCellListener listener = null;
    private DrawGuardView iconView = null;
    private LinearLayout bottomRow = null;
    public FrameLayout container = null;
    private ShapeView circleView = null;
    public TextView titleView = null;
    public TextView subtitleView = null;
    public Button actionButton = null;
    /**
     * Read on every touch of the button, so changing its fields changes the pressed and released
     * colors from the next touch on. The text color and background set in the constructor stay
     * until the first release.
     */
    public ColorScheme colorScheme = new ColorScheme();


    public ActionCellView(Context context)
    {
        super(context);

        int	itemHeight, iconSize, bottomHeight;

        // 各要素
        iconSize = Dimens.getIconHeight();
        bottomHeight = Dimens.getHeaderHeight();
        // itemHeight holds the small margin and is used only as the circle's left offset.
        itemHeight = Dimens.getMarginSmall();

        // ActionCellView
        this.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // iconView
        this.iconView = new DrawGuardView(context);
        this.iconView.setBackgroundColor(0);
        this.iconView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // container
        this.container = new FrameLayout(context);
        this.container.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        // The container is opaque black and is drawn over the icon's top edge.
        this.container.setBackgroundColor(0xff000000);

        // bottomRow
        this.bottomRow = new LinearLayout(context);
        this.bottomRow.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        this.bottomRow.setBackgroundColor(0);

        // actionButton
        this.actionButton = new Button(context);
        // Tag 1 becomes the code passed to onActionClick when the button is tapped.
        this.actionButton.setTag(1);
        this.actionButton.setTextColor(0xff1b1b1b);
        this.actionButton.setBackgroundColor(0);
        // The results of Dimens.getTitleTextSize() and getLabelTextSize() are ignored; the sizes are
        // fixed at 18 and 14 sp.
        Dimens.getTitleTextSize();
        this.actionButton.setTextSize(18.0f);
        this.actionButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        LayoutHelper.setClickListenerSilent(this.actionButton, this);
        // The touch listener drives the pressed colors; onTouch forwards each event back to the
        // button so its click still fires.
        this.actionButton.setOnTouchListener(this);

        // The button starts as an iconSize square; layoutContent widens it to the full cell width
        // and header height.
        this.actionButton.setLayoutParams(
                new LinearLayout.LayoutParams(iconSize, iconSize));

        // circleView
        ShapeView circleView = new ShapeView(context);
        // Tag 0 becomes the code passed to onActionClick when the circle is tapped.
        circleView.setTag(0);

        LayoutHelper.setClickListenerSilent(circleView, this);

        StrokeSettings strokeSettings = new StrokeSettings(1, 16,
                0.7f, 0xffff7f7f, 0xffff7f7f, Dimens.getStrokeSmall(), 0, 0.5f, 0, 2);
        // Places the circle at the small margin from the left and centers it vertically in a band
        // one header tall. For example, a header of 56 and an icon of 24 give a top offset of (56
        // - 24) * 0.5 = 16.
        circleView.setLayoutParams(LayoutHelper.frameParams(
                itemHeight, (int) ((bottomHeight - iconSize) * 0.5f),
                iconSize, iconSize));
        circleView.setState(strokeSettings);
        this.circleView = circleView;
        this.circleView.invalidate();

        // titleView
        this.titleView = new TextView(context);
        this.titleView.setTextColor(Dimens.getPrimaryTextColor());
        this.titleView.setBackgroundColor(0);
        Dimens.getTitleTextSize();
        this.titleView.setTextSize(18.0f);
        this.titleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        this.titleView.setLayoutParams(
                new FrameLayout.LayoutParams(iconSize, iconSize));

        // subtitleView
        this.subtitleView = new TextView(context);
        this.subtitleView.setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize));
        this.subtitleView.setTextColor(Dimens.getPrimaryTextColor());
        this.subtitleView.setBackgroundColor(0);
        Dimens.getLabelTextSize();
        this.subtitleView.setTextSize(14.0f);
        this.subtitleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);


        // Hierachy
        LayoutHelper.addViewSafely(this.bottomRow, this.actionButton);
        LayoutHelper.addViewSafely(this.container, this.titleView);
        LayoutHelper.addViewSafely(this.container, this.subtitleView);
        LayoutHelper.addViewSafely(this.container, this.circleView);

        LayoutHelper.addViewSafely(this, this.iconView);
        LayoutHelper.addViewSafely(this, this.bottomRow);
        LayoutHelper.addViewSafely(this, this.container);

        return;
    }

    // MARK: Accessors


    public final void setIcon(Bitmap icon)
    {
        this.iconView.setImageBitmap(icon);

        return;
    }

    public final void setIconVisibility(int visibility)
    {
        this.iconView.setVisibility(visibility);

        return;
    }

    /**
     * Splits the cell vertically into a top band, the icon area and a bottom row, each band one
     * Dimens.getHeaderHeight() tall. With height 400 and a header of 50, the top band spans 0 to
     * 50, the icon 50 to 350 and the bottom row 350 to 400. Inside the top band the title takes
     * the upper 30 and the subtitle the lower 20, since titleHeight is 40 percent of the header.
     */
    public final void layoutContent(int width, int height)
    {
        int					bottomHeight;
        int					titleHeight;

        ViewGroup.MarginLayoutParams	dp;

        bottomHeight = Dimens.getHeaderHeight();
        titleHeight = (int) ((float) bottomHeight * 0.4f);


        // Layout
        LayoutHelper.setSize(this, width, height);


        // icon
        dp = (ViewGroup.MarginLayoutParams) this.iconView.getLayoutParams();

        LayoutHelper.setBounds(this.iconView,
                dp.leftMargin, bottomHeight,
                width, height - 2 * bottomHeight);


        LayoutHelper.setSize(this.container, width, bottomHeight);
        LayoutHelper.setSize(this.titleView, width, bottomHeight - titleHeight);

        dp = (ViewGroup.MarginLayoutParams) this.subtitleView.getLayoutParams();
        LayoutHelper.setBounds(this.subtitleView,
                dp.leftMargin, bottomHeight - titleHeight, width, titleHeight);

        dp = (ViewGroup.MarginLayoutParams) this.bottomRow.getLayoutParams();
        LayoutHelper.setBounds(this.bottomRow,
                dp.leftMargin, height - bottomHeight, width, bottomHeight);

        // The button fills the whole bottom row, so the entire row is its touch area.
        LayoutHelper.setSize(this.actionButton, width, bottomHeight);


        return;
    }


    // MARK: Transition


    /**
     * visibility アニメーション
     */
    public final void animateVisibility(boolean visible)
    {
        // Captures the cell's current size as the animation bounds and runs the bottom row and top
        // band with effect codes 0 and 1 for 200 ms. When visible is false they go in the first
        // view/effect argument pair, and when it is true in the second; the other pair is null.
        // Both completion handlers do nothing.
        ViewAnimator	completionHandler;
        Point			supersize;

        supersize = new Point();
        supersize.x = LayoutHelper.getViewWidth(this);
        supersize.y = LayoutHelper.getViewHeight(this);

        if (!visible)
        {
            View[] viewsToFadein = {
                    this.bottomRow, this.container
            };
            int[] effectFadein = {
                    0, 1
            };

            // 完了動作の設定
            completionHandler = new ViewAnimator() {
                @Override
                public void onFinished() {

                }
            };

            ViewAnimator.animateViews(this, null, supersize, true, 200,
                    viewsToFadein, effectFadein, null, null, completionHandler);
        }
        else
        {
            View[] viewsToFadeout = {
                    this.bottomRow, this.container
            };
            int[] effectFadeout = {
                    0, 1
            };

            // 完了動作の設定
            completionHandler = new ViewAnimator() {
                @Override
                public void onFinished() {

                }
            };
            ViewAnimator.animateViews(this, null, supersize, true, 200,
                    null, null, viewsToFadeout, effectFadeout, completionHandler);
        }

        return;
    }


    // MARK: Callbacks


    @Override
    public final void onClick(View view)
    {
        // Only the circle and the button register this listener, so the tag is always the 0 or 1
        // set in the constructor.
        if (this.listener != null)
            this.listener.onActionClick((Integer) view.getTag());

        return;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        // Returning true consumes the event, so forwarding it first is what lets the button still
        // run its own press and click handling.
        view.onTouchEvent(event);

        // ACTION_DOWN shows the pressed colors, ACTION_MOVE leaves them, and UP, CANCEL or any
        // other action restores the released colors.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                this.actionButton.setTextColor(this.colorScheme.highlight);
                this.actionButton.setBackgroundColor(this.colorScheme.accent);
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            default:
                this.actionButton.setTextColor(this.colorScheme.secondary);
                this.actionButton.setBackgroundColor(this.colorScheme.primary);
                break;
        }

        return true;
    }

}
