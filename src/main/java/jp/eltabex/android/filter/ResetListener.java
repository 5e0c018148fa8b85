/*
 * Animator listener that dismisses a MenuSlider when its animation ends or is cancelled. Both
 * callbacks detach the menu, overlay and shadow, recycle the menu's icon bitmaps, null the
 * references, re-enable touch, put the content layer back at translation 0 and send state 6. This
 * is the same work as clearViews, except that it also resets the translation and reports state 6
 * instead of 0. It reads the package-private touchOverlay directly, so it must stay in
 * MenuSlider's package.
 */
package jp.eltabex.android.filter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import jp.eltabex.android.layout.LayoutHelper;

public final class ResetListener extends AnimatorListenerAdapter {

    final MenuSlider panel;

    public ResetListener(MenuSlider panel) {
        this.panel = panel;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        LayoutHelper.detachFromParent(this.panel.menuView);
        LayoutHelper.detachFromParent(this.panel.touchOverlay);
        LayoutHelper.detachFromParent(this.panel.shadowView);
        if (this.panel.menuView != null) {
            this.panel.menuView.recycleIcons();
        }
        this.panel.menuView = null;
        this.panel.touchOverlay = null;
        this.panel.shadowView = null;
        this.panel.touchEnabled = true;
        this.panel.contentLayout.setTranslationX(0.0f);
        this.panel.dispatchState(6);
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        LayoutHelper.detachFromParent(this.panel.menuView);
        LayoutHelper.detachFromParent(this.panel.touchOverlay);
        LayoutHelper.detachFromParent(this.panel.shadowView);
        if (this.panel.menuView != null) {
            this.panel.menuView.recycleIcons();
        }
        this.panel.menuView = null;
        this.panel.touchOverlay = null;
        this.panel.shadowView = null;
        this.panel.touchEnabled = true;
        this.panel.contentLayout.setTranslationX(0.0f);
        this.panel.dispatchState(6);
    }
}
