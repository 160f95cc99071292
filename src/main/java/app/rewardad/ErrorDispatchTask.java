/*
 * Delivers an SDK init result to an SdkErrorCallback when posted: kind 0 passes an
 * IllegalStateException for an empty app ID, and any other kind passes null, which SdkLoadCallback
 * reads as SDK ready.
 */
package app.rewardad;

public final class ErrorDispatchTask implements Runnable {
    public final int kind;
    public final SdkErrorCallback callback;

    public ErrorDispatchTask(SdkErrorCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                IllegalStateException error = new IllegalStateException("GDT app ID is empty");
                callback.onFailure(error);
                return;
            }
            default -> callback.onFailure(null);
        }
    }
}
