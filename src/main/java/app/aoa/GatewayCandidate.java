/*
 * An immutable value for one Wi-Fi gateway found on a network: the network, whether it is the
 * active one, the gateway and interface name, and the address fingerprint that
 * RelayTunnelProvider.describe prints in brackets.
 */
package app.aoa;

import android.net.Network;

import java.net.InetAddress;

/**
 * One default-route gateway seen on a Wi-Fi network, as TunnelFactory.gatewaysOf finds it.
 * {@code addresses} is the sorted list of the interface's IPv4 addresses, used as a fingerprint.
 */
public final class GatewayCandidate {
    public final Network network;
    public final boolean isActive;
    public final InetAddress gateway;
    public final String interfaceName;
    public final String addresses;

    public GatewayCandidate(Network network, boolean isActive, InetAddress gateway,
                            String interfaceName, String addresses) {
        this.network = network;
        this.isActive = isActive;
        this.gateway = gateway;
        this.interfaceName = interfaceName;
        this.addresses = addresses;
    }
}
