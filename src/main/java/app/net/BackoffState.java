package app.net;

import com.zalreza.solbelia.EntitlementManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's HTTP client. All instances send through one okhttp3 client, EntitlementManager's,
 * so every request passes its interceptor; each instance keeps its own {@link CallDispatcher},
 * so {@code dispatcher.cancelAll()} cancels only the calls made through that instance.
 */
public final class BackoffState {
    public final OkHttpClient client;
    public final CallDispatcher dispatcher = new CallDispatcher();

    /** A client over EntitlementManager's connection pool, timeouts and interceptor. */
    public BackoffState() {
        this(EntitlementManager.instance.httpClient.client);
    }

    public BackoffState(OkHttpClient client) {
        this.client = client;
    }

    /** An okhttp3 call for a plain okhttp3 request (EntitlementManager's own requests). */
    public okhttp3.Call newCall(Request request) {
        return client.newCall(request);
    }
}
