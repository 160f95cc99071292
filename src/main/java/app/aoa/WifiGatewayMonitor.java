/*
 * Tracks Wi-Fi networks without VPN transport through NetworkMonitorCallback and tells whether a
 * chosen gateway still holds. The candidates map and rejected set are shared with the callback and
 * guarded by this object's lock. start registers the callback once. stop is final: it clears state
 * and unregisters, after which start and the callback do nothing. isStillValid combines the cached
 * candidate, the current capabilities and a fresh discovery.
 */
package app.aoa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.log.Log2;

import app.relay.RelayTunnel;

import java.net.NoRouteToHostException;
import java.util.HashMap;
import java.util.HashSet;

public final class WifiGatewayMonitor {
    public final ConnectivityManager connectivity;
    public final RelayTunnel listener;
    public final HashMap<Network, GatewayCandidate> candidates = new HashMap<>();
    public final HashSet<Network> rejected = new HashSet<>();
    public final NetworkMonitorCallback callback = new NetworkMonitorCallback(this);
    public boolean registered;
    public boolean closed;

    public WifiGatewayMonitor(Context context, RelayTunnel listener) {
        connectivity = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so construction fails here instead of in later calls.
        if (connectivity == null)
            throw new IllegalStateException("Wi-Fi network service unavailable");
        this.listener = listener;
    }

    public void start() {
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
        synchronized (this) {
            // Registration happens at most once, and never after stop.
            if (closed || registered) return;
            connectivity.registerNetworkCallback(request, callback);
            registered = true;
        }
    }

    public void stop() {
        boolean needsUnregister = false;
        synchronized (this) {
            if (closed) return;
            closed = true;
            candidates.clear();
            rejected.clear();
            // Unregistering happens outside the lock; an IllegalArgumentException for a callback
            // that is not registered is only logged.
            needsUnregister = registered;
            registered = false;
        }
        if (needsUnregister) {
            try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException already) {
                Log2.warn(already, "WifiGatewayMonitor",
                    "Wi-Fi callback was already unregistered");
            }
        }
    }

    public boolean isStillValid(GatewayCandidate selected) {
        synchronized (this) {
            if (closed) return false;
            // A cached entry that no longer matches the selection invalidates it; a network with
            // no cached entry skips this check.
            if (candidates.containsKey(selected.network)
                && !TunnelFactory.sameGateway(selected, candidates.get(selected.network)))
                return false;
        }
        // Queried outside the lock; null capabilities mean the system no longer knows the network.
        NetworkCapabilities capabilities =
            connectivity.getNetworkCapabilities(selected.network);
        if (capabilities == null
            || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            return false;
        GatewayCandidate rediscovered = null;
        try {
            // Discovery is repeated from the network's current link properties. With no route,
            // rediscovered stays null and the outcome rests on sameGateway.
            rediscovered = TunnelFactory.pickGateway(
                TunnelFactory.gatewaysOf(
                    selected.network,
                    connectivity.getLinkProperties(selected.network),
                    false));
        } catch (NoRouteToHostException ignored) {
        }
        return TunnelFactory.sameGateway(selected, rediscovered);
    }
}
