package app.task;

import android.view.View;

import app.web.WebOverlay;

/**
 * Posted web-page jobs: kind 3 ends the pay page once it has shown its result (target
 * WebOverlay); kind 4 re-enables a button after its click guard (target View).
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 3 && target instanceof WebOverlay) {
            ((WebOverlay) target).finishPage();
        } else if (kind == 4 && target instanceof View) {
            ((View) target).setEnabled(true);
        } else {
            throw new IllegalStateException("DelayedTask kind " + kind + " cannot run on "
                    + (target == null ? "null" : target.getClass().getName()));
        }
    }
}
