/*
 * Applies one speed-test update to a TestSpeedFragment's views. Kind 0 applies the final result;
 * any other kind only replaces the speed text. Both paths check the fragment's running flag when
 * the task runs and do nothing if it is false, so updates posted after a test has stopped are
 * dropped.
 */
package app.solbelia.ui;

import android.view.View;
import android.widget.TextView;

import com.zalreza.solbelia.fragment.TestSpeedFragment;
import com.zalreza.solbelia.R;

public final class SpeedTestUpdater implements Runnable {

    /**
     * Kind 0 selects the final-result branch; every other value takes the default text-only
     * branch.
     */
    public final int kind;
    public final TestSpeedFragment fragment;
    /**
     * Both branches write this string into speedText.
     */
    public final String text;

    public SpeedTestUpdater(TestSpeedFragment fragment, String text, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                TestSpeedFragment testSpeedFragment = this.fragment;
                // The running flag is read when the runnable executes, not when it was created.
                if (!testSpeedFragment.running) break;
                TextView textView = testSpeedFragment.speedText;
                if (textView != null) {
                    textView.setText(text);
                }
                break;
            }
            // Final result: hides progress, shows the result panel, then makes the start button
            // usable again. Each view is null-checked on its own because any of them may be absent.
            case 0: {
                TestSpeedFragment testSpeedFragment = this.fragment;
                if (!testSpeedFragment.running) break;
                View view = testSpeedFragment.progressView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if ((view = testSpeedFragment.resultView) != null) {
                    view.setVisibility(View.VISIBLE);
                }
                // The cast relies on speedText being declared as a TextView.
                if ((view = testSpeedFragment.speedText) != null) {
                    ((TextView) view).setText(text);
                }
                // The button is re-enabled first and then relabelled with the try-again string.
                // The cast below assumes startButton is a TextView subclass such as Button.
                if ((view = testSpeedFragment.startButton) != null) {
                    view.setEnabled(true);
                }
                if ((view = testSpeedFragment.startButton) != null) {
                    ((TextView) view).setText(R.string.speed_test_again);
                }
                break;
            }
        }
    }
}
