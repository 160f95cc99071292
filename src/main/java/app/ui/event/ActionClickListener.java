/*
 * Handles two kinds of click. Kind 0 closes the feedback screen, and every other kind starts a
 * speed test on the target fragment; the target is cast to whichever type the kind needs.
 */
package app.ui.event;

import android.view.View;

import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.fragment.TestSpeedFragment;

import app.solbelia.ui.SpeedTestTask;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((FeedBackActivity) this.target).finish();
                return;
            default:
                TestSpeedFragment testSpeedFragment = (TestSpeedFragment) this.target;
                // The testing flag is checked and set on the click thread before any work starts,
                // so taps made while a test runs are ignored.
                if (testSpeedFragment.testing) {
                    return;
                }
                testSpeedFragment.testing = true;
                // The test runs as two tasks: variant 0 is posted to the fragment's main handler,
                // and variant 1 runs on a new thread named speedtest.
                testSpeedFragment.mainHandler.post(new SpeedTestTask(testSpeedFragment, 0));
                new Thread(new SpeedTestTask(testSpeedFragment, 1), "speedtest").start();
                return;
        }
    }
}
