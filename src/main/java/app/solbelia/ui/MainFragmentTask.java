/*
 * Runnable bodies for MainFragment, chosen by kind. Kinds 0 and 1 press the primary button, and 2
 * clears tipShown and may show the failure panel. Kind 3 is the traffic refresh loop, and any
 * other kind is the one-second status poll.
 */
package app.solbelia.ui;

import android.view.View;

import com.zalreza.solbelia.fragment.MainFragment;

import app.aoa.TunnelFactory;
import app.aoa.ReportSession;
import app.payment.PaymentCallback;
import app.util2.CryptoUtils;

public final class MainFragmentTask implements Runnable {
    public final int kind;
    public final MainFragment fragment;
    public MainFragmentTask(MainFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
    @Override
    public final void run() {
        MainFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                fragment.primaryButton.performClick();
                return;
            case 1:
                fragment.primaryButton.performClick();
                return;
            case 2:
                fragment.tipShown = false;
                // The panel is filled and shown only for an added, resumed fragment whose line
                // state is 1 and whose failurePanel exists.
                if (fragment.isAdded() && fragment.isResumed()) {
                    if (MainFragment.getLineState() == 1 && fragment.failurePanel != null) {
                        PaymentCallback snapshot = ReportSession.instance.lastFailure();
                        String secondaryText = (String) snapshot.secondary;
                        fragment.pendingMessage = TunnelFactory.failureFromMessage((String) snapshot.primary, secondaryText, true);
                        CryptoUtils.bindFailure(fragment.helpTextOne, fragment.helpTextTwo, fragment.pendingMessage);
                        fragment.failurePanel.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                fragment.refreshTraffic();
                // Reposts itself every 1000 ms while state is non-zero; the loop ends after the
                // first run that sees state 0.
                if (TunnelFactory.vpnManager.state != 0) {
                    fragment.trafficHandler.postDelayed(this, 1000);
                    return;
                }
                return;
            default:
                // A change of line state since lastLineState triggers a full refresh; otherwise
                // only the details update. This kind reposts itself every 1000 ms with no stop
                // condition here.
                if (MainFragment.getLineState() != fragment.lastLineState) {
                    fragment.refreshAll();
                } else {
                    fragment.refreshStatusDetails();
                }
                fragment.refreshAdbPanel();
                fragment.statusHandler.postDelayed(this, 1000);
                return;
        }
    }
}
