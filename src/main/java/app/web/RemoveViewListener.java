/*
 * When the closing animation ends, removes the page view from the overlay, drops its tag from the
 * overlay's title bar and clears the overlay's animating flag.
 */
package app.web;

import android.view.animation.Animation;

public final class RemoveViewListener extends SimpleAnimationListener {
    public final WebOverlay page;
    public final WebPageView view;
    public final String tag;

    public RemoveViewListener(WebOverlay page, WebPageView view, String tag) {
        this.page = page;
        this.view = view;
        this.tag = tag;
    }

    public void onAnimationEnd(Animation animation) {
        WebPageView webPageView = this.view;
        WebOverlay viewManager = this.page;
        viewManager.removeView(webPageView);
        viewManager.titleBar.removeTag(this.tag);
        viewManager.animating = false;
    }
}
