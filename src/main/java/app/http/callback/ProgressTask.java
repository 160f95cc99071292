/*
 * Runnable that reports progress as done/total through onProgress and is queued on an executor by
 * its callers. Kind 0 treats owner as a FileDownloadCallback; any other kind treats owner as an
 * AppCallbackHandler and reports to the ResultCallback in its target.
 */
package app.http.callback;

import app.callback.AppCallbackHandler;

public final class ProgressTask implements Runnable {
    public final Object owner;
    public final long done;
    public final long total;

    public final int kind;

    public ProgressTask(Object owner, long done, long total, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                FileDownloadCallback callback = (FileDownloadCallback) owner;
                // The 1.0f factor forces float division: 1024 of 4096 gives 0.25. A total of 0
                // gives Infinity or NaN, not an exception.
                callback.onProgress(1.0f * done / total, total);
            }
            default -> {
                AppCallbackHandler handler = (AppCallbackHandler) owner;
                ResultCallback cb = (ResultCallback) handler.target;
                cb.onProgress(1.0f * done / total, total);
            }
        }
    }
}
