/*
 * Builds a full-size white panel and slides it up into view or down out of view. A vertical column
 * holds a header bar, a one-unit divider and a scroll view wrapping a message label. The header is
 * a FrameLayout in which a tagged, clickable label sits on top of a full-width title label. Clicks
 * on that label report its integer tag to the listener. The column consumes touches, so they do
 * not reach views beneath the panel. Call setPosition to size the panel and right-align the button
 * before sliding, because animateSlide uses the view's current height.
 */
package jp.eltabex.android.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.layout.LayoutHelper;

public final class OverlayView extends FrameLayout implements View.OnTouchListener,
        View.OnClickListener {
    /**
     * Receives the tag of the clicked header label; it may stay null, in which case clicks are
     * ignored.
     */
    public SelectionListener listener = null;
    private LinearLayout contentRoot = null;
    private FrameLayout headerFrame = null;
    /**
     * Spans the whole header width. The button label is added to the same FrameLayout after it, so
     * the button draws on top of this title.
     */
    public TextView leftLabel = null;
    public TextView rightLabel = null;
    private ScrollView scrollView = null;
    private LinearLayout scrollContent = null;
    /**
     * Fills the scroll content with start-bottom gravity, so short text sits at the lower left of
     * the panel.
     */
    public TextView messageView = null;

    public interface SelectionListener {
        void onTagSelected(int tag);
    }

    public OverlayView(Context context) {
        super(context);
        int baseWidth = Dimens.getCellWidth();
        int barHeight = Dimens.getHeaderHeight();
        int dividerHeight = Dimens.scale(1.0f);
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
        view.setBackgroundColor(-15000805);
        this.contentRoot = new LinearLayout(context);
        this.contentRoot.setBackgroundColor(-1);
        this.contentRoot.setOrientation(LinearLayout.VERTICAL);
        // Because onTouch always returns true, every touch landing on the column is consumed here.
        this.contentRoot.setOnTouchListener(this);
        this.headerFrame = new FrameLayout(context);
        this.headerFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        TextView titleView = new TextView(context);
        titleView.setTextColor(-15000805);
        titleView.setBackgroundColor(0);
        Dimens.getTitleTextSize();
        titleView.setTextSize(18.0f);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText("");
        titleView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        this.leftLabel = titleView;
        LayoutHelper.addViewSafely(this.headerFrame, this.leftLabel);
        TextView buttonView = new TextView(context);
        // onClick casts the tag to Integer, so any tag set on this view must be an Integer. The
        // value 1 is what the listener receives.
        buttonView.setTag(1);
        buttonView.setTextColor(-16745729);
        buttonView.setBackgroundColor(0);
        Dimens.getTitleTextSize();
        buttonView.setTextSize(18.0f);
        buttonView.setGravity(Gravity.CENTER);
        LayoutHelper.setClickListenerSilent(buttonView, this);
        // Two cells wide with a left margin of 0 until setPosition moves it to the right edge.
        buttonView.setLayoutParams(new FrameLayout.LayoutParams(baseWidth * 2, barHeight));
        LayoutHelper.addViewSafely(this.headerFrame, buttonView);
        this.rightLabel = buttonView;
        this.headerFrame.setBackgroundColor(-1118482);
        this.scrollView = new ScrollView(context);
        this.scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.scrollContent = new LinearLayout(context);
        this.scrollContent.setOrientation(LinearLayout.VERTICAL);
        this.scrollContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView messageText = new TextView(context);
        messageText.setTextColor(-11184811);
        messageText.setBackgroundColor(0);
        Dimens.getLabelTextSize();
        messageText.setTextSize(14.0f);
        messageText.setGravity(Gravity.START | Gravity.BOTTOM);
        messageText.setText("");
        messageText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.messageView = messageText;
        LayoutHelper.addViewSafely(this.scrollContent, this.messageView);
        this.scrollContent.setBackgroundColor(-526345);
        this.scrollView.setBackgroundColor(-526345);
        LayoutHelper.addViewSafely(this.scrollView, this.scrollContent);
        // Children are added to the vertical column in this order, which gives the stacking from
        // top to bottom: header, divider, then scroll area.
        LayoutHelper.addViewSafely(this, this.contentRoot);
        LayoutHelper.addViewSafely(this.contentRoot, this.headerFrame);
        LayoutHelper.addViewSafely(this.contentRoot, view);
        LayoutHelper.addViewSafely(this.contentRoot, this.scrollView);
        setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the panel to n by n2. It places the button so its right edge meets the panel's right
     * edge. For example, n = 720 with a 120-wide button gives a left margin of 600. The cast works
     * because FrameLayout.LayoutParams extends MarginLayoutParams.
     */
    public final void setPosition(int n, int n2) {
        LayoutHelper.setLeftMargin(this.rightLabel, n - ((ViewGroup.MarginLayoutParams) this.rightLabel.getLayoutParams()).width);
        LayoutHelper.setSize(this, n, n2);
    }

    /**
     * true slides the panel down by its own height over 200 ms and then removes it from its
     * parent. The removal also runs on cancel, so the panel is detached even if the slide is
     * interrupted. false slides it up from one height below to rest, with no end action. The
     * height is read when the call starts, so a panel not yet laid out with height 0 does not
     * move.
     */
    public final void animateSlide(boolean state) {
        AnimatorSet animatorSet;
        List<Animator> animatorList;
        AnimatorListenerAdapter listener;
        if (state) {
            ObjectAnimator animator = ObjectAnimator.ofFloat((Object) this, "translationY", new float[]{0.0f, LayoutHelper.getViewHeight(this)});
            animator.setDuration(200);
            animatorList = new ArrayList<>();
            animatorList.add(animator);
            animatorSet = new AnimatorSet();
            animatorSet.addListener(listener = new AnimatorListenerAdapter() {
                public final void onAnimationEnd(Animator animator) {
                    LayoutHelper.detachFromParent(OverlayView.this);
                }

                public final void onAnimationCancel(Animator animator) {
                    LayoutHelper.detachFromParent(OverlayView.this);
                }
            });
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat((Object) this, "translationY", new float[]{LayoutHelper.getViewHeight(this), 0.0f});
            animator.setDuration(200);
            animatorList = new ArrayList<>();
            animatorList.add(animator);
            animatorSet = new AnimatorSet();
            animatorSet.addListener(listener = new AnimatorListenerAdapter() {
                public final void onAnimationEnd(Animator animator) {
                }

                public final void onAnimationCancel(Animator animator) {
                }
            });
        }
        animatorSet.playTogether(animatorList);
        animatorSet.start();
    }

    /**
     * Returns true for any view this is attached to, marking the touch as handled.
     */
    public final boolean onTouch(View v, MotionEvent evt) {
        if (v == this.contentRoot) {}
        return true;
    }

    /**
     * Forwards the clicked view's Integer tag to the listener, if one is set.
     */
    public final void onClick(View v) {
        if (this.listener != null) {
            this.listener.onTagSelected(((Integer) v.getTag()).intValue());
        }
    }
}
