/*
 * Carries one outcome to a ResultCallback: the constructor chosen fixes whether it is a success or
 * a failure, and run makes exactly one callback call.
 */
package task;

import app.http.callback.ResultCallback;
import app.net.Call;

/**
 * Hands one HTTP result to a ResultCallback on the thread it runs on: a parsed result to
 * onSuccess, or an error to onError.
 */
public final class ResponseTask implements Runnable {
    public final ResultCallback callback;
    public final Object result;
    public final Exception error;

    /** Success: onSuccess(result). Every caller passes kind 6. */
    public ResponseTask(ResultCallback callback, Object result, int kind, boolean unused) {
        this.callback = callback;
        this.result = result;
        this.error = null;
    }

    /** Failure of {@code call}: onError(error). */
    public ResponseTask(Call call, Exception error, ResultCallback callback) {
        this.callback = callback;
        this.error = error;
        this.result = null;
    }

    @Override
    public void run() {
        // Only error decides the branch: a success with a null result still reaches
        // onSuccess(null), and a failure built with a null error would reach onSuccess as well.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
