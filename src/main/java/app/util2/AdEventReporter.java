/*
 * Static helpers that log each ad event to Logcat and send it to Umeng analytics, under an event
 * id made of "ad_" and the placement, with the details as attributes. The track, report and
 * reportError overloads are thin aliases that all end in send. The class also wraps receiver
 * registration so that callers need no API-level check of their own.
 */
package app.util2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import app.notify.NotificationHelper;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad funnel events (splash, rewarded, SDK start) sent to analytics as "ad_" + placement, plus the
 * app's receiver registration that needs an export flag on Android 13 and later.
 */
public abstract class AdEventReporter {
    private static final String TAG = "AdEventReporter";

    public static void track(Context context, String placement, String event, String posId) {
        send(context, placement, event, posId, null, null);
    }

    public static void trackError(Context context, String placement, String event, String posId,
                                  String code, String message) {
        // In send, a non-null code is what marks an event as an error, so a null code becomes
        // "unknown" instead of passing through.
        send(context, placement, event, posId, code == null ? "unknown" : code, message);
    }

    public static void report(Context context, String placement, String event, String posId) {
        track(context, placement, event, posId);
    }

    public static void report(Context context, String placement, String event, String posId,
                              String code, String message) {
        trackError(context, placement, event, posId, code, message);
    }

    public static void reportError(Context context, String placement, String event, String posId,
                                   String code, String message) {
        trackError(context, placement, event, posId, code, message);
    }

    /**
     * The attributes are event, pos_id when known and, for errors, error_code and error_msg. A
     * null context is only logged.
     */
    private static void send(Context context, String placement, String event, String posId,
                             String code, String message) {
        // Logged before the context check, so an event without a context still reaches Logcat.
        // Example: placement "splash", event "show" and pos "p1" log "ad_splash show pos=p1".
        Log.i(TAG, "ad_" + placement + " " + event + (posId == null ? "" : " pos=" + posId)
                + (code == null ? "" : " code=" + code + " msg=" + message));
        if (context == null) {
            return;
        }
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("event", event);
        if (posId != null) {
            attributes.put("pos_id", posId);
        }
        if (code != null) {
            attributes.put("error_code", code);
            // A null message is sent as an empty string, so an error always carries both keys.
            attributes.put("error_msg", message == null ? "" : message);
        }
        // The event id varies with the placement, so each placement is a separate analytics event
        // rather than an attribute.
        MobclickAgent.onEventObject(context, "ad_" + placement, attributes);
    }

    /**
     * Registers an app-internal receiver. From Android 13 it is registered as not exported, which
     * still lets system broadcasts and this app's own broadcasts through.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // API 33 is Android 13, the release that added exported flags for receivers registered at
        // runtime.
        if (Build.VERSION.SDK_INT >= 33) {
            return NotificationHelper.registerReceiverNotExported(context, receiver, filter);
        }
        // Earlier releases have no such flag, so the plain call is used.
        return context.registerReceiver(receiver, filter);
    }
}
