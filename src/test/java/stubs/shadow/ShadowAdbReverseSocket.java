// Robolectric stand-in for android.net.LocalSocket as adb reverse serves it on a phone: connecting to an
// abstract name that standin.AdbReverse maps (as "adb reverse localabstract:gnirehtet tcp:PORT" does)
// opens a TCP connection to 127.0.0.1:PORT on the computer side; any other name is refused like a missing
// reverse entry. Streams, timeouts, shutdown and close act on that connection.
package stubs.shadow;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import standin.AdbReverse;

@Implements(LocalSocket.class)
public class ShadowAdbReverseSocket {
    private Socket socket;
    private boolean closed;
    /**
     * getFileDescriptor hands out this descriptor, which is a new FileDescriptor and not the TCP
     * connection's own, unlike Android's LocalSocket, which gives the socket's own descriptor.
     */
    private final FileDescriptor descriptor = new FileDescriptor();

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    }

    /**
     * Here the timeout goes to the TCP connect, unlike Android's LocalSocket, whose connect with a
     * timeout throws UnsupportedOperationException.
     */
    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
        int port = endpoint.getNamespace() == LocalSocketAddress.Namespace.ABSTRACT
                ? AdbReverse.lookup(endpoint.getName()) : -1;
        if (port < 0) {
            throw new ConnectException("Connection refused");
        }
        // A second connect replaces the connection without complaint here, whereas Android's
        // LocalSocket throws IOException when it is already connected.
        Socket connection = new Socket();
        connection.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout);
        socket = connection;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected void setSoTimeout(int timeout) throws IOException {
        connected().setSoTimeout(timeout);
    }

    @Implementation
    protected int getSoTimeout() throws IOException {
        return connected().getSoTimeout();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null && socket.isConnected() && !closed;
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return socket == null || closed ? null : descriptor;
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        if (socket != null) {
            socket.close();
        }
    }

    private Socket connected() throws IOException {
        if (socket == null || closed) {
            throw new IOException("socket not connected");
        }
        return socket;
    }
}
