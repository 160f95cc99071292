// Stand-in for the Alipay SDK's PayTask (not served by any registry here): only the members this app calls.
// Billing: no payment can be made here, so every payment answers "cancelled by the user" (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one app payment for an order string. Blocking: call it off the main thread.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Answers with the result map of the SDK: resultStatus, memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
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
