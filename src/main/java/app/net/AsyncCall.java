package app.net;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An enqueued {@link RealCall} as the dispatcher runs it on its executor: it runs the call and
 * hands the outcome to the callback, then tells the dispatcher it finished.
 */
public final class AsyncCall implements Runnable {
    public final RealCall realCall;
    public final Callback callback;
    /** Calls running to the same host; the dispatcher shares one counter per host. */
    public volatile AtomicInteger callsPerHost = new AtomicInteger(0);

    public AsyncCall(RealCall realCall, Callback callback) {
        this.realCall = realCall;
        this.callback = callback;
    }

    public String host() {
        return realCall.originalRequest.host();
    }

    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName("OkHttp " + realCall.originalRequest.request.url().redact());
        boolean signalledCallback = false;
        try {
            Response response = new Response(realCall.canceler.execute());
            signalledCallback = true;
            callback.onResponse(realCall, response);
        } catch (IOException e) {
            if (signalledCallback) {
                // The callback itself failed; the outcome was already delivered.
                Log.i("AsyncCall", "Callback failure for " + realCall.originalRequest, e);
            } else {
                callback.onFailure(realCall, e);
            }
        } catch (Throwable t) {
            realCall.cancel();
            if (!signalledCallback) {
                IOException canceled = new IOException("canceled due to " + t);
                canceled.addSuppressed(t);
                callback.onFailure(realCall, canceled);
            }
            throw t;
        } finally {
            realCall.client.dispatcher.finished(this);
            Thread.currentThread().setName(oldName);
        }
    }
}
