/*
 * Builds one pay page in code and wires its parts. The two buttons share a WebPageClickListener.
 * The WebView gets a WebChromeHandler, its own PayWebClient (and so its own loading box) and a
 * DownloadIntentListener. Other code drives the WebView through loadUrl, getUrl and evaluateJs,
 * and destroy must be the last use.
 */
package app.web;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One page of the pay overlay: a button row (back, close), a load progress bar and the WebView.
 */
public final class WebPageView extends LinearLayout {
    /**
     * A shared main-thread handler, also used by WebOverlay for its animation fallback.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Display options of a page. */
    public static final class Options {
        public boolean showProgress = true;
    }

    /** The WebOverlay this page belongs to; its lock guards the page stack. */
    public Object overlay;
    public final Options config = new Options();
    public PageOwner pageOwner;
    public final View backButton;
    public final View closeButton;
    public final ProgressBar progressBar;
    public final WebView webView;
    /** The page's tag in the overlay's title bar. */
    public String tag;
    /**
     * Empty rather than null, so getUrl never returns null.
     */
    public String requestedUrl = "";

    public WebPageView(Activity activity, WebOverlay owner) {
        super(activity);
        this.overlay = owner;
        this.pageOwner = owner;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        backButton = button(activity, "返回");
        View spacer = new View(activity);
        closeButton = button(activity, "关闭");
        buttons.addView(backButton);
        // A zero-width spacer with weight 1 pushes the close button to the right edge.
        buttons.addView(spacer, new LayoutParams(0, 1, 1f));
        buttons.addView(closeButton);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        WebPageClickListener clickListener = new WebPageClickListener(this);
        backButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // 3 dp high, e.g. 6 px at density 2; the max of 100 matches the 0 to 100 progress that
        // WebView reports.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.round(3 * activity.getResources().getDisplayMetrics().density)));

        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeHandler(this));
        // A new client per page, so each page has its own loading box.
        webView.setWebViewClient(new PayWebClient(activity));
        webView.setDownloadListener(new DownloadIntentListener(activity));
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private static TextView button(Activity activity, String text) {
        TextView button = new TextView(activity);
        int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        // 12 dp sideways and 6 dp vertically, e.g. 36 and 18 px at density 3.
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(0xFF108EE9);
        return button;
    }

    public void loadUrl(String url) {
        requestedUrl = url == null ? "" : url;
        webView.loadUrl(requestedUrl);
    }

    /** The shown page's address, or the requested one before the WebView reports it. */
    public String getUrl() {
        String url = webView.getUrl();
        return url == null ? requestedUrl : url;
    }

    /** Runs a "javascript:" URL in the page, on the main thread. */
    public void evaluateJs(final String script) {
        // WebView calls must run on the main thread, so a call from elsewhere is posted to
        // mainHandler and runs after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.loadUrl(script);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }
    }

    /** Hides a page that another page now covers. */
    public void hideContent() {
        // clearAnimation runs first, so a running animation is stopped before the page is hidden.
        clearAnimation();
        setVisibility(View.INVISIBLE);
    }

    public void showContent() {
        // Alpha is set to 1 as well as visibility, so a page hidden either way is shown fully.
        setAlpha(1f);
        setVisibility(View.VISIBLE);
    }

    public void destroy() {
        // Loading stops before the WebView is destroyed; after this the page must not be loaded
        // again.
        webView.stopLoading();
        webView.destroy();
    }
}
