/*
 * Forwards an animation's end or cancel to MainActivity.resetAfterAnimation for the activity given
 * at construction; the adapter's other callbacks stay empty.
 */
package jp.eltabex.android.wataamecamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class MainActivityAnimatorListener extends AnimatorListenerAdapter {
    final MainActivity activity;

    MainActivityAnimatorListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Cancel and end run the same reset, so the activity is restored however the animation stops.
     */
    @Override
    final public void onAnimationCancel(Animator animator) {
        MainActivity.resetAfterAnimation(this.activity);
    }

    @Override
    final public void onAnimationEnd(Animator animator) {
        MainActivity.resetAfterAnimation(this.activity);
    }
}
