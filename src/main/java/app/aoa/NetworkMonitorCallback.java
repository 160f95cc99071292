/*
 * Turns ConnectivityManager callbacks into updates of the monitor's candidates map and rejected
 * set. It changes them under the monitor lock and calls the listener only after the lock is
 * released. A network that has VPN transport or lacks Wi-Fi moves to rejected; its link changes
 * are then ignored and its loss is not reported, until a capability change shows plain Wi-Fi
 * again. Other networks get their gateway recomputed on each link change.
 */
package app.aoa;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.NoRouteToHostException;

public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final WifiGatewayMonitor monitor;

    public NetworkMonitorCallback(WifiGatewayMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onCapabilitiesChanged(
            Network network, NetworkCapabilities capabilities) {
        boolean ordinaryInternet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        boolean lost = false;
        synchronized (monitor) {
            if (monitor.closed) return;
            if (!ordinaryInternet) {
                // A loss is reported only for a tracked candidate not already rejected, so
                // repeated capability changes report it once.
                lost = monitor.candidates.containsKey(network)
                    && !monitor.rejected.contains(network);
                monitor.rejected.add(network);
                monitor.candidates.remove(network);
            } else {
                monitor.rejected.remove(network);
            }
        }
        if (lost) monitor.listener.onNetworkLost(network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        GatewayCandidate replacement = null;
        try {
            // With no route, replacement stays null, and null is both stored and passed to
            // onNetworkChanged.
            replacement = TunnelFactory.pickGateway(
                TunnelFactory.gatewaysOf(network, properties, false));
        } catch (NoRouteToHostException ignored) {
        }
        synchronized (monitor) {
            if (monitor.closed || monitor.rejected.contains(network)) return;
            monitor.candidates.put(network, replacement);
        }
        monitor.listener.onNetworkChanged(network, replacement);
    }

    @Override
    public void onLost(Network lost) {
        synchronized (monitor) {
            if (monitor.closed) return;
            monitor.candidates.remove(lost);
            // A rejected network was either already reported or never tracked, so its loss is not
            // reported again.
            if (monitor.rejected.remove(lost)) return;
        }
        monitor.listener.onNetworkLost(lost);
    }
}
