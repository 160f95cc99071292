// Stand-in for the computer-side peer of the tunnel (the relay program on the PC). It speaks the app's
// tunnel protocol: on every new byte stream it sends a 4-byte big-endian client id, then exchanges frames
// in the format of app.aoa.TunnelFrameCodec (sync magic C7 1D, flags, u16 length, body; AES-256-GCM with
// the SHA-256 of the shared tunnel secret when one is given, plaintext otherwise) - written here on its own
// from that format, with its own secret. It recognises the phone's identity record ("FCIDa" + model) and
// the session control records (00 'C' 'T' 'R' 'L' 01, a code byte - 0 graceful close, 1..5 connected -
// and the 64-hex session id), and answers IPv4 packets so traffic flows both ways: ICMP echo requests get
// echo replies, UDP datagrams are echoed back, TCP segments are answered with a reset. Transports: TCP
// relay port (what adb reverse leads to, and where hotspot clients are forwarded), the Wi-Fi gateway port
// 41579, a connection it dials itself (RNDIS: the phone listens on the tethering link), the AOA host side
// of the USB accessory mux, and the vendor-class USB device the phone hosts. Loopback unless told otherwise.
package standin;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The computer-side peer: listenRelay/listenGateway/dial/aoaHost/usbDevice, events(), stop(). */
public final class PcPeer {
    public static final int RNDIS_PORT = 41580;
    static final int MAGIC_0 = 0xC7;
    static final int MAGIC_1 = 0x1D;
    static final int MAX_PACKET = 16384;
    static final byte[] IDENTITY = {'F', 'C', 'I', 'D', 'a'};
    static final byte[] RECORD = {0x00, 'C', 'T', 'R', 'L', 0x01};
    static final int RECORD_LENGTH = RECORD.length + 1 + 64;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextClientId = new AtomicInteger(1);
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pc-peer");
        t.setDaemon(true);
        return t;
    });
    private final List<Closeable> resources = new CopyOnWriteArrayList<>();
    /** Every session so far, newest last. */
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    /**
     * What happened, in order: "session <transport> #id", "identity #id <model>", "connected #id code=N
     * <session id>", "close #id <session id>", "ended #id <reason>", "hello <nonce hex>",
     * "aoa-open ch=N", "aoa-close ch=N".
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private volatile boolean stopped;

    /** A null or empty secret makes both directions plaintext, as the app without tunnel_secret. */
    public PcPeer(String secret) {
        if (secret == null || secret.isEmpty()) {
            key = null;
        } else {
            try {
                key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                        .digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the peer on its own: {@code --relay PORT} (default 31416), {@code --gateway PORT} (Wi-Fi
     * gateway listener on loopback, off unless given), {@code --secret S}. Prints its events.
     */
    public static void main(String[] args) throws Exception {
        int relay = 31416;
        int gateway = -1;
        String secret = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--relay".equals(args[i])) {
                relay = Integer.parseInt(args[i + 1]);
            } else if ("--gateway".equals(args[i])) {
                gateway = Integer.parseInt(args[i + 1]);
            } else if ("--secret".equals(args[i])) {
                secret = args[i + 1];
            }
        }
        PcPeer peer = new PcPeer(secret);
        System.out.println("relay on 127.0.0.1:" + peer.listenRelay(relay));
        if (gateway >= 0) {
            System.out.println("gateway on 127.0.0.1:" + peer.listenGateway(InetAddress.getLoopbackAddress(), gateway));
        }
        while (true) {
            System.out.println(peer.events.take());
        }
    }

    // ---- transports -------------------------------------------------------------------------

    /** Accepts relay clients on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int listenRelay(int port) throws IOException {
        return listen(InetAddress.getLoopbackAddress(), port, "relay");
    }

    /** Accepts Wi-Fi gateway clients, as a sharing phone does on its gateway address, port 41579. */
    public int listenGateway(InetAddress address, int port) throws IOException {
        return listen(address, port, "gateway");
    }

    private int listen(InetAddress address, int port, String transport) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        resources.add(server);
        threads.execute(() -> {
            while (!stopped) {
                try {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    resources.add(socket);
                    start(transport, socket.getInputStream(), socket.getOutputStream(), socket);
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /**
     * Connects to the phone's RNDIS listener (host:port), retrying until it accepts or the timeout
     * passes, and runs a session on it.
     */
    public Session dial(String host, int port, long timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        IOException last = null;
        while (System.currentTimeMillis() < deadline && !stopped) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), 1000);
                socket.setTcpNoDelay(true);
                resources.add(socket);
                return start("rndis", socket.getInputStream(), socket.getOutputStream(), socket);
            } catch (IOException e) {
                last = e;
                socket.close();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last != null ? last : new IOException("dial timed out");
    }

    /** Runs the AOA host side of the accessory mux on the accessory byte stream. */
    public AoaHost aoaHost(InputStream fromPhone, OutputStream toPhone) {
        AoaHost host = new AoaHost(fromPhone, toPhone);
        threads.execute(host);
        return host;
    }

    /**
     * Runs a session as the phone's vendor-class USB device: each write towards the phone is one
     * bulk IN transfer (the client id is a 4-byte transfer of its own).
     */
    public UsbLink usbDevice() {
        UsbLink link = new UsbLink();
        link.session = start("usb", link.fromPhone, link.toPhoneStream(), link);
        return link;
    }

    public void stop() {
        stopped = true;
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException ignored) {
            }
        }
        threads.shutdownNow();
    }

    /** The next event, or null after the timeout. */
    public String nextEvent(long timeoutMillis) throws InterruptedException {
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Waits for an event starting with {@code prefix}, skipping others; null after the timeout. */
    public String awaitEvent(String prefix, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long left;
        while ((left = deadline - System.currentTimeMillis()) > 0) {
            String event = events.poll(left, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    private Session start(String transport, InputStream in, OutputStream out, Closeable link) {
        Session session = new Session(nextClientId.getAndIncrement(), transport, in, out, link);
        sessions.add(session);
        events.add("session " + transport + " #" + session.clientId);
        threads.execute(session);
        return session;
    }

    // ---- one client ---------------------------------------------------------------------------

    /** One relay client: client id, then frames until the stream ends or a close record arrives. */
    public final class Session implements Runnable {
        public final int clientId;
        public final String transport;
        public final InputStream in;
        public final OutputStream out;
        public final Closeable link;
        public volatile String identity;
        public volatile String closedSessionId;
        public volatile int connectedCode = -1;
        public volatile boolean ended;
        public final AtomicLong packetsIn = new AtomicLong();

        Session(int clientId, String transport, InputStream in, OutputStream out, Closeable link) {
            this.clientId = clientId;
            this.transport = transport;
            this.in = in;
            this.out = out;
            this.link = link;
        }

        @Override
        public void run() {
            String reason = "eof";
            try {
                synchronized (out) {
                    out.write(new byte[] {(byte) (clientId >> 24), (byte) (clientId >> 16),
                            (byte) (clientId >> 8), (byte) clientId});
                    out.flush();
                }
                byte[] packet = new byte[MAX_PACKET];
                while (!stopped) {
                    int length = readFrame(in, packet);
                    handle(packet, length);
                    if (closedSessionId != null) {
                        reason = "close record";
                        break;
                    }
                }
            } catch (IOException e) {
                reason = String.valueOf(e.getMessage());
            } finally {
                ended = true;
                events.add("ended #" + clientId + " " + reason);
                // After a close record the phone ends the link itself (on AOA with its own CLOSE).
                try {
                    if (closedSessionId == null) {
                        link.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        /** Sends one packet to the phone as a frame. */
        public void send(byte[] packet, int length) throws IOException {
            byte[] frame = encode(packet, length);
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        }

        private void handle(byte[] packet, int length) throws IOException {
            if (startsWith(packet, length, IDENTITY)) {
                identity = new String(packet, IDENTITY.length, length - IDENTITY.length, StandardCharsets.UTF_8);
                events.add("identity #" + clientId + " " + identity);
                return;
            }
            if (length == RECORD_LENGTH && startsWith(packet, length, RECORD)) {
                int code = packet[RECORD.length] & 0xff;
                String sessionId = new String(packet, RECORD.length + 1, 64, StandardCharsets.US_ASCII);
                if (code == 0) {
                    closedSessionId = sessionId;
                    events.add("close #" + clientId + " " + sessionId);
                } else {
                    connectedCode = code;
                    events.add("connected #" + clientId + " code=" + code + " " + sessionId);
                }
                return;
            }
            packetsIn.incrementAndGet();
            byte[] reply = Ipv4Answer.answer(packet, length);
            if (reply != null) {
                send(reply, reply.length);
            }
        }
    }

    static boolean startsWith(byte[] packet, int length, byte[] prefix) {
        if (length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (packet[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    // ---- frames -------------------------------------------------------------------------------

    byte[] encode(byte[] packet, int length) throws IOException {
        if (key == null) {
            byte[] frame = new byte[5 + length];
            header(frame, 0, length);
            System.arraycopy(packet, 0, frame, 5, length);
            return frame;
        }
        int body = 12 + length + 16;
        byte[] frame = new byte[5 + body];
        header(frame, 1, body);
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        System.arraycopy(nonce, 0, frame, 5, 12);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(frame, 0, 5);
            cipher.doFinal(packet, 0, length, frame, 17);
        } catch (GeneralSecurityException e) {
            throw new IOException("peer encryption failed", e);
        }
        return frame;
    }

    private static void header(byte[] frame, int flags, int body) {
        frame[0] = (byte) MAGIC_0;
        frame[1] = (byte) MAGIC_1;
        frame[2] = (byte) flags;
        frame[3] = (byte) (body >> 8);
        frame[4] = (byte) body;
    }

    int readFrame(InputStream in, byte[] out) throws IOException {
        int first = in.read();
        if (first < 0) {
            throw new EOFException("end of stream");
        }
        int second;
        while ((second = in.read()) >= 0 && !(first == MAGIC_0 && second == MAGIC_1)) {
            first = second;
        }
        if (second < 0) {
            throw new EOFException("end of stream");
        }
        byte[] header = {(byte) MAGIC_0, (byte) MAGIC_1, 0, 0, 0};
        readFully(in, header, 2, 3);
        int flags = header[2] & 0xff;
        int body = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        byte[] data = new byte[body];
        readFully(in, data, 0, body);
        if (flags == 0) {
            if (key != null) {
                throw new IOException("plaintext frame while a secret is set");
            }
            System.arraycopy(data, 0, out, 0, body);
            return body;
        }
        if (key == null || flags != 1 || body <= 28) {
            throw new IOException("unexpected encrypted frame");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            cipher.updateAAD(header);
            return cipher.doFinal(data, 12, body - 12, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IOException("frame authentication failed", e);
        }
    }

    static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int read = in.read(buffer, offset + done, length - done);
            if (read < 0) {
                throw new EOFException("end of stream");
            }
            done += read;
        }
    }

    // ---- AOA host side ------------------------------------------------------------------------

    /**
     * The USB host end of the accessory mux (F5 A5 | channel u16 LE | type | length u16 LE | payload):
     * answers every HELLO by echoing its nonce and starting a fresh channel-0 session (dropping the
     * earlier session and all secondary channels), gives each OPENed channel its own session, and
     * passes CLOSE both ways.
     */
    public final class AoaHost implements Runnable {
        public final InputStream fromPhone;
        public final OutputStream toPhone;
        private final Map<Integer, ChunkInputStream> channels = new ConcurrentHashMap<>();
        public volatile boolean ready;

        AoaHost(InputStream fromPhone, OutputStream toPhone) {
            this.fromPhone = fromPhone;
            this.toPhone = toPhone;
        }

        @Override
        public void run() {
            byte[] payload = new byte[65535];
            try {
                while (!stopped) {
                    int first = fromPhone.read();
                    if (first < 0) {
                        break;
                    }
                    if (first != 0xF5) {
                        continue;
                    }
                    int second = fromPhone.read();
                    if (second != 0xA5) {
                        continue;
                    }
                    byte[] head = new byte[5];
                    readFully(fromPhone, head, 0, 5);
                    int channel = (head[0] & 0xff) | ((head[1] & 0xff) << 8);
                    int type = head[2] & 0xff;
                    int length = (head[3] & 0xff) | ((head[4] & 0xff) << 8);
                    readFully(fromPhone, payload, 0, length);
                    byte[] data = Arrays.copyOf(payload, length);
                    if (type == 4 && channel == 0) {
                        events.add("hello " + hex(data));
                        for (ChunkInputStream stream : channels.values()) {
                            stream.close();
                        }
                        channels.clear();
                        ready = false;
                        writeFrame(0, 4, data, 0, length);
                        open(0);
                    } else if (type == 0) {
                        ChunkInputStream stream = channels.get(channel);
                        if (stream != null) {
                            stream.offer(data);
                        }
                    } else if (type == 5 && channel == 0) {
                        ready = true;
                    } else if (type == 1 && channel != 0) {
                        events.add("aoa-open ch=" + channel);
                        open(channel);
                    } else if (type == 2) {
                        events.add("aoa-close ch=" + channel);
                        ChunkInputStream stream = channels.remove(channel);
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
            } catch (IOException e) {
                // The accessory went away.
            } finally {
                for (ChunkInputStream stream : channels.values()) {
                    stream.close();
                }
                channels.clear();
            }
        }

        private void open(final int channel) {
            final ChunkInputStream stream = new ChunkInputStream();
            ChunkInputStream previous = channels.put(channel, stream);
            if (previous != null) {
                previous.close();
            }
            OutputStream out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (stream.closed) {
                        throw new IOException("AOA channel " + channel + " closed");
                    }
                    while (len > 0) {
                        int chunk = Math.min(len, 16377);
                        writeFrame(channel, 0, b, off, chunk);
                        off += chunk;
                        len -= chunk;
                    }
                }
            };
            Closeable end = () -> {
                if (channels.remove(channel, stream)) {
                    stream.close();
                    try {
                        writeFrame(channel, 2, new byte[0], 0, 0);
                    } catch (IOException ignored) {
                    }
                }
            };
            start("aoa ch=" + channel, stream, out, end);
        }

        /** Writes one mux frame towards the phone. */
        public void writeFrame(int channel, int type, byte[] data, int offset, int length) throws IOException {
            byte[] frame = new byte[7 + length];
            frame[0] = (byte) 0xF5;
            frame[1] = (byte) 0xA5;
            frame[2] = (byte) channel;
            frame[3] = (byte) (channel >> 8);
            frame[4] = (byte) type;
            frame[5] = (byte) length;
            frame[6] = (byte) (length >> 8);
            System.arraycopy(data, offset, frame, 7, length);
            synchronized (toPhone) {
                toPhone.write(frame);
                toPhone.flush();
            }
        }
    }

    // ---- USB device side ----------------------------------------------------------------------

    /**
     * The bulk endpoints of the stand-in USB device: the phone's OUT transfers go to fromPhone, its
     * IN transfers take chunks from toPhone (one write of the session = one chunk).
     */
    public static final class UsbLink implements Closeable {
        public final ChunkInputStream fromPhone = new ChunkInputStream();
        public final BlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
        public volatile Session session;
        public volatile boolean closed;
        private byte[] pending;
        private int pendingOffset;

        OutputStream toPhoneStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (closed) {
                        throw new IOException("USB device detached");
                    }
                    toPhone.add(Arrays.copyOfRange(b, off, off + len));
                }
            };
        }

        /** A bulk OUT transfer from the phone. */
        public int hostWrite(byte[] data, int offset, int length) {
            if (closed) {
                return -1;
            }
            fromPhone.offer(Arrays.copyOfRange(data, offset, offset + length));
            return length;
        }

        /** A bulk IN transfer to the phone: waits up to the timeout, -1 when nothing came. */
        public synchronized int hostRead(byte[] data, int offset, int length, int timeoutMillis) {
            if (closed) {
                return -1;
            }
            try {
                if (pending == null) {
                    pending = toPhone.poll(Math.max(1, timeoutMillis), TimeUnit.MILLISECONDS);
                    pendingOffset = 0;
                    if (pending == null) {
                        return -1;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            int count = Math.min(length, pending.length - pendingOffset);
            System.arraycopy(pending, pendingOffset, data, offset, count);
            pendingOffset += count;
            if (pendingOffset >= pending.length) {
                pending = null;
            }
            return count;
        }

        @Override
        public void close() {
            closed = true;
            fromPhone.close();
        }
    }

    /** An InputStream fed with chunks; close() ends it after what was queued. */
    public static final class ChunkInputStream extends InputStream {
        private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private byte[] current;
        private int offset;
        volatile boolean closed;

        public void offer(byte[] chunk) {
            if (!closed && chunk.length > 0) {
                chunks.add(chunk);
            }
        }

        @Override
        public void close() {
            closed = true;
            chunks.add(new byte[0]);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Unlike the InputStream contract, where a len of 0 returns 0 at once, a zero-length
            // read here blocks until a chunk or the close marker arrives whenever no unread bytes
            // remain in current.
            while (current == null || offset >= current.length) {
                try {
                    current = chunks.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
                offset = 0;
                if (current.length == 0) {
                    current = null;
                    chunks.add(new byte[0]);
                    return -1;
                }
            }
            int count = Math.min(len, current.length - offset);
            System.arraycopy(current, offset, b, off, count);
            offset += count;
            return count;
        }
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
