/*
 * An IOException that carries the stage that failed, so RelayTunnelProvider.record can store that
 * stage with the failure message.
 */
package app.aoa;

import java.io.IOException;

/**
 * A relay (adb reverse) tunnel that failed to connect or to receive its client id. A failed
 * connect names the missing adb reverse entry, which TunnelFactory maps to
 * adb_forwarding_unavailable when the socket was refused.
 */
public final class RelayHandshakeException extends IOException {
    /** "connect" or "handshake". */
    public final String stage;

    public RelayHandshakeException(String stage, Throwable cause) {
        // For example, stage connect with cause X gives "Relay connect failed: adb reverse local
        // socket unavailable: X"; any other stage leaves out the middle part.
        super("Relay " + stage + " failed"
                + ("connect".equals(stage) ? ": adb reverse local socket unavailable" : "")
                + ": " + cause, cause);
        this.stage = stage;
    }
}
