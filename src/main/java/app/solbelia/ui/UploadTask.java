/*
 * One upload worker in a speed test. It repeatedly POSTs payload bytes to the server's /__up path
 * and stores the rate the server reports in its own slot of a shared AtomicLongArray. Workers
 * share the cancelled flag and the fragment's running field, and either one can end the loop.
 */
package app.solbelia.ui;

import com.zalreza.solbelia.fragment.TestSpeedFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongArray;

public final class UploadTask implements Runnable {
    public final TestSpeedFragment fragment;
    public final AtomicBoolean cancelled;
    public final byte[] payload;
    public final AtomicLongArray results;
    public final int index;
    public UploadTask(TestSpeedFragment fragment, AtomicBoolean cancelled,
               byte[] payload, AtomicLongArray results, int index) {
        this.fragment = fragment;
        this.cancelled = cancelled;
        this.payload = payload;
        this.results = results;
        this.index = index;
    }
    @Override
    public final void run() {
        TestSpeedFragment fragment = this.fragment;
        AtomicBoolean cancelled = this.cancelled;
        byte[] payload = this.payload;
        AtomicLongArray results = this.results;
        int index = this.index;
        // Each pass is one request. Exceptions are swallowed and the next pass opens a new
        // connection, so only cancelled or running end the loop.
        while (!cancelled.get() && fragment.running) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fragment.serverUrl + "/__up").openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Chunk length 0 selects the default chunk size, so the body streams without a
                // preset length.
                connection.setChunkedStreamingMode(0);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(25000);
                OutputStream outputStream = connection.getOutputStream();
                long sent = 0;
                long maxBytes = 1500000L;
                // Up to 1,500,000 bytes go out in slices of at most 65536: 22 full slices, then
                // one of 58,208. Every slice starts at offset 0, so payload must hold at least
                // 65536 bytes.
                while (!cancelled.get() && fragment.running && sent < maxBytes) {
                    int toWrite = (int) Math.min(65536, maxBytes - sent);
                    outputStream.write(payload, 0, toWrite);
                    sent += toWrite;
                }
                outputStream.flush();
                outputStream.close();
                // Reading the response code finishes the request before the header is read, even
                // when cancellation cut the body short.
                connection.getResponseCode();
                // the measured rate is read from delivery_rate in the server-timing header
                String serverTiming = connection.getHeaderField("server-timing");
                double rate = 0;
                if (serverTiming != null) {
                    int marker = serverTiming.indexOf("delivery_rate=");
                    if (marker >= 0) {
                        int start = marker + 14;
                        int end = start;
                        // Only the digits right after the marker are taken: delivery_rate=1234567
                        // gives 1234567, and delivery_rate=12.5 gives 12.
                        while (end < serverTiming.length() && Character.isDigit(serverTiming.charAt(end))) {
                            end++;
                        }
                        if (end > start) {
                            try {
                                rate = Double.parseDouble(serverTiming.substring(start, end));
                            } catch (Exception e) {
                                rate = 0;
                            }
                        }
                    }
                }
                // A zero or missing rate keeps the slot's earlier value; a positive rate replaces
                // it rather than adding to it.
                if (rate > 0) {
                    results.set(index, (long) rate);
                }
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
