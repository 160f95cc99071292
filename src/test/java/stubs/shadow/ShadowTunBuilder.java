// Robolectric stand-in for the VPN interface the Android host creates in VpnService.Builder.establish():
// instead of a kernel TUN it builds a standin.TunDevice (a blocking packet descriptor the test drives:
// TunDevice.current.inject(...) / nextPacket(...)) and returns it as the ParcelFileDescriptor. The
// builder's own settings (address, routes, DNS, MTU) stay in the real Builder;
// the forms taking a numeric address string are parsed here, as the phone's libcore does.
// On this host the wake-up datagram the app sends at stop (app.aoa.Endpoints.gatewayAddress, routed into
// the VPN on a phone) would leave through the host network instead, so it is pointed at loopback here; the
// stand-in TUN wakes its reader itself when the descriptor closes. On a phone every network has its
// LinkProperties, which the app reads after establish(); the host's default networks get empty ones here.
package stubs.shadow;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.aoa.Endpoints;
import standin.TunDevice;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return realBuilder.addDnsServer(numeric(address));
    }

    private static InetAddress numeric(String address) throws UnknownHostException {
        // A string made only of hex letters, such as "abc", passes this check and reaches
        // getByName, which may look it up as a host name; Android's Builder accepts only numeric
        // addresses.
        if (!address.matches("[0-9a-fA-F.:]+")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        return InetAddress.getByName(address);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Endpoints.gatewayAddress = new byte[] {127, 0, 0, 1};
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (Network network : connectivity.getAllNetworks()) {
            if (connectivity.getLinkProperties(network) == null) {
                Shadows.shadowOf(connectivity).setLinkProperties(network, new LinkProperties());
            }
        }
        // A descriptor is always returned here, while Android's establish returns null when the
        // app is not prepared or its VPN was revoked.
        TunDevice tun = new TunDevice();
        return ShadowStandInDescriptor.attach(tun.pair, tun::close);
    }
}
