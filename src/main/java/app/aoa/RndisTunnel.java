/*
 * Implements Tunnel by listening on the phone's tethering address. open binds a one-shot server
 * socket, accepts the computer's TCP connection, reads its client id and keeps the socket. read
 * and write then pass codec frames, and close or reset shut whichever sockets exist. A lock guards
 * server, socket and closed, so a close from another thread can cancel an open at any step.
 */
package app.aoa;

import android.content.Context;

import app.core.ContextHolder;
import app.log.Log2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Locale;

/**
 * Tunnel over USB tethering (RNDIS): the phone is the computer's gateway on the tethering link, so
 * the computer connects to the phone's tethering address on {@link #PORT}. The phone waits up to
 * 15 s for that connection, reads the 4-byte client id and then exchanges codec frames on it.
 */
public final class RndisTunnel implements Tunnel {
    public static final int PORT = 41580;
    private static final int ACCEPT_TIMEOUT_MS = 15_000;

    /**
     * The computer's address on the tethering link, from the last accepted connection; hotspot
     * clients are forwarded to its relay there. Cleared when a new tunnel is built.
     */
    public static volatile InetAddress session;

    private ServerSocket server;
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Set by close and never cleared, so a closed instance cannot be opened again.
     */
    private boolean closed;

    /**
     * The IPv4 address of the USB tethering interface (rndis*, usb*, ncm*), or the CONFIG
     * rndis_bind_host setting when it is set.
     */
    public static InetAddress tetheringAddress(Context context) throws IOException {
        // A non-empty CONFIG rndis_bind_host wins over the interface scan; a null context skips
        // the prefs and goes straight to the scan.
        String configured = context == null ? null : context
                .getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getString("rndis_bind_host", null);
        if (configured != null && !configured.isEmpty()) {
            return InetAddress.getByName(configured);
        }
        // Takes the first up interface whose lowercase name starts with rndis, usb or ncm, and
        // from it the first non-loopback IPv4 address; an interface with only IPv6 addresses is
        // passed over.
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            String name = iface.getName() == null ? "" : iface.getName().toLowerCase(Locale.US);
            if (!iface.isUp() || !(name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm"))) {
                continue;
            }
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        throw new IOException("No USB tethering (RNDIS) interface with an IPv4 address");
    }

    @Override
    public void open() throws IOException {
        InetAddress bind = tetheringAddress(ContextHolder.context);
        ServerSocket listener = new ServerSocket();
        // Publishes the listener under the lock so that a concurrent close can shut it and break
        // the accept; a close that came first cancels before anything is bound.
        synchronized (this) {
            if (closed) {
                listener.close();
                throw new IOException("RNDIS tunnel cancelled");
            }
            server = listener;
        }
        try {
            // Lets the bind succeed while an earlier connection on the same port is still in
            // TIME_WAIT.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(bind, PORT));
            listener.setSoTimeout(ACCEPT_TIMEOUT_MS);
            Socket accepted;
            try {
                accepted = listener.accept();
            } catch (SocketTimeoutException e) {
                throw new SocketTimeoutException("Timed out waiting for the computer on "
                        + bind.getHostAddress() + ":" + PORT);
            }
            synchronized (this) {
                // Stored before the closed check, so when a close raced the accept, the catch
                // block's close still finds and shuts this socket.
                socket = accepted;
                if (closed) {
                    throw new IOException("RNDIS tunnel cancelled");
                }
            }
            accepted.setTcpNoDelay(true);
            input = accepted.getInputStream();
            output = accepted.getOutputStream();
            // The 4-byte id must arrive within 15 s; the timeout is then cleared so that frame
            // reads can block indefinitely.
            accepted.setSoTimeout(ACCEPT_TIMEOUT_MS);
            int id = new DataInputStream(input).readInt();
            accepted.setSoTimeout(0);
            session = accepted.getInetAddress();
            Log2.info(null, "RndisTunnel", "Connected to " + session.getHostAddress()
                    + " relay clientId #" + (id & 0xffffffffL));
        } catch (IOException e) {
            // Any failure closes everything opened so far and marks the instance closed.
            close();
            throw e;
        } finally {
            try {
                // Only one connection is accepted per tunnel, and the listener is always closed
                // once open ends.
                listener.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public int read(byte[] packet) throws IOException {
        // Requires a successful open first.
        return TunnelFrameCodec.readFrame(input, packet);
    }

    @Override
    public void write(byte[] packet, int length) throws IOException {
        output.write(TunnelFrameCodec.encrypt(packet, length));
    }

    @Override
    public void close() {
        ServerSocket listener;
        Socket current;
        synchronized (this) {
            closed = true;
            listener = server;
            current = socket;
        }
        try {
            if (listener != null) {
                listener.close();
            }
            if (current != null) {
                current.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Same as close; the provider calls reset to abort an open or a read in progress.
     */
    @Override
    public void reset() {
        close();
    }
}
