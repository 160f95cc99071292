/*
 * Dispatches three actions on a WifiFragment, chosen by kind. Kind 0 marks the fragment as
 * connecting and shows a reward ad. Kind 1 shows an info dialog. Any other kind opens the feedback
 * screen prefilled with diagnostics for the last failure. The feedback path writes failureReason
 * on the fragment, reuses or creates the report id in reportHolder, and binds the reason to the
 * signal and channel text views before launching.
 */
package app.solbelia.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.aoa.TunnelFactory;
import app.aoa.ReportSession;
import app.config.ConfigResult;
import app.log.LogUtils;
import app.payment.PaymentCallback;
import app.rewardad.RewardAdManager;
import app.upload.UploadCallback;
import app.util2.CryptoUtils;

import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.fragment.WifiFragment;
import com.zalreza.solbelia.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WifiClickListener implements View.OnClickListener {

    /**
     * Kind 0 selects the connect path, 1 the info dialog, and every other value the diagnostics
     * feedback path.
     */
    public final int kind;
    public final WifiFragment fragment;

    public WifiClickListener(WifiFragment wifiFragment, int kind) {
        this.kind = kind;
        this.fragment = wifiFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                WifiFragment wifiFragment = this.fragment;
                // From the last failure, secondary is read as the stage and primary as the detail;
                // both are cast to String.
                PaymentCallback paymentCallback = ReportSession.instance.lastFailure();
                String stage = (String) paymentCallback.secondary;
                String detail = (String) paymentCallback.primary;
                // The parsed reason is kept on the fragment; WifiStatusRunnable writes the same
                // field.
                wifiFragment.failureReason = TunnelFactory.gatewayFailureFromMessage(detail, stage);
                ConfigResult reportHolder = wifiFragment.reportHolder;
                String reportId;
                // A non-empty id is reused, so repeated taps send the same report id.
                if (!reportHolder.reportId.isEmpty()) {
                    reportId = reportHolder.reportId;
                } else {
                    // Generate a new report id that differs from the previous one
                    while ((reportHolder.reportId = LogUtils.generateFcId()).equals(reportHolder.lastId)) {
                    }
                    // The loop has already stored the new id in reportHolder, so later taps take
                    // the reuse branch above.
                    reportId = reportHolder.reportId;
                }
                // The fragment's signal and channel text views are updated from the new
                // failureReason before the screen is left.
                CryptoUtils.bindFailure(wifiFragment.signalText, wifiFragment.channelText, wifiFragment.failureReason);
                // The reason code and stage come from the parsed reason's executorService and
                // readyAsyncCalls fields. The detail is capped at 8192 characters: a
                // 10000-character message is cut to its first 8192, and null becomes an empty
                // string.
                Intent intent = new Intent(wifiFragment.requireContext(), FeedBackActivity.class).putExtra("com.zalreza.solbelia.extra.CONNECTION_DIAGNOSTICS", true).putExtra("com.zalreza.solbelia.extra.FAILURE_REASON_CODE", (String) wifiFragment.failureReason.executorService).putExtra("com.zalreza.solbelia.extra.FAILURE_STAGE", (String) wifiFragment.failureReason.readyAsyncCalls).putExtra("com.zalreza.solbelia.extra.FAILURE_DETAIL", detail != null ? (detail.length() > 8192 ? detail.substring(0, 8192) : detail) : "").putExtra("com.zalreza.solbelia.extra.REPORT_ID", reportId);
                wifiFragment.startActivity(intent);
                break;
            }
            case 1: {
                WifiFragment wifiFragment = this.fragment;
                // The dialog is skipped when there is no host activity or the activity is
                // finishing, since showing a dialog then would fail.
                if (wifiFragment.getActivity() == null) return;
                if (wifiFragment.getActivity().isFinishing()) return;
                // The layout is inflated without a parent because AlertDialog places the view in
                // its own container.
                View dialogView = LayoutInflater.from(wifiFragment.getActivity()).inflate(R.layout.dialog_wifi_info, null, false);
                AlertDialog dialog = new AlertDialog.Builder(wifiFragment.getActivity()).setView(dialogView).create();
                View closeView = dialogView.findViewById(R.id.btn_close);
                // The close button is optional in the layout. When present, it gets a
                // DialogDismissClickListener built with this dialog and kind 1.
                if (closeView != null) {
                    closeView.setOnClickListener(new DialogDismissClickListener(dialog, 1));
                }
                dialog.show();
                // The window is touched only after show(). The transparent background replaces the
                // default dialog frame so the layout's own background shows.
                if (dialog.getWindow() == null) break;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                break;
            }
            case 0: {
                WifiFragment wifiFragment = this.fragment;
                FragmentActivity activity = wifiFragment.getActivity();
                // The connecting flag stops a second tap while a connect is in progress. It is set
                // to true below, before the ad is shown.
                if (wifiFragment.connecting) return;
                if (activity == null) return;
                if (activity.isFinishing()) return;
                wifiFragment.connecting = true;
                // updateInfoText runs after the flag is set, so the text can reflect the
                // connecting state.
                wifiFragment.updateInfoText();
                // A fresh flag is created on each tap and passed, together with the fragment and
                // the activity, to the UploadCallback (kind 6) given to the ad manager.
                AtomicBoolean handled = new AtomicBoolean(false);
                RewardAdManager.showRewardAd(activity, new UploadCallback(wifiFragment, activity, handled, 6));
            }
        }
    }
}
