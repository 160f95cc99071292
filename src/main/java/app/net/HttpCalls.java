package app.net;

/**
 * Makes calls: the same as {@link RealCall#newCall}.
 */
public final class HttpCalls {
    private HttpCalls() {
    }

    public static RealCall create(BackoffState client, HttpRequest request) {
        return RealCall.newCall(client, request);
    }
}
