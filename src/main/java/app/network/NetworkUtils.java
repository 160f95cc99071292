package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Small connectivity helpers for incident records.
 */
public abstract class NetworkUtils {

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Names the transport of the active network the way incident records do: "wifi" for Wi-Fi,
     * "rndis" for a wired (USB or Ethernet) link; "" when there is no active network or it is
     * another kind.
     */
    public static String describeTransport(ConnectivityManager manager) {
        if (manager == null) {
            return "";
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
        if (caps == null) {
            return "";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
            return "rndis";
        }
        return "";
    }

    /** prefix followed by value; a null value counts as empty. */
    public static String prefixedInput(String prefix, String value) {
        return (prefix == null ? "" : prefix) + (value == null ? "" : value);
    }
}
