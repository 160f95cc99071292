package app.relay;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.aoa.UsbHostTunnel;

import java.io.IOException;
import java.io.InputStream;

/**
 * The byte stream a USB host tunnel reads frames from (kind 2): bulk IN transfers on the
 * tunnel's endpoint fill a 16 KiB buffer that reads are served from. A transfer that ends with
 * its timeout is retried (the device just had nothing to send); one that fails early is an error.
 */
public final class RelayReader extends InputStream {
    private static final int TRANSFER_TIMEOUT_MS = 1_000;

    public final int kind;
    public final UsbHostTunnel tunnel;
    private final byte[] buffer = new byte[16384];
    private int limit;
    private int position;

    public RelayReader(int kind, UsbHostTunnel tunnel) {
        this.kind = kind;
        this.tunnel = tunnel;
    }

    @Override
    public int read() throws IOException {
        while (position >= limit) {
            fill();
        }
        return buffer[position++] & 0xff;
    }

    @Override
    public int read(byte[] out, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        while (position >= limit) {
            fill();
        }
        int count = Math.min(length, limit - position);
        System.arraycopy(buffer, position, out, offset, count);
        position += count;
        return count;
    }

    private void fill() throws IOException {
        UsbDeviceConnection connection = (UsbDeviceConnection) tunnel.connectionOrGatewayForwarder;
        UsbEndpoint endpoint = (UsbEndpoint) tunnel.inEndpointOrActiveForwarder;
        if (connection == null || endpoint == null) {
            throw new IOException("USB disconnected: host tunnel closed");
        }
        long started = System.nanoTime();
        int read = connection.bulkTransfer(endpoint, buffer, 0, buffer.length, TRANSFER_TIMEOUT_MS);
        if (read < 0) {
            if ((System.nanoTime() - started) / 1_000_000L >= TRANSFER_TIMEOUT_MS - 50) {
                return;
            }
            throw new IOException("bulkTransfer IN failed");
        }
        position = 0;
        limit = read;
    }
}
