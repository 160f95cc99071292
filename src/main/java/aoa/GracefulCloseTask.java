/*
 * A Runnable that writes one prepared record through RelayTunnelProvider.sendRecord. sendRecord
 * refuses when the given tunnel is no longer the connected one, and a success or a failure is only
 * logged, never rethrown.
 */
package aoa;

import app.aoa.RelayTunnelProvider;
import app.aoa.Tunnel;
import app.log.Log2;

import java.io.IOException;

/**
 * Sends the graceful-close record (AoaRuntime layout) through the tunnel that was connected when
 * the stop began, so the computer ends the session at once instead of waiting for a timeout.
 * Nothing is sent once another tunnel has taken its place.
 */
public final class GracefulCloseTask implements Runnable {
    public final RelayTunnelProvider relay;
    public final Tunnel tunnel;
    public final byte[] record;

    public GracefulCloseTask(RelayTunnelProvider relay, Tunnel tunnel, byte[] record) {
        this.relay = relay;
        this.tunnel = tunnel;
        this.record = record;
    }

    @Override
    public void run() {
        try {
            // False means another tunnel or no tunnel is current, so nothing is logged.
            if (relay.sendRecord(tunnel, record)) {
                Log2.info(null, "PcDiagnosticPairing", "graceful-close record sent");
            }
        } catch (IOException e) {
            Log2.warn(e, "PcDiagnosticPairing", "graceful-close record failed");
        }
    }
}
