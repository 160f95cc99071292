/*
 * A receiver that logs its kind and the action of every broadcast it receives, whatever the kind,
 * and changes no state.
 */
package config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Log2;

/**
 * Receiver built with a kind and no target. Kind 2 is the Wi-Fi page's VPN start/stop receiver; it
 * only logs the broadcast, since the page polls the line state itself every 800 ms.
 */
public final class ConfigLoader extends BroadcastReceiver {
    public final int kind;

    public ConfigLoader(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is logged as the text null instead of throwing.
        Log2.log(null, "WifiFragment", "vpn broadcast (kind " + kind + "): "
                + (intent == null ? null : intent.getAction()));
    }
}
