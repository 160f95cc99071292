/*
 * Singleton Executor that posts every task to the main looper's queue, so tasks run on the main
 * thread in the order they were posted.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Delivers HTTP results and progress to the main thread.
 */
public final class TaskExecutor implements Executor {
    public static final TaskExecutor INSTANCE = new TaskExecutor();

    public final Handler handler = new Handler(Looper.getMainLooper());

    private TaskExecutor() {
    }

    /** Posts {@code task} to the main thread. */
    @Override
    public void execute(Runnable task) {
        // Returns at once, even when called on the main thread; the task runs on a later pass of
        // the loop, never inline.
        handler.post(task);
    }

    /** The main-thread executor. */
    public Executor executor() {
        // Both accessors return the singleton itself.
        return this;
    }

    /** Same as executor(). */
    public Executor getExecutor() {
        return this;
    }
}
