// Stand-in for the Alipay SDK's AuthTask (not served by any registry here): only the members this app calls.
package com.alipay.sdk.app;

/**
 * Account authorisation task. The stand-in authorises nothing and shows no loading dialog.
 */
public class AuthTask {
    /** Dismisses the task's loading dialog; the stand-in has none. */
    public static void a(AuthTask task) {
    }
}
