/*
 * Checked exception for tunnel failures, keeping a message and underlying cause.
 */
package app.aoa;

public final class TunnelException extends Exception {
    public TunnelException(String message, Throwable cause) {
        super(message, cause);
    }
}
