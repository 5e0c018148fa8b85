/*
 * Runs a batch of views into and out of a ViewGroup as one transition. Incoming views are added to
 * the group, after anchorView when one is given, then animated from an offset back to rest.
 * Outgoing views are animated from rest to an offset and are not detached here. A per-view type
 * code picks the property and distance, and all animators share one duration. When the set ends or
 * is cancelled, onFinished and then clearViews run exactly once. With animate false the final
 * state is applied immediately and the same two hooks run before the method returns.
 */
package jp.eltabex.android.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.layout.LayoutHelper;

public class ViewAnimator {
    /**
     * Hold the arrays of the batch in progress, so onFinished can still reach them. clearViews
     * resets both to null afterwards.
     */
    protected View[] views = null;
    protected View[] otherViews = null;
    private View anchor = null;
    private int slideDistance = 100;
    private int margin = 20;

    /**
     * viewAnimator is dereferenced immediately, so it must not be null. inTypes must be at least
     * as long as inViews, and outTypes at least as long as outViews, since they are indexed
     * together. point gives the travel distance for types 3 and 4 and the target y for the default
     * type.
     */
    public static void animateViews(final ViewGroup viewGroup, final View anchorView, Point point, boolean animate, final long duration,
                                    final View[] inViews, final int[] inTypes, final View[] outViews, final int[] outTypes,
                                    final ViewAnimator viewAnimator) {
        final List<Animator> list = new ArrayList<Animator>();
        viewAnimator.views = inViews;
        viewAnimator.otherViews = outViews;
        int i = 0;
        if (animate) {
            if (inViews != null) {
                for (int j = 0; j < inViews.length; j++) {
                    final View view = inViews[j];
                    if (anchorView == null) {
                        LayoutHelper.addViewSafely(viewGroup, view);
                    } else {
                        LayoutHelper.addViewAfter(viewGroup, view, anchorView);
                    }
                    ObjectAnimator objectAnimator;
                    // Type 1 drops in from one own height above. Type 2 fades to full alpha. Types
                    // 3 and 4 slide in from point.x to the left or right. Types 5 and 6 slide in
                    // from one own width to the left or right. Any other code moves the view's top
                    // up from point.y. For example, with top 200 and point.y 800 the view starts
                    // 600 below its place.
                    switch (inTypes[j]) {
                        case 1: {
                            view.getTop();
                            LayoutHelper.getViewHeight(view);
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{-LayoutHelper.getViewHeight(view), 0.0f});
                            break;
                        }
                        case 2: {
                            // A single target value starts from the current alpha, so the view
                            // must already be below 1 for a visible fade.
                            objectAnimator = ObjectAnimator.ofFloat(view, "alpha", new float[]{1.0f});
                            break;
                        }
                        case 3: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{-point.x, 0.0f});
                            break;
                        }
                        case 4: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{point.x, 0.0f});
                            break;
                        }
                        case 5: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{-LayoutHelper.getViewWidth(view), 0.0f});
                            break;
                        }
                        case 6: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{LayoutHelper.getViewWidth(view), 0.0f});
                            break;
                        }
                        default: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{point.y - view.getTop(), 0.0f});
                            break;
                        }
                    }
                    list.add(objectAnimator);
                }
            }
            if (outViews != null) {
                for (int j = 0; j < outViews.length; j++) {
                    final View view = outViews[j];
                    ObjectAnimator objectAnimator;
                    // Same codes as above but reversed, ending offset. Type 1 moves the view up by
                    // top plus height so its bottom edge reaches the parent's top; with top 50 and
                    // height 100 it travels -150. The default type moves the view's top to
                    // point.y.
                    switch (outTypes[j]) {
                        case 1: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{0.0f, -(view.getTop() + LayoutHelper.getViewHeight(view))});
                            break;
                        }
                        case 2: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f});
                            break;
                        }
                        case 3: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{0.0f, -point.x});
                            break;
                        }
                        case 4: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{0.0f, point.x});
                            break;
                        }
                        case 5: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{0.0f, -LayoutHelper.getViewWidth(view)});
                            break;
                        }
                        case 6: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{0.0f, LayoutHelper.getViewWidth(view)});
                            break;
                        }
                        default: {
                            objectAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{0.0f, point.y - view.getTop()});
                            break;
                        }
                    }
                    list.add(objectAnimator);
                }
            }
            final AnimatorSet set = new AnimatorSet();
            // Overrides each child animator's own 200-style duration, so every view moves for the
            // same time.
            set.setDuration(duration);
            set.addListener(new AnimatorListenerAdapter() {
                // Cancelling an AnimatorSet also fires onAnimationEnd. This flag keeps onFinished
                // and clearViews from running twice.
                private boolean done = false;

                public void onAnimationEnd(final Animator animator) {
                    if (viewAnimator != null && !done) {
                        done = true;
                        viewAnimator.onFinished();
                        viewAnimator.clearViews();
                    }
                }

                public void onAnimationCancel(final Animator animator) {
                    if (viewAnimator != null && !done) {
                        done = true;
                        viewAnimator.onFinished();
                        viewAnimator.clearViews();
                    }
                }
            });
            set.playTogether(list);
            set.start();
            return;
        }
        // Without animation the views are placed directly in their final state.
        if (inViews != null) {
            for (int j = 0; j < inViews.length; j++) {
                View view = inViews[j];
                // Incoming views keep type 2's alpha at 1 and have both translations reset to 0.
                LayoutHelper.addViewAfter(viewGroup, view, anchorView);
                switch (inTypes[j]) {
                    case 2:
                        view.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                view.setTranslationX(0.0f);
                view.setTranslationY(0.0f);
            }
        }
        if (outViews != null) {
            for (; i < outViews.length; i++) {
                View view = outViews[i];
                LayoutHelper.addViewAfter(viewGroup, view, anchorView);
                // Only type 2 gets a final state here, alpha 0. Other outgoing types keep their
                // current translation.
                switch (outTypes[i]) {
                    case 2:
                        view.setAlpha(0.0f);
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs before the method returns, so callers see the batch finished synchronously.
        viewAnimator.onFinished();
        viewAnimator.clearViews();
    }

    /**
     * No-op hook for subclasses, called once per animateViews call and before clearViews, so views
     * and otherViews are still set.
     */
    public void onFinished() {
    }

    protected final void clearViews() {
        this.views = null;
        this.otherViews = null;
    }
}
