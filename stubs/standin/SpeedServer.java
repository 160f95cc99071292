// Stand-in for the speed-test server that TestSpeedFragment measures against (its code names a public
// host; CONFIG "speed_server_url" points the app here). Serves GET /__down?bytes=N (N bytes) and takes
// POST /__up (reads the whole body, answers with "server-timing: delivery_rate=<bytes per second>" over
// the body's whole transfer, from the request's arrival to its last byte),
// over plain HTTP on the loopback interface only.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/** Small working speed server: start(), url() for CONFIG "speed_server_url", stop(). */
public final class SpeedServer extends LoopbackServer<SpeedServer> {
    /** Largest download served per request. */
    public static final long MAX_DOWNLOAD = 100_000_000L;

    /** Bytes sent by /__down and taken by /__up since start. */
    public final AtomicLong bytesServed = new AtomicLong();
    public final AtomicLong bytesReceived = new AtomicLong();

    /** When the request handled on this thread arrived (System.nanoTime). */
    private static final ThreadLocal<Long> arrived = new ThreadLocal<>();

    /** Port 0 picks a free port. */
    public SpeedServer(int port) throws IOException {
        super(port, "speed-server");
        server.createContext("/__down", this::download);
        server.createContext("/__up", this::upload);
        // The server hands each request to the executor as it arrives: the upload's clock starts
        // there, since much of the body can be buffered before its handler runs.
        server.setExecutor(task -> {
            long at = System.nanoTime();
            executor.execute(() -> {
                arrived.set(at);
                task.run();
            });
        });
    }

    private void download(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long size = 0;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String part : query.split("&")) {
                    if (part.startsWith("bytes=")) {
                        try {
                            size = Long.parseLong(part.substring(6));
                        } catch (NumberFormatException e) {
                            size = -1;
                        }
                    }
                }
            }
            if (size < 0 || size > MAX_DOWNLOAD) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
            byte[] chunk = new byte[65536];
            try (OutputStream out = exchange.getResponseBody()) {
                long left = size;
                while (left > 0) {
                    int n = (int) Math.min(chunk.length, left);
                    out.write(chunk, 0, n);
                    left -= n;
                    bytesServed.addAndGet(n);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long received = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = exchange.getRequestBody()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    received += n;
                }
            }
            bytesReceived.addAndGet(received);
            double seconds = Math.max(1L, System.nanoTime() - arrived.get()) / 1e9;
            long rate = (long) (received / seconds);
            exchange.getResponseHeaders().set("server-timing", "delivery_rate=" + rate);
            exchange.sendResponseHeaders(200, -1);
        } finally {
            exchange.close();
        }
    }

    /** Runs the server until killed: {@code java standin.SpeedServer [port]}. */
    public static void main(String[] args) throws Exception {
        SpeedServer s = new SpeedServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("speed server at " + s.url());
        Thread.currentThread().join();
    }
}
