/*
 * Chrome client for one WebPageView. It cancels every JS prompt and schedules DelayedTask 3 on the
 * overlay when the prompt text carries an SDK result marker. It also drives the page's progress
 * bar and copies useful page titles into the overlay's title bar.
 */
package app.web;

import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.task.DelayedTask;

public final class WebChromeHandler extends WebChromeClient {
    public final WebPageView page;

    public WebChromeHandler(WebPageView webPageView) {
        this.page = webPageView;
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        WebOverlay viewManager = (WebOverlay) this.page.overlay;
        // Locks the overlay, the same lock the click listener takes around goBack.
        synchronized (viewManager) {
            if (message.startsWith("<head>") && message.contains("sdk_result_code:")) {
                DelayedTask delayedTask = new DelayedTask(3, viewManager);
                viewManager.activity.runOnUiThread(delayedTask);
            }
            // Cancelling and returning true means no prompt dialog is shown and the page's
            // prompt() call gets no value.
            jsPromptResult.cancel();
        }
        return true;
    }

    public void onProgressChanged(WebView webView, int i) {
        WebPageView webPageView = this.page;
        if (webPageView.config.showProgress) {
            // Above 90 the bar is hidden; at 95 it disappears, while at 40 it is shown and set to
            // 40.
            if (i > 90) {
                webPageView.progressBar.setVisibility(View.INVISIBLE);
                return;
            }
            if (webPageView.progressBar.getVisibility() == View.INVISIBLE) {
                webPageView.progressBar.setVisibility(View.VISIBLE);
            }
            webPageView.progressBar.setProgress(i);
            return;
        }
        // When the page config disables progress, the bar is GONE and takes no layout space.
        webPageView.progressBar.setVisibility(View.GONE);
    }

    public void onReceivedTitle(WebView webView, String title) {
        WebPageView webPageView = this.page;
        WebOverlay viewManager = (WebOverlay) webPageView.overlay;
        synchronized (viewManager) {
            // Titles that start with "http" or that end the page URL are skipped; for example, URL
            // ".../pay.html" with title "pay.html" leaves the title bar unchanged.
            if (!title.startsWith("http") && !webPageView.getUrl().endsWith(title)) {
                viewManager.titleBar.getTitle().setText(title);
            }
        }
    }
}
