/*
 * When a fade-out animation ends, hides the page view's content and clears the overlay's animating
 * flag.
 */
package app.web;

import android.view.animation.Animation;

public final class FadeOutListener extends SimpleAnimationListener {
    public final WebOverlay page;
    public final WebPageView view;

    public FadeOutListener(WebOverlay page, WebPageView view) {
        this.page = page;
        this.view = view;
    }

    public void onAnimationEnd(Animation animation) {
        this.view.hideContent();
        this.page.animating = false;
    }
}
