package app.aoa;

/**
 * Immutable gateway flags and, in statusTextRes, the string resource of the line describing the
 * computer link (shown as the PC name). Values are stored as given, without checks.
 */
public final class TunnelOptions {
    public final boolean enabled, secure, persistent;
    public final int statusTextRes;
    public TunnelOptions(boolean enabled, boolean secure, boolean persistent, int statusTextRes) {
        this.enabled=enabled;
        this.secure=secure;
        this.persistent=persistent;
        this.statusTextRes=statusTextRes;
    }
}
