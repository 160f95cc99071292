package app.aoa;

/**
 * Immutable flags and retry count. Values are stored as given, without checks.
 */
public final class TunnelOptions {
    public final boolean enabled, secure, persistent;
    public final int retryCount;
    public TunnelOptions(boolean e, boolean sec, boolean p, int retries) {
        enabled=e;
        secure=sec;
        persistent=p;
        retryCount=retries;
    }
}
