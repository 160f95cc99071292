/*
 * Runnable posted for later that dispatches on kind and target together. Kind 5 with a
 * ForceUpdatePrompter finishes the activity and every activity below it in the task that shares
 * its affinity. Kind 6 with a MainFragmentReceiver may show the tether reminder dialog. Any other
 * pairing throws IllegalStateException only when it runs, so the pairing has to be right when the
 * job is posted.
 */
package tasks;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.fragment.MainFragment;

import app.aoa.TunnelFactory;
import app.solbelia.ui.ForceUpdatePrompter;
import app.solbelia.ui.MainFragmentReceiver;
import app.util.HashUtils;

/**
 * Delayed UI jobs: kind 5 enforces a forced update 60 s after its prompt (target
 * ForceUpdatePrompter); kind 6 shows the USB-tethering reminder shortly after USB connects in RNDIS
 * mode (target MainFragmentReceiver).
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 5 && target instanceof ForceUpdatePrompter) {
            // A forced update must be installed before the app can be used again: the app's
            // screens close, and the next start checks again.
            Activity activity = ((ForceUpdatePrompter) target).receiver.fragment.getActivity();
            // A null activity means the fragment is no longer attached, and a finishing one is
            // already closing, so finishAffinity is skipped in both cases.
            if (activity != null && !activity.isFinishing()) {
                activity.finishAffinity();
            }
        } else if (kind == 6 && target instanceof MainFragmentReceiver) {
            MainFragment fragment = ((MainFragmentReceiver) target).fragment;
            FragmentActivity activity = fragment.getActivity();
            // The conditions that scheduled this are checked again: tethering may be up by now.
            if (activity != null && fragment.isResumed() && TunnelFactory.vpnManager.state == 0
                    && HashUtils.readMode(activity) == 4 && !MainFragment.isUsbTetheringActive()) {
                // Reached only when all five conditions hold at run time: the activity is
                // attached, the fragment is resumed, vpnManager.state is 0, the mode reads as 4
                // and USB tethering is off. If any one fails, the reminder is dropped and nothing
                // here schedules it again.
                fragment.showTetherDialog(fragment.getString(R.string.main_tether_reminder_title),
                        fragment.getString(R.string.main_tether_reminder_message));
            }
        } else {
            // The message names the kind and the target's class, or null, so a wrong pairing can
            // be traced to the code that posted it.
            throw new IllegalStateException("DelayedAction kind " + kind + " cannot run on "
                    + (target == null ? "null" : target.getClass().getName()));
        }
    }
}
