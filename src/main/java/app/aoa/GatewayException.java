package app.aoa;

import java.io.IOException;

/** IO failure tagged with the connection stage at which it occurred. */
public final class GatewayException extends IOException {
    /**
     * Phase that failed: "discovery", "connect" or "handshake".
     */
    public final String stage;
    public GatewayException(Exception cause, String stage, String message) {
        super(message, cause);
        this.stage = stage;
    }
}
