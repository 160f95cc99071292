/*
 * Runs one blocking accept loop per forwarder session and hands each accepted client to forward.
 * Every socket is registered with the forwarder's guard under the session id. The loop ends when
 * the listener closes, the forwarder stops running, or a registration is refused. Counters on
 * ReportSession track how many clients were handled and how many forwarded socket pairs are live.
 */
package app.log;

import android.content.Context;

import app.aoa.AoaMux;
import app.aoa.Endpoints;
import app.aoa.ForwardTask;
import app.aoa.HotspotForwarder;
import app.aoa.ReportSession;
import app.aoa.RndisTunnel;
import app.aoa.TunnelConfigHolder;
import app.core.ContextHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The accept thread of a HotspotForwarder (kind 1): each client that connects to the hotspot
 * port gets its own path to the computer's relay, as long as the forwarder's session is current
 * and it owns the port (ReportSession.configFor). With an AOA session the client becomes a
 * secondary mux channel; otherwise a protected socket is connected to the computer's relay and
 * two ForwardTasks pump the bytes (closing either end closes both).
 */
public final class AcceptLoop implements Runnable {
    /** The computer relay's TCP port; adb reverse tcp:31416 tcp:31416 maps it on the phone. */
    public static final int DEFAULT_RELAY_PORT = 31416;
    /**
     * Bounds each relay connect, so an unreachable address fails after eight seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 8_000;

    public final HotspotForwarder forwarder;
    public final ServerSocket server;
    public final long session;
    public final int kind;

    public AcceptLoop(HotspotForwarder forwarder, ServerSocket server, long session, int kind) {
        this.forwarder = forwarder;
        this.server = server;
        this.session = session;
        this.kind = kind;
    }

    /**
     * Where forwarded clients go when there is no AOA session: CONFIG pc_relay_host and
     * pc_relay_port, else the computer of the current RNDIS link, else 127.0.0.1 (adb reverse).
     */
    public static InetSocketAddress relayAddress(Context context) throws IOException {
        // Preferences take priority; without a context, only the RNDIS address, loopback and the
        // default port apply.
        String host = null;
        int port = DEFAULT_RELAY_PORT;
        if (context != null) {
            host = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getString("pc_relay_host", null);
            port = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getInt("pc_relay_port", DEFAULT_RELAY_PORT);
        }
        InetAddress address;
        if (host != null && !host.isEmpty()) {
            // getByName accepts a literal address or a host name; a name that does not resolve
            // throws UnknownHostException, which callers see as an IOException.
            address = InetAddress.getByName(host);
        } else if (RndisTunnel.session != null) {
            address = RndisTunnel.session;
        } else {
            address = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        }
        // The port comes from CONFIG even when the host falls back, so a custom port also applies
        // to the RNDIS or loopback address.
        return new InetSocketAddress(address, port);
    }

    @Override
    public void run() {
        // running is checked before each accept, so a stop that arrives during a blocking accept
        // takes effect only after that accept returns or throws.
        while (forwarder.running) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                // The session ended and closed the listener.
                break;
            }
            // Registered so that ending the session closes the client too; a stale session has
            // already closed it.
            if (!forwarder.guard.register(session, client)) {
                // A refused registration means the session is over, so the loop stops instead of
                // serving clients for a stale session.
                break;
            }
            // Ownership is checked per client, so a session that is no longer current refuses new
            // clients while its loop keeps running.
            TunnelConfigHolder config = forwarder.configFor(session);
            if (config == null) {
                Log2.info(null, "HotspotForwarder", "client refused: forwarder not current");
                forwarder.guard.unregister(client);
                continue;
            }
            try {
                forward(client);
            } catch (IOException e) {
                Log2.warn(e, "HotspotForwarder", "cannot forward hotspot client "
                        + client.getRemoteSocketAddress());
                forwarder.guard.unregister(client);
            }
        }
    }

    private void forward(final Socket client) throws IOException {
        // Disables Nagle's algorithm so small interactive packets are sent at once.
        client.setTcpNoDelay(true);
        // Counted for both the AOA path and the socket path.
        ReportSession.instance.handledConnections.incrementAndGet();
        AoaMux mux = AoaMux.getActive();
        if (mux != null) {
            // With an active mux the client shares the AOA link, no relay socket is opened, and
            // the client stays registered with the guard.
            int channel = mux.openSecondary(client);
            Log2.info(null, "HotspotForwarder", "client " + client.getRemoteSocketAddress()
                    + " on AOA channel " + channel);
            return;
        }
        final Socket pc = new Socket();
        // Kept out of the VPN, so the connection reaches the computer directly.
        forwarder.protect(pc);
        // Registered before connecting, so ending the session covers this socket even while
        // connect is still blocking.
        if (!forwarder.guard.register(session, pc)) {
            throw new IOException("forwarder session ended");
        }
        try {
            pc.connect(relayAddress(ContextHolder.context), CONNECT_TIMEOUT_MS);
            pc.setTcpNoDelay(true);
        } catch (IOException e) {
            // On a failed connect this method removes pc, and run removes the client when the
            // exception reaches it.
            forwarder.guard.unregister(pc);
            throw e;
        }
        Log2.info(null, "HotspotForwarder", "client " + client.getRemoteSocketAddress()
                + " forwarded to " + pc.getRemoteSocketAddress());
        final ForwardTask up = new ForwardTask(forwarder, client, pc, 0);
        ForwardTask down = new ForwardTask(forwarder, pc, client, 1);
        // secondaries counts live forwarded pairs: it rises before the pumps start and falls only
        // when the upstream pump ends.
        ReportSession.instance.secondaries.incrementAndGet();
        Endpoints.pool.execute(() -> {
            try {
                up.run();
            } finally {
                ReportSession.instance.secondaries.decrementAndGet();
                forwarder.guard.unregister(client);
                forwarder.guard.unregister(pc);
            }
        });
        // The downstream pump runs on the shared pool with no cleanup of its own.
        Endpoints.pool.execute(down);
    }
}
