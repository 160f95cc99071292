package app.mode;

/**
 * Maps the stored transport mode (app.util.HashUtils: 1 ADB relay, 2 AOA, 3 USB host, 4 RNDIS,
 * 5 Wi-Fi gateway client) to the tunnel kind TunnelFactory.createTunnel builds and to the index of
 * the transport name MainService.transportName reports.
 */
public final class TunnelModeSelector {

    private TunnelModeSelector() {
    }

    /**
     * Tunnel kind for createTunnel: 0 relay (adb reverse), 1 AOA, 2 USB host, 3 RNDIS, 4 Wi-Fi
     * gateway client. Mode 0 (not chosen) and unknown modes use the relay.
     */
    public static int select(int mode) {
        return mode >= 1 && mode <= 5 ? mode - 1 : 0;
    }

    /**
     * Name index: 0 "wifi" (the relay), 1 "aoa", 2 "host", 3 "rndis", 4 "wifi_client"; -1 for a
     * mode outside 1..5.
     */
    public static int classify(int mode) {
        return mode >= 1 && mode <= 5 ? mode - 1 : -1;
    }
}
