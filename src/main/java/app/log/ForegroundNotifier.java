/*
 * Builds the single ongoing connection notification and shows it, either as a foreground-service
 * notification or as a plain posted one. Both paths create the channel first and use the same
 * notification id, so stopForeground's disconnected notice replaces the foreground one. The
 * service field is typed Object, so startForeground and stopForeground cast it to MainService.
 * Those two methods therefore only work on an instance made with the MainService constructor; one
 * made with the deque constructor throws ClassCastException.
 */
package app.log;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.widget.RemoteViews;

import app.notify.NotificationHelper;

import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.net.MainService;
import com.zalreza.solbelia.net.NotificationToggleReceiver;
import com.zalreza.solbelia.R;

import java.util.ArrayDeque;

public final class ForegroundNotifier {
    public final Object service;
    public boolean started;

    public ForegroundNotifier(MainService service) {
        this.service = service;
    }

    // Same holder reused for a flag and a queue.
    public ForegroundNotifier(boolean started, ArrayDeque queue) {
        this.started = started;
        this.service = queue;
    }

    public void startForeground() {
        // Clears the flag before posting; nothing else in this class reads or sets it after
        // construction.
        started = false;
        MainService context = (MainService) service;
        createChannel(context);
        Notification notification = buildNotification(context, true, false);
        // Android 14 and later needs an explicit foreground service type passed with
        // startForeground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            context.startForeground(42, notification);
        }
    }

    /**
     * The state is chosen with not-connected taking priority, so reconnecting is ignored when
     * connected is false. For example, (false, true) shows the disconnected text and icon.
     */
    public static Notification buildNotification(Context context, boolean connected, boolean reconnecting) {
        // On Android 8 and later the builder must be bound to a channel, which the helper
        // supplies.
        Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            ? NotificationHelper.createConnectionNotificationBuilder(context)
            : new Notification.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name))
            .setContentIntent(PendingIntent.getActivity(
                context,
                4200,
                new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (!connected) {
            builder.setContentText(context.getString(R.string.notification_status_disconnected));
            builder.setSmallIcon(R.drawable.ic_stat_vpn);
        } else if (reconnecting) {
            builder.setContentText(context.getString(R.string.notification_status_reconnecting));
            builder.setSmallIcon(R.drawable.ic_stat_reconnecting);
        } else {
            builder.setContentText(context.getString(R.string.notification_status_connected));
            builder.setSmallIcon(R.drawable.ic_stat_vpn);
        }

        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.notification_connection);
        content.setTextViewText(R.id.notification_title, context.getString(R.string.app_name));
        content.setTextViewText(R.id.notification_status, context.getString(
            !connected ? R.string.notification_status_disconnected : reconnecting ? R.string.notification_status_reconnecting : R.string.notification_status_connected));
        content.setImageViewResource(R.id.notification_toggle, connected ? R.drawable.ic_notification_stop : R.drawable.ic_notification_start);
        content.setContentDescription(R.id.notification_toggle, context.getString(
            connected ? R.string.notification_action_disconnect : R.string.notification_action_connect));
        // The toggle picks one of three targets. When connected it sends the service a close
        // intent. When disconnected it sends a broadcast if canConnect allows a direct start, and
        // otherwise it opens MainActivity with a start action. The broadcast and activity intents
        // share a request code but come from different PendingIntent kinds, so they don't collide.
        content.setOnClickPendingIntent(R.id.notification_toggle, connected
            ? PendingIntent.getService(
                context,
                4202,
                MainService.createCloseIntent(context, "manual", "manual"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            : NotificationToggleReceiver.canConnect(context)
                ? PendingIntent.getBroadcast(
                    context,
                    4201,
                    new Intent(context, NotificationToggleReceiver.class)
                        .setAction("com.zalreza.solbelia.action.NOTIFICATION_START"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getActivity(
                    context,
                    4201,
                    new Intent(context, MainActivity.class)
                        .setAction("com.zalreza.START")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // DecoratedCustomViewStyle and separate custom views exist only from Android 7. Older
        // versions take the RemoteViews through setContent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            builder.setCustomContentView(content);
            builder.setCustomBigContentView(content);
            builder.setStyle(new Notification.DecoratedCustomViewStyle());
        } else {
            builder.setContent(content);
        }
        return builder.build();
    }

    /**
     * Channels exist only from Android 8. Calling this repeatedly is harmless because
     * createNotificationChannel with an existing id updates the channel rather than adding
     * another.
     */
    public static void createChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = NotificationHelper.createConnectionChannel(context.getString(R.string.notification_channel_name));
        channel.setDescription(context.getString(R.string.notification_channel_desc));
        NotificationHelper.silenceChannel(channel);
        NotificationHelper.disableVibration(channel);
        NotificationHelper.hideBadge(channel);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * Always posts the disconnected state, under the same id that startForeground uses.
     */
    public static void showNotification(Context context) {
        createChannel(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(42, buildNotification(context, false, false));
    }

    public void stopForeground() {
        MainService service = (MainService) this.service;
        // Removes the foreground notification first, then reposts it as a normal notification that
        // shows the disconnected state.
        service.stopForeground(true);
        showNotification(service);
    }
}
