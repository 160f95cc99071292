/*
 * Tunnel that reaches the Wi-Fi gateway over TCP at HotspotForwarder.PORT. open publishes its
 * socket under the lock so that close from another thread can cancel it. It then discovers the
 * gateway twice, checks it against the optional monitor, binds the socket to that network,
 * connects, reads the 4-byte client id and sends an identity message. input and output are set
 * only once connected, so read and write, which pass through TunnelFrameCodec, depend on open.
 * Progress goes into the static stage string, and any failure closes the socket and is thrown
 * unchecked as a GatewayException.
 */
package app.aoa;

import android.content.Context;
import android.os.Build;

import app.log.Log2;

import com.zalreza.solbelia.net.MainService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Tunnel to a Wi-Fi gateway over a VPN-protected TCP socket. */
public final class WifiGatewayTunnel implements Tunnel {
    public final Context context;
    public final MainService service;
    public volatile GatewayCandidate candidate;
    public WifiGatewayMonitor monitor;
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    public boolean closed;
    /**
     * Static, so every instance shares it; it holds the latest progress or failure text from
     * whichever open wrote last.
     */
    public static volatile String stage = "not_attempted";

    public WifiGatewayTunnel(Context context, MainService service) {
        this.context = context;
        this.service = service;
    }

    /** Reads the 4-byte big-endian relay client id, giving up after 8 seconds. */
    public static int readClientId(Socket socket) throws IOException {
        // 8000 ms expressed in nanoseconds.
        long deadline = System.nanoTime() + 8000L * 1000000L;
        byte[] buffer = new byte[4];
        int offset = 0;
        InputStream in = socket.getInputStream();
        while (offset < 4) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0)
                throw new SocketTimeoutException("Wi-Fi relay clientId handshake timed out");
            // Each read gets the time left, rounded up to whole milliseconds: 1.5 ms remaining
            // becomes 2. The floor of 1 keeps out 0, which would mean no timeout.
            socket.setSoTimeout(
                (int) Math.max(1, (remaining + 999_999) / 1_000_000));
            // Partial reads accumulate until all 4 bytes have arrived.
            int read = in.read(buffer, offset, 4 - offset);
            if (read < 0)
                throw new EOFException("Wi-Fi gateway closed before relay clientId");
            offset += read;
        }
        // Later frame reads then block without a timeout.
        socket.setSoTimeout(0);
        return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16)
            | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
    }

    @Override
    public int read(byte[] out) throws IOException {
        return TunnelFrameCodec.readFrame(input, out);
    }

    @Override
    public void write(byte[] packet, int len) throws IOException {
        output.write(TunnelFrameCodec.encrypt(packet, len));
    }

    @Override
    public void close() {
        // The socket is taken under the lock and closed outside it; the closed flag also makes any
        // later open fail as cancelled.
        Socket current;
        synchronized (this) {
            closed = true;
            current = socket;
        }
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {}
        }
    }

    @Override
    public void reset() {
        close();
    }

    public void sendIdentity() throws IOException {
        String model = Build.MODEL;
        if (model == null) model = "Android";
        byte[] modelBytes = model.getBytes("UTF-8");
        // "FCIDa" prefix followed by the device model
        byte[] prefix = TunnelFrameCodec.IDENTITY;
        // The identity is the prefix followed by the UTF-8 model, encrypted and written in a
        // single call.
        byte[] identity = new byte[prefix.length + modelBytes.length];
        System.arraycopy(prefix, 0, identity, 0, prefix.length);
        System.arraycopy(modelBytes, 0, identity, prefix.length, modelBytes.length);
        output.write(TunnelFrameCodec.encrypt(identity, identity.length));
    }

    @Override
    public void open() {
        Socket created = new Socket();
        synchronized (this) {
            // If close came first, the fresh socket is closed and open fails as cancelled.
            if (closed) {
                try {
                    created.close();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                throw sneakyThrow(new IOException("Wi-Fi gateway connection cancelled"));
            }
            // Publishing the socket before discovery lets close abort a connect or handshake in
            // progress.
            socket = created;
        }
        // This local stage shadows the static field: the short name goes into GatewayException,
        // while the static field gets the full text.
        String stage = "discovery";
        String endpoint = "unavailable";
        String path = "";
        try {
            WifiGatewayTunnel.stage = "stage=discovery";
            GatewayCandidate selected = TunnelFactory.findWifiGateway(context);
            endpoint = selected.gateway.getHostAddress() + ":" + HotspotForwarder.PORT;
            path = " interface=" + selected.interfaceName
                + " addresses=" + selected.addresses;
            synchronized (this) {
                if (closed)
                    throw new IOException("Wi-Fi gateway connection cancelled");
                candidate = selected;
            }
            WifiGatewayMonitor currentMonitor = monitor;
            // Without a monitor, this check is skipped.
            if (currentMonitor != null && !currentMonitor.isStillValid(selected))
                throw new NoRouteToHostException(
                    "Wi-Fi gateway route changed during discovery");
            // A second discovery must yield the same gateway; otherwise the route is treated as
            // unsettled and open fails.
            GatewayCandidate rediscovered = TunnelFactory.findWifiGateway(context);
            if (!TunnelFactory.sameGateway(selected, rediscovered))
                throw new NoRouteToHostException(
                    "Wi-Fi gateway selection changed during discovery");
            stage = "connect";
            WifiGatewayTunnel.stage = "stage=connect endpoint=" + endpoint + path;
            // Order: bind to any local port, protect, bind to the selected network, then connect
            // with an 8 s timeout.
            created.bind(new InetSocketAddress(0));
            if (!service.protect(created))
                throw new IOException("Wi-Fi gateway VPN socket protection denied");
            // Network.bindSocket sends this socket's traffic over the selected network rather than
            // the default one.
            selected.network.bindSocket(created);
            created.setTcpNoDelay(true);
            created.connect(new InetSocketAddress(selected.gateway, HotspotForwarder.PORT), 8000);
            input = created.getInputStream();
            output = created.getOutputStream();
            stage = "handshake";
            WifiGatewayTunnel.stage = "stage=handshake endpoint=" + endpoint + path;
            int clientKey = readClientId(created);
            sendIdentity();
            WifiGatewayTunnel.stage = "stage=connected endpoint=" + endpoint + path;
            Log2.info(null, "WifiClientTunnel",
                "Connected to Wi-Fi gateway " + endpoint + " relay clientId=" + clientKey);
        } catch (IOException ex) {
            // The reason reads like "Wi-Fi gateway stage=connect endpoint=<host>:<port>
            // interface=... error=SocketTimeoutException: ..." and becomes both the static stage
            // and the exception message.
            String reason = "Wi-Fi gateway stage=" + stage + " endpoint=" + endpoint
                + path + " error=" + ex.getClass().getSimpleName() + ": "
                + ex.getMessage();
            WifiGatewayTunnel.stage = reason;
            try {
                created.close();
            } catch (IOException ignored) {}
            throw sneakyThrow(new GatewayException(ex, stage, reason));
        } catch (SecurityException ex) {
            String reason = "Wi-Fi gateway stage=" + stage + " endpoint=" + endpoint
                + path + " error=" + ex.getClass().getSimpleName() + ": "
                + ex.getMessage();
            WifiGatewayTunnel.stage = reason;
            try {
                created.close();
            } catch (IOException ignored) {}
            throw sneakyThrow(new GatewayException(ex, stage, reason));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
