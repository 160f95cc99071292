/*
 * Click handler for a page view's back and close buttons. It does nothing when the page has no
 * owner. Otherwise it disables the clicked view, posts DelayedTask 4 for that view on the shared
 * main handler after 256 ms, and then goes back or closes the page in the overlay.
 */
package app.web;

import android.view.View;

import app.task.DelayedTask;

public final class WebPageClickListener implements View.OnClickListener {
    public final WebPageView owner;

    public WebPageClickListener(WebPageView webPageView) {
        this.owner = webPageView;
    }

    public void onClick(View view) {
        PageOwner pageOwner = this.owner.pageOwner;
        if (pageOwner != null) {
            // Disabling the view blocks repeated clicks until the delayed task runs.
            view.setEnabled(false);
            WebPageView.mainHandler.postDelayed(new DelayedTask(4, view), 256L);
            WebPageView webPageView = this.owner;
            if (view == webPageView.backButton) {
                WebOverlay realPage = (WebOverlay) pageOwner;
                // Uses the same overlay lock as the chrome handler's prompt and title callbacks.
                synchronized (realPage) {
                    realPage.goBack();
                }
            } else if (view == webPageView.closeButton) {
                ((WebOverlay) pageOwner).closePage(webPageView);
            }
        }
    }
}
