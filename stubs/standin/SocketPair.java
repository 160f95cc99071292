// Stand-in for a connected descriptor pair the Android host hands out (the VPN TUN descriptor of
// VpnService.Builder.establish, the USB accessory descriptor of UsbManager.openAccessory): a connected
// pair of UNIX stream sockets, one end exposed as a java.io.FileDescriptor the app reads and writes like
// the real descriptor, the other end kept as a channel for the stand-in that plays the device.
package standin;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/** A connected socket pair: {@link #appDescriptor} for the app, {@link #device} for the stand-in. */
public final class SocketPair {
    public final SocketChannel app;
    public final SocketChannel device;
    /**
     * Unlike the ParcelFileDescriptor that VpnService.Builder.establish and
     * UsbManager.openAccessory return, this is a bare java.io.FileDescriptor that the app channel
     * keeps owning, so it stays valid only while this pair is referenced, and it is ended through
     * close() here rather than by closing a descriptor wrapper.
     */
    public final FileDescriptor appDescriptor;
    private volatile boolean closed;

    public SocketPair() throws IOException {
        Path dir = Files.createTempDirectory("socketpair");
        if (dir.toString().length() > 90) {
            // A UNIX socket path is limited to about 108 bytes.
            Files.delete(dir);
            dir = Files.createTempDirectory(Path.of("/tmp"), "sp");
        }
        Path path = dir.resolve("s");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            SocketChannel client = SocketChannel.open(StandardProtocolFamily.UNIX);
            client.connect(UnixDomainSocketAddress.of(path));
            app = server.accept();
            device = client;
        } finally {
            Files.deleteIfExists(path);
            Files.deleteIfExists(dir);
        }
        appDescriptor = descriptorOf(app);
    }

    /**
     * The descriptor inside a JDK socket channel. The channel keeps owning it (and must stay
     * referenced, or its cleaner closes the descriptor).
     */
    static FileDescriptor descriptorOf(SocketChannel channel) throws IOException {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Class<?> type = channel.getClass();
            Field fd = null;
            while (type != null && fd == null) {
                try {
                    fd = type.getDeclaredField("fd");
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
            if (fd == null) {
                throw new IOException("no descriptor field in " + channel.getClass());
            }
            long offset = (long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, fd);
            return (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, channel, offset);
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot reach the socket descriptor", e);
        }
    }

    /**
     * The stand-in end as a stream. Unlike Channels.newInputStream, reads here do not hold the
     * channel's blocking lock, so the other direction can be written meanwhile.
     */
    public InputStream deviceInput() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : device.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    public OutputStream deviceOutput() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    device.write(buffer);
                }
            }
        };
    }

    /**
     * Ends the app end, as the app closing its descriptor or the device going away does: a read
     * blocked on it returns and its writes fail; the device end reads what was written before,
     * then end-of-stream, and its writes fail.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            app.shutdownInput();
        } catch (IOException ignored) {
        }
        try {
            app.shutdownOutput();
        } catch (IOException ignored) {
        }
        try {
            app.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
