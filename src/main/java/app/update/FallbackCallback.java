/*
 * Receives the result of an update-check GET and, on failure, retries once against the other of
 * two update endpoints before reporting the error to XUpdate's callback. HttpUpdateService.request
 * creates one per request and is called again for the retry with fallback disabled.
 */
package app.update;

import app.http.callback.StringCallback;
import app.ui.UpdateHelper;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.util.Map;

public final class FallbackCallback extends StringCallback {
    public final HttpUpdateService httpService;
    public final boolean fallbackEnabled;
    /**
     * The URL before query parameters were appended, so it can be compared with the two endpoint
     * constants.
     */
    public final String originalUrl;
    public final Map params;
    public final IUpdateHttpService.Callback callback;

    public FallbackCallback(HttpUpdateService service, boolean fallbackEnabled, String url, Map params, IUpdateHttpService.Callback callback) {
        this.httpService = service;
        this.fallbackEnabled = fallbackEnabled;
        this.originalUrl = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public final void onError(Exception e) {
        // Retry once against the other update source
        String fallbackUrl = null;
        if (this.fallbackEnabled) {
            if (UpdateHelper.UPDATE_URL.equals(this.originalUrl)) {
                fallbackUrl = "https://solbelia-update.mirror.example/http/update";
            } else if ("https://solbelia-update.mirror.example/http/update".equals(this.originalUrl)) {
                fallbackUrl = UpdateHelper.UPDATE_URL;
            }
        }

        // A URL matching neither endpoint, or a retry made with fallbackEnabled false, reports the
        // error at once, so at most two attempts happen.
        if (fallbackUrl != null) {
            this.httpService.request(fallbackUrl, this.params, this.callback, false);
        } else {
            this.callback.onError(e);
        }

    }

    @Override
    public final void onSuccess(Object response) {
        String responseString = (String) response;
        this.callback.onSuccess(responseString);
    }
}
