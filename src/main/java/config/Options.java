package config;

/**
 * Options of a relay handshake record (RelayTunnel.buildHandshake). None are defined; the
 * parameter is reserved.
 */
public final class Options {
}
