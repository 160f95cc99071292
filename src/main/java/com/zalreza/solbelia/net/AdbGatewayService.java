package com.zalreza.solbelia.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import app.aoa.HotspotForwarder;
import app.aoa.TunnelOptions;
import app.aoa.UsbHostTunnel;
import app.log.Log2;
import app.notify.NotificationHelper;
import app.ui.event.NetworkEventReceiver;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.MainActivity;

/**
 * The ADB gateway: while this phone is plugged into the computer with USB debugging on and its
 * own VPN is not running, it shares the computer's relay with devices on its hotspot (their
 * connections to port 41579 go to the relay through adb reverse, see AcceptLoop). The computer
 * starts it with {@link #ACTION_START} and a lease ({@link #EXTRA_LEASE_MS}); sharing ends when
 * the lease runs out, when the user pauses it on the home screen, or when USB/ADB goes away,
 * which also stops the service. UsbHostTunnel.INSTANCE decides which forwarder owns the port.
 */
public class AdbGatewayService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String ACTION_START = "com.zalreza.solbelia.action.ADB_GATEWAY";
    public static final String EXTRA_LEASE_MS = "leaseMillis";
    /**
     * 10 × 60 × 1000 = 600000 ms, used when the start intent is null or has no lease extra.
     */
    static final long DEFAULT_LEASE_MS = 10L * 60L * 1000L;
    public static final int NOTIFICATION_ID = 43;

    /**
     * Set in onCreate and cleared in onDestroy. volatile so that callers of getGatewayState on any
     * thread see the current value.
     */
    public static volatile AdbGatewayService instance;

    /** elapsedRealtime until which the computer wants the gateway. */
    public long deviceModeDeadline;
    /** Set by UsbHostTunnel: this service's forwarder is the one running. */
    public boolean usbConnected;
    /** Set by UsbHostTunnel: MainService (the VPN) owns the hotspot port instead. */
    public boolean sharingActive;

    /**
     * Bound to the main looper, so leaseCheck always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single field, so removeCallbacks can cancel the pending check by identity.
     */
    private final Runnable leaseCheck = this::refreshGateway;
    private HotspotForwarder forwarder;
    private NetworkEventReceiver usbReceiver;

    /** The gateway is paused from the home screen (CONFIG adb_gateway_paused). */
    public static boolean isBlocked(Context context) {
        // Read on every call. The default is false, so a missing setting means not paused.
        return context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE)
                .getBoolean("adb_gateway_paused", false);
    }

    /**
     * For the home screen's gateway panel: enabled while the service runs; secure is the paused
     * (strict) setting; persistent while USB with ADB is connected, so the toggle can act;
     * statusTextRes is the string resource of the line describing the computer link.
     */
    public static TunnelOptions getGatewayState(Context context) {
        // Read once into a local, so instance cannot turn null between the check and its use.
        AdbGatewayService service = instance;
        if (service == null) {
            // With no running service the panel shows disabled, not connected and waiting, but
            // still reports the real paused setting.
            return new TunnelOptions(false, isBlocked(context), false, R.string.adb_gateway_waiting);
        }
        return new TunnelOptions(true, isBlocked(service), service.isUsbAdbConnected(),
                service.statusText());
    }

    /** USB is connected with ADB enabled, from the sticky USB_STATE broadcast. */
    public boolean isUsbAdbConnected() {
        // The sticky broadcast gives the last USB state without waiting for a new one. A null
        // result counts as not connected.
        Intent state = NotificationHelper.registerStickyReceiverExported(this,
                new IntentFilter("android.hardware.usb.action.USB_STATE"));
        // Both extras must be true; USB plugged in without ADB counts as not connected.
        return state != null && state.getBooleanExtra("connected", false)
                && state.getBooleanExtra("adb", false);
    }

    /**
     * Tapping the notification opens MainActivity. Its text is whatever statusText gives at build
     * time, so it only changes when the notification is rebuilt.
     */
    public Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return NotificationHelper.createAdbNotificationBuilder(this)
                .setSmallIcon(R.drawable.ic_usb)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(statusText()))
                .setContentIntent(PendingIntent.getActivity(this, 4300, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Priority order: forwarding, then VPN sharing, then paused or waiting. For example,
     * usbConnected true while paused still reads forwarding.
     */
    public int statusText() {
        if (usbConnected) {
            return R.string.adb_gateway_forwarding;
        }
        if (sharingActive) {
            return R.string.adb_gateway_vpn_sharing;
        }
        return isBlocked(this) ? R.string.adb_gateway_paused : R.string.adb_gateway_waiting;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getGatewayState sees the service as soon as it exists.
        instance = this;
        // The channel is created here so it exists before onStartCommand posts the foreground
        // notification.
        NotificationChannel channel = NotificationHelper.createAdbChannel(getString(R.string.adb_gateway_channel_name));
        NotificationHelper.silenceChannel(channel);
        NotificationHelper.disableVibration(channel);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // Listens to USB_STATE broadcasts for the whole service lifetime; onDestroy unregisters
        // it.
        usbReceiver = new NetworkEventReceiver(this, 2);
        NotificationHelper.registerServiceReceiver(this, usbReceiver,
                new IntentFilter("android.hardware.usb.action.USB_STATE"));
        // The service itself is the listener, so onDestroy must unregister it with the same
        // preferences file.
        getSharedPreferences("CONFIG", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        // One forwarder per service lifetime, handed to UsbHostTunnel again on every start
        // command.
        forwarder = new HotspotForwarder(null, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives the 10-minute default.
        long lease = intent == null ? DEFAULT_LEASE_MS : intent.getLongExtra(EXTRA_LEASE_MS, DEFAULT_LEASE_MS);
        // Every start replaces the deadline, and a negative lease is clamped to 0. For example,
        // lease 60000 at elapsedRealtime 5000 gives 65000; lease −5 gives the current time.
        deviceModeDeadline = SystemClock.elapsedRealtime() + Math.max(0L, lease);
        startForeground(NOTIFICATION_ID, buildNotification());
        Log2.record("AdbGatewayService", "gateway lease " + lease + "ms");
        UsbHostTunnel.INSTANCE.attachAdb(this, forwarder);
        // The old check is cancelled first, so only the newest lease's check is pending.
        handler.removeCallbacks(leaseCheck);
        // The extra 1 ms makes the check run just after the deadline rather than exactly on it; a
        // 600000 ms lease is checked after 600001 ms.
        handler.postDelayed(leaseCheck, Math.max(0L, lease) + 1L);
        // If the system kills the service it is not restarted; it runs again only on a new start
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the pause key triggers a refresh; other CONFIG changes are ignored.
        if ("adb_gateway_paused".equals(key)) {
            refreshGateway();
        }
    }

    /** Re-evaluates which forwarder should run, e.g. after the lease ran out or a pause. */
    public void refreshGateway() {
        UsbHostTunnel supervisor = UsbHostTunnel.INSTANCE;
        // Holding the supervisor's monitor keeps the owner check and refreshState together. A
        // service that is not the supervisor's current context never refreshes its state.
        synchronized (supervisor) {
            if (supervisor.context == this) {
                supervisor.refreshState();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled first, so a pending lease check cannot run on a destroyed service.
        handler.removeCallbacks(leaseCheck);
        getSharedPreferences("CONFIG", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
        // Detached before the notification is removed and instance is cleared, so the supervisor
        // stops using this forwarder while the service still reports itself.
        UsbHostTunnel.INSTANCE.detachAdb(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Cleared only if it still points to this service, so a newer instance created in the
        // meantime is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands and the static
        // instance.
        return null;
    }
}
