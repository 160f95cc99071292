/*
 * Base animation listener whose start and repeat callbacks are empty and final, so subclasses only
 * implement onAnimationEnd.
 */
package app.web;

import android.view.animation.Animation;

public abstract class SimpleAnimationListener implements Animation.AnimationListener {
    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
