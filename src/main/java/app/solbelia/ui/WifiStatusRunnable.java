/*
 * Runs one of two tasks on a WifiFragment, chosen by kind. A nonzero kind refreshes status,
 * traffic and info text, then reposts itself every 800 ms on refreshHandler while the fragment is
 * added and resumed. Kind 0 is a one-shot check: it clears refreshScheduled and, when mode 5 is
 * stored and the tunnel state is 1, recomputes the failure reason and shows the panel.
 */
package app.solbelia.ui;

import android.view.View;

import app.aoa.TunnelFactory;
import app.aoa.ReportSession;
import app.payment.PaymentCallback;
import app.storage.EncryptedPrefs;
import app.util.HashUtils;
import app.util2.CryptoUtils;

import com.zalreza.solbelia.fragment.WifiFragment;

public final class WifiStatusRunnable implements Runnable {

    public final int kind;
    public final WifiFragment fragment;

    public WifiStatusRunnable(WifiFragment wifiFragment, int kind) {
        this.kind = kind;
        this.fragment = wifiFragment;
    }

    @Override
    public final void run() {
        WifiFragment wifiFragment = this.fragment;
        if (kind != 0) {
            if (!wifiFragment.isAdded()) return;
            if (!wifiFragment.isResumed()) return;
            wifiFragment.updateStatus();
            wifiFragment.updateTraffic();
            wifiFragment.updateInfoText();
            // Reposting this same instance keeps the loop going. The loop ends the first time the
            // fragment is not added or not resumed, so it has to be posted again to restart.
            wifiFragment.refreshHandler.postDelayed(this, 800L);
            return;
        }
        // The flag is cleared before the checks, so a new check can be scheduled even when this
        // one exits early.
        wifiFragment.refreshScheduled = false;
        if (!wifiFragment.isAdded()) return;
        if (!wifiFragment.isResumed()) return;
        // Any mode other than 5 is treated as state 0. The panel is therefore shown only when mode
        // 5 is stored and the tunnel state is 1.
        int state = HashUtils.getMode(EncryptedPrefs.app) == 5 ? TunnelFactory.vpnManager.state : 0;
        if (state != 1) return;
        // Without a panel view there is nothing to reveal, so the failure is not even parsed.
        if (wifiFragment.panelView == null) return;
        PaymentCallback paymentCallback = ReportSession.instance.lastFailure();
        String stage = (String) paymentCallback.secondary;
        String detail = (String) paymentCallback.primary;
        wifiFragment.failureReason = TunnelFactory.gatewayFailureFromMessage(detail, stage);
        CryptoUtils.bindFailure(wifiFragment.signalText, wifiFragment.channelText, wifiFragment.failureReason);
        wifiFragment.panelView.setVisibility(View.VISIBLE);
    }
}
