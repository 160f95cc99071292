// Stand-in for the diagnostic upload server that app.log.DiagUploader posts reports to (its code names a
// placeholder HTTPS host; CONFIG "diag_server_host" / "diag_server_port" point the app here, and a host
// other than the placeholder makes DiagUploadTask use plain HTTP with path /upload). Takes POST /upload
// with the report text as body (at most 512 KiB, as DiagUploadTask caps it) and the X-Diag-* metadata
// headers, stores each report with its metadata in memory and, when given a directory, on disk, and
// answers 200 {"ok":true,"id":N}. Loopback interface only.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Small working diagnostic server: start(), host()/port() for the CONFIG settings, reports(), stop(). */
public final class DiagServer extends LoopbackServer<DiagServer> {
    /** DiagUploadTask never sends more than 524288 bytes; a little room for the UTF-8 cut. */
    public static final int MAX_BODY = 524288 + 16;

    /** One stored report: its number, arrival time, the X-Diag-* headers (lower-case names) and text. */
    public static final class Report {
        public final int id;
        public final long receivedAt;
        public final Map<String, String> metadata;
        public final String body;

        Report(int id, long receivedAt, Map<String, String> metadata, String body) {
            this.id = id;
            this.receivedAt = receivedAt;
            this.metadata = metadata;
            this.body = body;
        }

        /** A metadata value by header name, e.g. "x-diag-trigger"; "" when absent. */
        public String get(String header) {
            String value = metadata.get(header.toLowerCase(Locale.US));
            return value == null ? "" : value;
        }
    }

    /** Where reports are also written (report-N.txt and report-N.meta), or null for memory only. */
    public final File directory;
    private final List<Report> reports = new ArrayList<>();
    /** Answers 503 to the next this-many uploads, so retry paths can be exercised. */
    private int failNext;

    /** Port 0 picks a free port; directory may be null. */
    public DiagServer(int port, File directory) throws IOException {
        super(port, "diag-server");
        this.directory = directory;
        server.createContext("/upload", this::upload);
    }

    /** The value for CONFIG "diag_server_host"; port() is the one for "diag_server_port". */
    public String host() {
        return "127.0.0.1";
    }

    public synchronized List<Report> reports() {
        return Collections.unmodifiableList(new ArrayList<>(reports));
    }

    public synchronized void failNext(int count) {
        failNext = count;
    }

    private synchronized boolean takeFailure() {
        if (failNext > 0) {
            failNext--;
            return true;
        }
        return false;
    }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"ok\":false,\"error\":\"method\"}");
                return;
            }
            byte[] body = readBody(exchange.getRequestBody());
            if (body == null) {
                answer(exchange, 413, "{\"ok\":false,\"error\":\"too_large\"}");
                return;
            }
            if (takeFailure()) {
                answer(exchange, 503, "{\"ok\":false,\"error\":\"unavailable\"}");
                return;
            }
            Map<String, String> metadata = new TreeMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                String name = header.getKey().toLowerCase(Locale.US);
                if (name.startsWith("x-diag-") && !header.getValue().isEmpty()) {
                    metadata.put(name, header.getValue().get(0));
                }
            }
            Report report;
            synchronized (this) {
                report = new Report(reports.size() + 1, System.currentTimeMillis(), metadata,
                        new String(body, StandardCharsets.UTF_8));
                reports.add(report);
            }
            save(report, body);
            answer(exchange, 200, "{\"ok\":true,\"id\":" + report.id + "}");
        } finally {
            exchange.close();
        }
    }

    private void save(Report report, byte[] body) throws IOException {
        if (directory == null) {
            return;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        StringBuilder meta = new StringBuilder("received_at: " + report.receivedAt + "\n");
        for (Map.Entry<String, String> entry : report.metadata.entrySet()) {
            meta.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        Files.write(new File(directory, "report-" + report.id + ".meta").toPath(),
                meta.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(directory, "report-" + report.id + ".txt").toPath(), body);
    }

    /** The whole body, or null when it exceeds MAX_BODY. */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_BODY) {
                return null;
            }
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server until killed: {@code java standin.DiagServer [port [directory]]}. */
    public static void main(String[] args) throws Exception {
        DiagServer s = new DiagServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? new File(args[1]) : null);
        s.start();
        System.out.println("diagnostic server at " + s.host() + ":" + s.port() + " (POST /upload)");
        Thread.currentThread().join();
    }
}
