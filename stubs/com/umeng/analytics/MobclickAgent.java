// Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry here): only the members this app calls.
// Nothing is recorded remotely: events and page views are written to the local log (tag "MobclickAgent").
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Custom events and page views.
 */
public final class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    /** How page views are collected. */
    public enum PageMode {
        AUTO, MANUAL
    }

    /**
     * Ignored here; Umeng uses it to choose automatic or manual page collection.
     */
    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> attributes) {
        Log.d(TAG, "event " + eventId + " " + attributes);
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }
}
