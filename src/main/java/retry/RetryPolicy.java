package retry;

/**
 * The default policy object a RelayTunnel of a plain kind carries as its payload. It has no
 * settings of its own: the defaults apply.
 */
public final class RetryPolicy {
}
