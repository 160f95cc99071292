// Stand-in for the Alipay SDK's PayTask (not served by any registry here): only the members this app calls.
// Billing: no payment can be made here. Like the SDK without the Alipay app installed, payV2 opens the
// order's web pay page (H5PayActivity on the order string's checkout_url) and blocks until that page is
// closed; then every payment answers "cancelled by the user" (resultStatus 6001), never paid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Intent;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one app payment for an order string. Blocking: call it off the main thread.
 */
public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers with the result map of the SDK: resultStatus, memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // showPayLoading is ignored here; in the SDK it asks for a loading indicator while paying.
        String url = null;
        for (String pair : orderInfo.split("&")) {
            if (pair.startsWith("checkout_url=")) {
                url = URLDecoder.decode(pair.substring("checkout_url=".length()), StandardCharsets.UTF_8);
            }
        }
        CountDownLatch closed = new CountDownLatch(1);
        H5PayActivity.waiting.put(url, closed);
        activity.startActivity(new Intent(activity, H5PayActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("url", url));
        try {
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户取消");
        result.put("result", "");
        return result;
    }

    /** The stand-in shows no loading dialog, so there is nothing to dismiss. */
    public void dismissLoading() {
    }
}
