/*
 * Sends a JSON response back to page JavaScript at most once. It builds a javascript: URL that
 * calls window.AlipayJSBridge.callBackFromNativeFunc with the callback id and the response text,
 * then evaluates it in the WebPageView held by a weak reference.
 */
package app.web;

import android.text.TextUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class JsCallback {
    /**
     * Makes invoke one-shot. It is set only once a live view is found, so a call made after the
     * view was collected leaves it false.
     */
    public boolean called = false;

    public final String callbackId;
    public final String result;

    public final Object webViewRef;

    public JsCallback(String callbackId, String result, String payload, boolean called) {
        this.called = called;
        this.callbackId = callbackId;
        this.result = result;
        // invoke casts this field to WeakReference, so only objects built with the other
        // constructor can respond.
        this.webViewRef = payload;
    }

    public JsCallback(WebPageView webPageView, String callbackId, String result) {
        // A weak reference, so a pending callback does not keep the page view alive.
        this.webViewRef = new WeakReference(webPageView);
        this.callbackId = callbackId;
        this.result = result;
    }

    public void invoke(JSONObject response) {
        if (!this.called) {
            Reference ref = (WeakReference) this.webViewRef;
            WebPageView webPageView = (WebPageView) (ref == null ? null : ref.get());
            if (null != webPageView) {
                this.called = true;
                // Single quotes are removed from the id and the result because both go inside
                // single-quoted JS string literals; for example {"a":"it's"} becomes {"a":"its"}.
                String callbackId = (TextUtils.isEmpty(this.callbackId)) ? "" : this.callbackId.replace("'", "");
                String result = response.toString();
                if (!TextUtils.isEmpty(result)) {
                    result = result.replace("'", "");
                } else {
                    result = "";
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("javascript:");
                stringBuilder.append("window.AlipayJSBridge.callBackFromNativeFunc('");
                stringBuilder.append(callbackId);
                stringBuilder.append("','");
                stringBuilder.append(result);
                stringBuilder.append("');");
                webPageView.evaluateJs(stringBuilder.toString());
            }
        }
    }
}
