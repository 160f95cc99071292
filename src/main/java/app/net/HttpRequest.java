package app.net;

/**
 * One HTTP request of the app, built by {@link HttpRequestBuilder}: an okhttp3 request, so it
 * can go out through {@link RealCall} or EntitlementManager.execute alike.
 */
public final class HttpRequest {
    public final okhttp3.Request request;

    public HttpRequest(okhttp3.Request request) {
        this.request = request;
    }

    /** The host the request goes to, which the dispatcher's per-host limit counts by. */
    public String host() {
        return request.url().host();
    }

    @Override
    public String toString() {
        return request.toString();
    }
}
