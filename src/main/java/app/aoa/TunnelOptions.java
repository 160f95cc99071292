package app.aoa;

/**
 * Immutable gateway flags and, in retryCount, the string resource of the line describing the
 * computer link (shown as the PC name). Values are stored as given, without checks.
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
