// Stand-in for the app's update server: the update description that XUpdate fetches through
// HttpUpdateService from https://www.appvendor.example/solbelia/update.json or its mirror
// https://solbelia-update.mirror.example/http/update (the code's placeholder hosts; CONFIG
// "update_url", read by UpdateHelper.updateUrl, points the app here), and the APK downloads it
// names. Plain HTTP on the loopback interface only. The answer uses XUpdate's default JSON fields.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Small working update server: publish() adds a release, start(), updateUrl() for the CONFIG
 * setting, stop(). A client sends its versionCode (query or form field; absent means 0, so the
 * latest release is described); the answer is UpdateStatus 0 when no newer release exists, 1 for a
 * newer release, 2 when any newer release is marked forced.
 */
public final class UpdateServer extends LoopbackServer<UpdateServer> {

    /** One published build. */
    public static final class Release {
        public final int versionCode;
        public final String versionName;
        public final String notes;
        public final byte[] apk;
        public final boolean force;

        Release(int versionCode, String versionName, String notes, byte[] apk, boolean force) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.notes = notes;
            this.apk = apk;
            this.force = force;
        }
    }

    private final TreeMap<Integer, Release> releases = new TreeMap<>();

    /** Port 0 picks a free port. */
    public UpdateServer(int port) throws IOException {
        super(port, "update-server");
        server.createContext("/solbelia/update.json", this::describe);
        server.createContext("/http/update", this::describe);
        server.createContext("/download/", this::download);
    }

    /** The value for CONFIG "update_url": the update description on this server. */
    public String updateUrl() {
        return url() + "/solbelia/update.json";
    }

    /** Adds or replaces the release with this version code. */
    public synchronized void publish(int versionCode, String versionName, String notes, byte[] apk, boolean force) {
        releases.put(versionCode, new Release(versionCode, versionName, notes, apk, force));
    }

    /** The update description for a client at clientVersion. */
    public synchronized JsonObject describe(int clientVersion) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", 0);
        answer.addProperty("Msg", "");
        NavigableMap<Integer, Release> newer = releases.tailMap(clientVersion, false);
        if (newer.isEmpty()) {
            // No update: the newest known version, the client's own when nothing is published.
            answer.addProperty("UpdateStatus", 0);
            answer.addProperty("VersionCode", releases.isEmpty() ? clientVersion : releases.lastKey());
            answer.addProperty("VersionName", releases.isEmpty() ? "" : releases.lastEntry().getValue().versionName);
            return answer;
        }
        boolean force = false;
        for (Release r : newer.values()) {
            force |= r.force;
        }
        Release latest = newer.lastEntry().getValue();
        answer.addProperty("UpdateStatus", force ? 2 : 1);
        answer.addProperty("VersionCode", latest.versionCode);
        answer.addProperty("VersionName", latest.versionName);
        answer.addProperty("ModifyContent", latest.notes);
        answer.addProperty("DownloadUrl", url() + "/download/" + latest.versionCode + ".apk");
        // XUpdate reads the size in KB.
        answer.addProperty("ApkSize", (latest.apk.length + 1023) / 1024);
        answer.addProperty("ApkMd5", md5(latest.apk));
        return answer;
    }

    private void describe(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"POST".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(method)) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            int clientVersion;
            try {
                String version = params.get("versionCode");
                clientVersion = version == null ? 0 : Integer.parseInt(version.trim());
            } catch (NumberFormatException e) {
                JsonObject error = new JsonObject();
                error.addProperty("Code", 400);
                error.addProperty("Msg", "bad versionCode");
                send(exchange, 400, error.toString());
                return;
            }
            send(exchange, 200, describe(clientVersion).toString());
        } finally {
            exchange.close();
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/download/".length());
            Release release = null;
            if (name.endsWith(".apk")) {
                try {
                    synchronized (this) {
                        release = releases.get(Integer.parseInt(name.substring(0, name.length() - 4)));
                    }
                } catch (NumberFormatException ignored) {
                    // Not a version code: not found.
                }
            }
            if (release == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, release.apk.length == 0 ? -1 : release.apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(release.apk);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the server until killed:
     * {@code java standin.UpdateServer [port [versionCode versionName apkFile [force]]]}.
     */
    public static void main(String[] args) throws Exception {
        UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length >= 4) {
            s.publish(Integer.parseInt(args[1]), args[2], "", Files.readAllBytes(Paths.get(args[3])),
                    args.length > 4 && Boolean.parseBoolean(args[4]));
        }
        s.start();
        System.out.println("update server at " + s.updateUrl());
        Thread.currentThread().join();
    }
}
