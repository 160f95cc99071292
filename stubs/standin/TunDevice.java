// Stand-in for the VPN TUN interface that VpnService.Builder.establish returns on a phone: the app gets a
// blocking read/write descriptor (appDescriptor, see SocketPair); this side plays the phone's network
// stack: inject() hands the VPN a packet as if a phone app had sent it, and received() gives the packets
// the VPN wrote to the TUN (what the phone's apps would receive). Packets are IPv4, framed on the stream
// by their total length, one packet per write as a TUN delivers them.
package standin;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One TUN interface: inject(packet), nextPacket(timeout), close(). */
public final class TunDevice {
    /** The newest TUN built, for tests that reach it through the app's own start path. */
    public static volatile TunDevice current;

    public final SocketPair pair;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final Thread reader;

    public TunDevice() throws IOException {
        pair = new SocketPair();
        reader = new Thread(this::readLoop, "tun-standin");
        reader.setDaemon(true);
        reader.start();
        current = this;
    }

    /**
     * Reads on this descriptor return whatever bytes the stream holds, unlike a TUN read, which
     * gives exactly one whole packet and cuts off whatever does not fit the buffer; here a buffer
     * smaller than a packet gets the rest on the next read.
     */
    public FileDescriptor appDescriptor() {
        return pair.appDescriptor;
    }

    /** Sends one IPv4 packet into the VPN, as a phone app's outgoing packet. */
    public synchronized void inject(byte[] packet) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        while (buffer.hasRemaining()) {
            pair.device.write(buffer);
        }
        // A TUN read returns one packet; a short pause keeps the stream from merging two.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The next packet the VPN wrote to the TUN, or null after the timeout. */
    public byte[] nextPacket(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isClosed() {
        return pair.isClosed();
    }

    public void close() {
        pair.close();
        if (current == this) {
            current = null;
        }
    }

    private void readLoop() {
        ByteBuffer header = ByteBuffer.allocate(4);
        try {
            while (true) {
                header.clear();
                if (!readFully(header)) {
                    return;
                }
                int total = ((header.get(2) & 0xff) << 8) | (header.get(3) & 0xff);
                // A real TUN also carries IPv6 packets, while here the first IPv6 or malformed
                // packet the VPN writes stops this reader for good, so nothing written after it
                // ever reaches received.
                if ((header.get(0) & 0xf0) != 0x40 || total < 20) {
                    // Not IPv4: nothing after it can be framed any more.
                    return;
                }
                ByteBuffer packet = ByteBuffer.allocate(total);
                packet.put(header.array());
                if (!readFully(packet)) {
                    return;
                }
                received.add(packet.array());
            }
        } catch (IOException e) {
            // The TUN was closed.
        }
    }

    private boolean readFully(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (pair.device.read(buffer) < 0) {
                return false;
            }
        }
        return true;
    }
}
