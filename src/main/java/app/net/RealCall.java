package app.net;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * A {@link Call} of a {@link BackoffState}: the okhttp3 call in {@code canceler} does the
 * network work, while the client's {@link CallDispatcher} tracks it (queueing, per-host limit,
 * cancelAll).
 */
public final class RealCall implements Call {
    public final BackoffState client;
    public final HttpRequest originalRequest;
    /** The underlying okhttp3 call; cancelling it cancels this call. */
    public final okhttp3.Call canceler;
    private boolean executed;

    private RealCall(BackoffState client, HttpRequest request) {
        this.client = client;
        this.originalRequest = request;
        this.canceler = client.client.newCall(request.request);
    }

    public static RealCall newCall(BackoffState client, HttpRequest request) {
        return new RealCall(client, request);
    }

    private synchronized void markExecuted() {
        if (executed) throw new IllegalStateException("Already Executed");
        executed = true;
    }

    @Override
    public Response execute() throws IOException {
        markExecuted();
        client.dispatcher.enqueueSync(this);
        try {
            return new Response(canceler.execute());
        } finally {
            client.dispatcher.finish((ArrayDeque) client.dispatcher.syncCalls, this);
        }
    }

    @Override
    public void enqueue(Callback callback) {
        markExecuted();
        client.dispatcher.enqueue(new AsyncCall(this, callback));
    }

    @Override
    public void cancel() {
        canceler.cancel();
    }
}
