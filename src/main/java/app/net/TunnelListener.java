package app.net;

/**
 * Element type of the set RelayTunnel kind 3 keeps (add, remove, contains under its lock). The set
 * only compares entries by identity, so no member is needed.
 */
public interface TunnelListener {
}
