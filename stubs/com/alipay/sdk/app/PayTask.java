// Stand-in for the Alipay SDK's PayTask (not served by any registry here): only the members this app calls.
// Billing: no payment can be made here, so every payment answers "cancelled by the user" (resultStatus 6001);
// only a test's own call to setTestResult makes the next answer something else.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one app payment for an order string. Blocking: call it off the main thread.
 */
public class PayTask {
    private static String testResultStatus;

    public PayTask(Activity activity) {
    }

    /** Test hook: the resultStatus the next payV2 call answers with (e.g. "9000" for paid). */
    public static synchronized void setTestResult(String resultStatus) {
        testResultStatus = resultStatus;
    }

    private static synchronized String takeResultStatus() {
        String status = testResultStatus == null ? "6001" : testResultStatus;
        testResultStatus = null;
        return status;
    }

    /**
     * Answers with the result map of the SDK: resultStatus, memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = takeResultStatus();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "用户取消");
        result.put("result", "");
        return result;
    }

    /** The stand-in shows no loading dialog, so there is nothing to dismiss. */
    public void dismissLoading() {
    }
}
