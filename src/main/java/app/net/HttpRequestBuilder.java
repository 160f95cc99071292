package app.net;

import app.relay.RelayTunnel;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds an {@link HttpRequest}: url, method with body, and headers. {@code headers} is the
 * header list (a RelayTunnel of kind 2: names and values alternate); callers set a header with
 * {@code ((RelayTunnel) builder.headers).replaceEntry(name, value)}.
 */
public final class HttpRequestBuilder {
    /** The builder kind given by the creator; every request builder so far is kind 0. */
    public final int kind;
    public final Object headers = new RelayTunnel(2);
    public String url;
    public String method = "GET";
    public RequestBody body;

    public HttpRequestBuilder(int kind) {
        this.kind = kind;
    }

    public HttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** A null body is only allowed for methods without one, such as GET. */
    public HttpRequestBuilder method(String method, RequestBody body) {
        this.method = method;
        this.body = body;
        return this;
    }

    /** Throws IllegalArgumentException for a bad url, method/body pair or header. */
    public HttpRequest build() {
        Request.Builder builder = new Request.Builder().url(url).method(method, body);
        ArrayList entries = (ArrayList) ((RelayTunnel) headers).payload;
        for (int i = 0; i + 1 < entries.size(); i += 2) {
            builder.addHeader((String) entries.get(i), (String) entries.get(i + 1));
        }
        return new HttpRequest(builder.build());
    }
}
