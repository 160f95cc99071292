/*
 * Routes the pay page's navigation and drives its loading box and certificate prompt. Both forms
 * of shouldOverrideUrlLoading funnel into openOutside. onPageStarted and onPageFinished queue
 * DialogTasks for one DialogHost on the UI thread. onReceivedSslError leaves the handler waiting
 * on the user's choice in a dialog.
 */
package app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.outbox.OutboxRunnable;
import app.ui.event.DialogActionListener2;

/**
 * Page loading of the pay overlay. Web addresses load in place; any other scheme (a wallet app's
 * link, an intent) goes to the app that handles it. A loading box shows while a page loads. A
 * certificate error asks the user whether to go on; declining ends the pay page.
 */
public final class PayWebClient extends WebViewClient {
    public final Activity activity;
    /** The owner pay statistics are recorded under (the hosting activity). */
    public final Object sdk;
    public DialogHost loading;

    public PayWebClient(Activity activity) {
        this.activity = activity;
        this.sdk = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return openOutside(request.getUrl().toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return openOutside(url);
    }

    private boolean openOutside(String url) {
        // Returning false lets the WebView load the address itself; a null URL is also left to it.
        // The prefix test is exact, so e.g. "tel:123" goes outside.
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignored) {
            // No app for the link: the page stays where it is.
        }
        // Returns true even when no app took the link, so the WebView never tries to load a scheme
        // it cannot show.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // One DialogHost per client, made on the first page start with that URL and reused for
        // every later load.
        if (loading == null) {
            loading = new DialogHost(activity, url);
        }
        activity.runOnUiThread(new DialogTask(loading, 0));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A finish without any earlier start has no box to act on.
        if (loading != null) {
            activity.runOnUiThread(new DialogTask(loading, 1));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A finishing activity cannot show a dialog, so the load is refused at once.
        if (activity.isFinishing()) {
            handler.cancel();
            return;
        }
        // Not cancelable, so the handler stays pending until one of the two buttons is chosen.
        new AlertDialog.Builder(activity)
                .setTitle("安全警告")
                .setMessage("该页面的安全证书无法验证，是否继续访问？")
                .setPositiveButton("继续", (dialog, which) -> handler.proceed())
                .setNegativeButton("退出", new DialogActionListener2(1,
                        new OutboxRunnable(handler, this, activity, 0)))
                .setCancelable(false)
                .show();
    }
}
