/*
 * Holds a list of callbacks and an optional error; run calls onFailure on each callback in list
 * order with the same outcome.
 */
package dispatch;

import app.rewardad.SdkErrorCallback;

import java.util.ArrayList;

/**
 * Delivers one SDK start outcome to every waiting callback on the thread that runs it. Kind 1
 * passes the start failure; any other kind passes null, meaning ready.
 */
public final class CallbackListTask implements Runnable {
    public final int kind;
    public final ArrayList<SdkErrorCallback> callbacks;
    public final Exception error;

    public CallbackListTask(int kind, ArrayList<SdkErrorCallback> callbacks) {
        // Passes no error, so even kind 1 delivers null from this constructor.
        this(callbacks, null, kind);
    }

    public CallbackListTask(ArrayList<SdkErrorCallback> callbacks, Exception error, int kind) {
        this.kind = kind;
        this.callbacks = callbacks;
        this.error = error;
    }

    @Override
    public void run() {
        Exception outcome = kind == 1 ? error : null;
        // The list is iterated directly, so changing it during run throws
        // ConcurrentModificationException. A callback that throws stops the rest from being
        // called.
        for (SdkErrorCallback callback : callbacks) {
            callback.onFailure(outcome);
        }
    }
}
