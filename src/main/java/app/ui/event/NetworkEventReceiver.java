/*
 * Broadcast receiver shared by three owners. The owner, passed as a ComponentCallbacks, is chosen
 * by kind and cast to match. Kind 0 toasts a login bootstrap message. Kind 1 turns Wi-Fi network
 * state broadcasts into a status line on the Wi-Fi screen. Any other kind stops the ADB gateway
 * service when USB reports a disconnect.
 */
package app.ui.event;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.aoa.UsbHostTunnel;
import app.log.Log2;
import app.ui.ToastUtils;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.fragment.WifiFragment;
import com.zalreza.solbelia.net.AdbGatewayService;

public final class NetworkEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final ComponentCallbacks callbacks;

    public NetworkEventReceiver(ComponentCallbacks callbacks, int kind) {
        this.kind = kind;
        this.callbacks = callbacks;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                String message = intent.getStringExtra("loginBootstrapEndMessage");
                // An absent or empty message falls back to a fixed string from resources.
                ToastUtils.showToast(message == null || message.isEmpty() ? ((LoginActivity) callbacks).getString(R.string.login_bootstrap_performed) : message);
                return;
            case 1:
                String action = intent.getAction();
                // wifiInfo stays null unless the connected branch reads it from the Wi-Fi manager.
                WifiInfo wifiInfo = null;
                // Scan results and Wi-Fi on or off changes are only logged; only network state
                // changes update the screen.
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    Log.w("BBB", "SCAN_RESULTS_AVAILABLE_ACTION");
                    return;
                }
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    Log.w("BBB", "WifiManager.WIFI_STATE_CHANGED_ACTION");
                    return;
                }
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    Log.w("BBB", "WifiManager.NETWORK_STATE_CHANGED_ACTION");
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A broadcast without network info leaves the status text unchanged.
                    if (networkInfo != null) {
                        WifiFragment wifiFragment = (WifiFragment) callbacks;
                        // The coarse DISCONNECTED and CONNECTED states are tested first; every
                        // other state falls through to the detailed state below.
                        if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                            wifiFragment.ssidText.setText(R.string.connection_status_disconnected);
                            return;
                        }
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                            // The network name is shown only when the confirm preference is true;
                            // otherwise, or with no context, the generic connected label is used.
                            boolean showSsid = context != null && context.getSharedPreferences("CONFIG", 0).getBoolean("confirm", false);
                            if (!showSsid) {
                                wifiFragment.ssidText.setText(R.string.connection_status_connected);
                                return;
                            }
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                wifiInfo = wifiManager.getConnectionInfo();
                            }
                            String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
                            // The platform reports SSIDs wrapped in double quotes. For example,
                            // "Office" with its quotes has length 8 and becomes Office; shorter or
                            // unquoted values are kept as they are.
                            if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
                            // A null name, or the platform's <unknown ssid> placeholder compared
                            // ignoring case, falls back to the plain connected label.
                            wifiFragment.ssidText.setText((ssid == null || "<unknown ssid>".equalsIgnoreCase(ssid)) ? wifiFragment.getString(R.string.connection_status_connected) : wifiFragment.getString(R.string.connection_status_named, ssid));
                            return;
                        }
                        NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                        if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
                            wifiFragment.ssidText.setText(R.string.connection_status_connecting);
                            return;
                        }
                        if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
                            wifiFragment.ssidText.setText(R.string.connection_status_authenticating);
                            return;
                        }
                        if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            wifiFragment.ssidText.setText(R.string.connection_status_obtaining_ip);
                            return;
                        } else if (detailedState == NetworkInfo.DetailedState.FAILED) {
                            wifiFragment.ssidText.setText(R.string.connection_status_failed);
                            return;
                        } else {
                            // Any detailed state not listed above leaves the text unchanged.
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                // Only USB_STATE broadcasts are handled, and a null intent is ignored.
                if (intent != null && "android.hardware.usb.action.USB_STATE".equals(intent.getAction())) {
                    boolean connected = intent.getBooleanExtra("connected", false);
                    AdbGatewayService adbGatewayService = (AdbGatewayService) callbacks;
                    // A connected report keeps the service running only when the service itself
                    // still sees USB ADB connected; otherwise it is treated like a disconnect.
                    if (connected) {
                        if (adbGatewayService.isUsbAdbConnected()) {
                            return;
                        }
                    }
                    Log2.record("AdbGatewayService", "USB/ADB disconnected; closing hotspot listener");
                    // ADB is detached from the USB tunnel before the service stops itself.
                    UsbHostTunnel.INSTANCE.detachAdb(adbGatewayService);
                    adbGatewayService.stopSelf();
                }
                return;
        }
    }
}
