/*
 * Declares the operations every tunnel transport supplies, so callers can pump frames over
 * whatever link the factory builds. open, read and write report failures as IOException, while
 * close and reset declare no checked exception, so callers need no try block around them.
 */
package app.aoa;

import java.io.IOException;

/**
 * One byte-stream link to the computer-side relay, carrying codec frames (see
 * {@link TunnelFrameCodec}). Built by {@link TunnelFactory#createTunnel} and driven by
 * {@link RelayTunnelProvider}: open() once, then read() and write() from the two pump threads,
 * close() to end it (also unblocks a pending open or read), reset() to drop it before a reconnect.
 */
public interface Tunnel {

    /** Connects and completes the handshake (the peer's 4-byte client id). */
    void open() throws IOException;

    /** Reads one packet into {@code packet} and returns its length. */
    int read(byte[] packet) throws IOException;

    /** Sends the first {@code length} bytes of {@code packet} as one frame. */
    void write(byte[] packet, int length) throws IOException;

    void close();

    void reset();
}
