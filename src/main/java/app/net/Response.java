package app.net;

import java.io.Closeable;

/**
 * The answer to an {@link HttpRequest}: status code and body. Close it (or its body) when
 * done.
 */
public final class Response implements Closeable {
    public final okhttp3.Response response;
    public final int code;
    /** Null only for answers that carry no body. */
    public final ResponseBody body;

    public Response(okhttp3.Response response) {
        this.response = response;
        this.code = response.code();
        this.body = response.body() == null ? null : new ResponseBody(response.body());
    }

    /** True for a 2xx status. */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public void close() {
        response.close();
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
