package app.log;

/**
 * Where a diagnostic report goes: the host to connect to, the name its TLS certificate must carry
 * (empty for plain HTTP), port, path, whether HTTPS is used and whether the host is on a private
 * network.
 */
public final class UploadTarget {
    public final String host;
    public final String tlsHost;
    public final int port;
    public final String path;
    public final boolean https;
    public final boolean lan;

    public UploadTarget(String host, String tlsHost, int port, String path, boolean https, boolean lan) {
        this.host = host;
        this.tlsHost = tlsHost;
        this.port = port;
        this.path = path;
        this.https = https;
        this.lan = lan;
    }

    public String url() {
        String bracketedHost = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        return (https ? "https" : "http") + "://" + bracketedHost + ":" + port + path;
    }
}
