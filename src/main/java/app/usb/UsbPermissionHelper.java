/*
 * A broadcast receiver that stores the user's USB permission answer in a static field and, on a
 * grant, makes the tunnel provider it was built with refresh its tunnel. register creates one
 * instance and registers it as not exported. unregister can also be called on an instance that is
 * already gone.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import app.aoa.RelayTunnelProvider;
import app.log.Log2;
import app.notify.NotificationHelper;

/**
 * Receives the answer to the USB permission request AoaMux.open and UsbHostTunnel.open make
 * (action {@link #ACTION}). A grant makes the session's tunnel provider retry at once instead of
 * after its wait; the answer is kept in {@link #mode}.
 */
public final class UsbPermissionHelper extends BroadcastReceiver {
    public static final String ACTION = "com.example.solbelia.USB_PERMISSION";

    /** The last answer: 0 none yet, 1 granted, -1 denied. */
    public static volatile int mode;

    public final RelayTunnelProvider provider;

    public UsbPermissionHelper(RelayTunnelProvider provider) {
        this.provider = provider;
    }

    public static UsbPermissionHelper register(Context context, RelayTunnelProvider provider) {
        UsbPermissionHelper receiver = new UsbPermissionHelper(provider);
        // Not exported, so only system broadcasts and the app's own reach this receiver.
        NotificationHelper.registerReceiverNotExported(context, receiver, new IntentFilter(ACTION));
        return receiver;
    }

    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException alreadyGone) {
            // Not registered any more.
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as a denial.
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        // volatile, so readers on other threads see the latest answer; each broadcast overwrites
        // the one before.
        mode = granted ? 1 : -1;
        Log2.info(null, "UsbPermission", "USB permission " + (granted ? "granted" : "denied"));
        if (granted) {
            // Only a grant triggers a retry; after a denial the provider keeps its normal wait.
            provider.refreshTunnel();
        }
    }
}
