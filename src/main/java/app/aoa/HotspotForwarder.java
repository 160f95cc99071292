package app.aoa;

import android.util.Log;

import app.log.AcceptLoop;
import app.log.Log2;

import com.zalreza.solbelia.net.MainService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Hotspot listener on port 41579 (all interfaces when exposed, otherwise the
 * configured bind address) with per-session bookkeeping, plus the byte pump
 * used for each forwarded socket pair.
 */
public final class HotspotForwarder {
    /**
     * One fixed port shared by every instance; bind() in start() throws, and start() returns
     * false, if the port is already taken.
     */
    static final int PORT = 41579;

    /**
     * Volatile because pump threads read it without the lock to decide whether an I/O error is
     * worth logging.
     */
    public volatile boolean running;
    public Thread acceptThread;
    public long sessionToken;
    public final ForwarderSessions guard = new ForwarderSessions();
    public final MainService service;
    public final boolean exposed;
    public final String bindAddress;

    /**
     * Exposed binds the wildcard address (a null bindAddress, logged as 0.0.0.0); otherwise
     * loopback only.
     */
    public HotspotForwarder(MainService service, boolean exposed) {
        this.service = service;
        this.exposed = exposed;
        this.bindAddress = exposed ? null : "127.0.0.1";
    }

    /**
     * Listens on loopback only.
     */
    public HotspotForwarder(MainService service) {
        this.service = service;
        this.exposed = false;
        this.bindAddress = "127.0.0.1";
    }

    /**
     * Close errors are dropped so that both sockets in pump's finally always get a close attempt.
     */
    public static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignore) {}
    }

    /** Returns the forward target while running and {@code session} is still the current one. */
    public synchronized TunnelConfigHolder configFor(long session) {
        // A connection accepted under an older session gets null once a new session has begun or
        // the forwarder has stopped.
        if (running && guard.isCurrent(session)) {
            return ReportSession.instance.configFor(this);
        }
        return null;
    }

    /** Keeps {@code socket} outside the VPN tunnel. */
    public void protect(Socket socket) {
        // A false result is only logged; the socket is still used.
        if (service != null && !service.protect(socket)) {
            Log2.warn(null, "HotspotForwarder", "protect(socket) returned false");
        }
    }

    // Pump a single direction until the reader EOFs or errors, then close
    // both sockets.
    public void pump(Socket reader, Socket writer, String label) {
        // One 64 KiB buffer per call, so each direction of a pair has its own.
        byte[] buffer = new byte[64 * 1024];
        try {
            InputStream in = reader.getInputStream();
            OutputStream out = writer.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Flushed after every chunk so small interactive writes are not held back.
                out.flush();
            }
        }
        catch (IOException e) {
            // Once stopped, errors from the sockets being closed are expected, so they go
            // unlogged.
            if (running) {
                Log.v("HotspotForwarder", label + " ended: " + e);
            }
        }
        finally {
            // Closing both ends also makes the opposite-direction pump's read fail, so a pair
            // always tears down together.
            closeQuietly(reader);
            closeQuietly(writer);
        }
    }

    /**
     * Binds the listener for a new session and starts the accept thread.
     * Returns true if already running or started, false on failure.
     */
    public synchronized boolean start() {
        if (running) return true;
        long token = guard.beginSession();
        sessionToken = token;
        ServerSocket server;
        try {
            server = new ServerSocket();
            // Registered before binding; a false result means the session is no longer usable, so
            // it is ended and nothing is bound.
            if (!guard.register(token, server)) {
                guard.endSession();
                return false;
            }
            // Must be set before bind() to take effect.
            server.setReuseAddress(true);
            server.bind(bindAddress != null
                    ? new InetSocketAddress(bindAddress, PORT)
                    : new InetSocketAddress(PORT));
        } catch (IOException e) {
            // Ends the session so a failed token does not stay current.
            guard.endSession();
            Log2.error(e, "HotspotForwarder", "hotspot listener bind failed on port " + PORT);
            return false;
        }
        // Set only after a successful bind. The accept thread is a daemon so it never keeps the
        // process alive.
        running = true;
        acceptThread = new Thread(new AcceptLoop(this, server, token, 1),
            "hotspot-forwarder-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        Log2.info(null, "HotspotForwarder", "HotspotForwarder bound on "
                + (bindAddress != null ? bindAddress : "0.0.0.0") + ":" + PORT);
        return true;
    }
}
