/*
 * Handles the notification's start action. It starts MainService with a default configuration only
 * when the disclosure has been accepted, a login token exists, quota or lifetime access remains,
 * and VPN permission is already granted. Otherwise it shows a toast and re-posts the notification.
 */
package com.zalreza.solbelia.net;

import app.util.HashUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;

import app.log.ForegroundNotifier;

import app.aoa.AddressBundle;

public final class NotificationToggleReceiver extends BroadcastReceiver {
    public static boolean canConnect(Context c) {
        if (!c.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getBoolean("confirm", false)
            || !c.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getBoolean("vpnDisclosureAccepted", false)) {
            return false;
        }
        // 未登录禁自动连接
        if (EntitlementManager.prefs(c).getString("token", null) == null) {
            return false;
        }
        if (!EntitlementManager.hasLifetimeAccess(c)
            && EntitlementManager.instance.remainingSeconds(c) <= 0) {
            return false;
        }
        // prepare returns null only when VPN permission is already granted, so no consent screen
        // is needed.
        return VpnService.prepare(c) == null;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        if (intent == null || !"com.zalreza.solbelia.action.NOTIFICATION_START".equals(intent.getAction())) {
            return;
        }
        if (!canConnect(ctx)) {
            Toast.makeText(ctx, R.string.auto_connect_not_ready, Toast.LENGTH_LONG).show();
            ForegroundNotifier.showNotification(ctx);
            return;
        }
        // The start is flagged as not user-initiated before the service is started.
        HashUtils.setUserIntent(ctx, false);
        MainService.startVpn(ctx, new AddressBundle());
    }
}
