/*
 * Thin wrappers over notification builder, channel, receiver-registration and foreground-service
 * calls from newer API levels. Two channel ids are in use: the connection builder and channel
 * share "FastCatConnectionControlsV3", and the gateway builder and channel share
 * "SolbeLiaAdbGateway", so each builder posts to the channel created with the matching id. The
 * channel tweaks silence sound, vibration and badges on a channel object before it is registered.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.ui.event.NetworkEventReceiver;

import com.zalreza.solbelia.net.AdbGatewayService;

/**
 * Wrappers for notification, channel and receiver APIs of newer Android versions.
 */
public abstract class NotificationHelper {

    /**
     * Uses the same channel id as createConnectionChannel; that channel must exist before
     * notifications built here can show.
     */
    public static Notification.Builder createConnectionNotificationBuilder(final Context context) {
        return new Notification.Builder(context, "FastCatConnectionControlsV3");
    }

    public static Notification.Builder createAdbNotificationBuilder(
            final AdbGatewayService service) {
        return new Notification.Builder(service, "SolbeLiaAdbGateway");
    }

    /**
     * High importance; silenceChannel, disableVibration and hideBadge adjust the channel before it
     * is handed to NotificationManager, after which most settings stay fixed.
     */
    public static NotificationChannel createAdbChannel(
            final String displayName) {
        return new NotificationChannel(
                "SolbeLiaAdbGateway",
                displayName, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver; the flag
     * exists from API 33.
     */
    public static Intent registerReceiverNotExported(final Context context,
                                                     final BroadcastReceiver receiver,
                                                     final IntentFilter filter) {
        return context.registerReceiver(receiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * With a null receiver nothing is registered; the call only returns the current sticky intent
     * matching filter, or null if there is none.
     */
    public static Intent registerStickyReceiverExported(final Context context,
                                                        final IntentFilter filter) {
        return context.registerReceiver(null, filter,
                Context.RECEIVER_EXPORTED);
    }

    public static void silenceChannel(final NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /**
     * Plain startForegroundService call; the started service must then call startForeground within
     * the platform's time limit.
     */
    public static void startForegroundSafe(final Context context,
                                           final Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Same not-exported registration as registerReceiverNotExported, typed for the gateway service
     * and its network receiver.
     */
    public static void registerServiceReceiver(
            final AdbGatewayService service,
            final NetworkEventReceiver receiver,
            final IntentFilter filter) {
        service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel createConnectionChannel(
            final String displayName) {
        return new NotificationChannel(
                "FastCatConnectionControlsV3",
                displayName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void disableVibration(final NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void hideBadge(final NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
