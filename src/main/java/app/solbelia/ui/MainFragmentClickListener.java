/*
 * Dispatches clicks on MainFragment's controls by the kind fixed at construction. Kind 0 requests
 * a connection, 1 stores RNDIS and any kind outside 0 to 7 stores AOA, and 2 flips the ADB gateway
 * pause flag. Kind 3 builds the mode dialog, 4 copies the site address, 5 and 7 open the site, and
 * 6 opens feedback with diagnostics. The mode dialog's radios get instances of this class (kinds 8
 * and 1), and its close button gets a DialogDismissClickListener. Its dismissal runs a
 * DismissListener that clears the radio references.
 */
package app.solbelia.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.fragment.MainFragment;
import com.zalreza.solbelia.net.AdbGatewayService;
import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.toast.XToast;

import app.aoa.TunnelFactory;
import app.aoa.ReportSession;
import app.aoa.TunnelOptions;
import app.aoa.UsbHostTunnel;
import app.config.ConfigResult;
import app.core.ContextHolder;
import app.ui.event.FeedbackSubmitListener;
import app.log.LogUtils;
import app.log.Log2;
import app.payment.PaymentCallback;
import app.ui.ToastUtils;
import app.ui.UpdateHelper;
import app.util.HashUtils;
import app.util2.CryptoUtils;

public final class MainFragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final MainFragment fragment;
    public MainFragmentClickListener(MainFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View view) {
        MainFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                fragment.requestConnection();
                return;
            case 1:
                // apply() writes the preference to disk in the background.
                ContextHolder.context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit().putString("user_mode", "RNDIS").apply();
                MainFragment.setUsbMode(true);
                XToast.normal(XUI.getContext(), fragment.getString(R.string.toast_mode_rndis), 2500).show();
                return;
            case 2:
                TunnelOptions gatewayState = AdbGatewayService.getGatewayState(view.getContext());
                // Acts only for a gateway that is both enabled and persistent; otherwise the click
                // does nothing. Paused is the inverse of secure: secure true stores false, and
                // secure false stores true.
                if (gatewayState.enabled && gatewayState.persistent) {
                    boolean paused = !gatewayState.secure;
                    // commit() writes synchronously, so the flag is stored before the tunnel
                    // refresh below.
                    view.getContext().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit().putBoolean("adb_gateway_paused", paused).commit();
                    UsbHostTunnel tunnel = UsbHostTunnel.INSTANCE;
                    // The null check and refreshState run under the tunnel's monitor, so
                    // readerOrService is tested and used within one lock.
                    synchronized (tunnel) {
                        if (tunnel.readerOrService != null) {
                            tunnel.refreshState();
                        }
                    }
                    fragment.refreshAdbPanel();
                    return;
                }
                return;
            case 3:
                // No dialog is built for a missing or finishing activity.
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                    return;
                }
                View selectorView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.dialog_mode_select, null, false);
                boolean isRndisMode = HashUtils.isRndisMode(ContextHolder.context);
                // Except in mode 5, the in-memory USB mode is synced from the stored RNDIS flag
                // before the radios are set.
                if (HashUtils.readMode(ContextHolder.context) != 5) {
                    MainFragment.setUsbMode(isRndisMode);
                }
                fragment.modeRadioFirst = selectorView.findViewById(R.id.mode_radio_first);
                fragment.modeRadioSecond = selectorView.findViewById(R.id.mode_radio_second);
                // Radio listeners are attached only when both views exist. The first radio is
                // checked for the non-RNDIS mode and the second for RNDIS.
                if (fragment.modeRadioFirst != null && fragment.modeRadioSecond != null) {
                    fragment.modeRadioFirst.setChecked(!isRndisMode);
                    fragment.modeRadioSecond.setChecked(isRndisMode);
                    fragment.modeRadioFirst.setOnClickListener(new MainFragmentClickListener(fragment, 8));
                    fragment.modeRadioSecond.setOnClickListener(new MainFragmentClickListener(fragment, 1));
                }
                fragment.updateModeButtons();
                AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).setView(selectorView).create();
                View submitView = selectorView.findViewById(R.id.mode_dialog_submit);
                if (submitView != null) {
                    submitView.setOnClickListener(new FeedbackSubmitListener(fragment, dialog, 1));
                }
                View closeView = selectorView.findViewById(R.id.mode_dialog_close);
                if (closeView != null) {
                    closeView.setOnClickListener(new DialogDismissClickListener(dialog, 0));
                }
                dialog.setOnDismissListener(new DismissListener(0, fragment));
                dialog.show();
                // The window is fetched only after show(), and its background is set transparent
                // when it is not null.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    return;
                }
                return;
            case 4:
                ClipboardManager clipboardManager = (ClipboardManager) fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // With no clipboard service, nothing is copied and no toast is shown.
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("SolbeLia Windows", "https://www.product-home.example/"));
                    ToastUtils.showToast(fragment.getString(R.string.page_url_copied));
                    return;
                }
                return;
            case 5:
                // A failure to open the site is logged and reported by toast, so the click does
                // not throw.
                try {
                    UpdateHelper.openWebUrl(fragment.requireContext(), "https://www.product-home.example/");
                    return;
                } catch (Exception e) {
                    Log2.logError(e, "MainFragment", "Unable to open Windows website");
                    ToastUtils.showToast(fragment.getString(R.string.page_url_error));
                    return;
                }
            case 6:
                // The latest failure snapshot becomes the fragment's pendingMessage and fills the
                // help texts, so the screen matches what is sent to feedback.
                PaymentCallback snapshot = ReportSession.instance.lastFailure();
                String secondaryText = (String) snapshot.secondary;
                String primaryText = (String) snapshot.primary;
                fragment.pendingMessage = TunnelFactory.failureFromMessage(primaryText, secondaryText, true);
                ConfigResult reportState = fragment.reportState;
                String currentFcId;
                // An existing report id is reused; only an empty id leads to generating a new one.
                if (!reportState.reportId.isEmpty()) {
                    currentFcId = reportState.reportId;
                } else {
                    // draw ids until one differs from the previous report's id
                    while ((reportState.reportId = LogUtils.generateFcId()).equals(reportState.lastId)) {
                    }
                    currentFcId = reportState.reportId;
                }
                CryptoUtils.bindFailure(fragment.helpTextOne, fragment.helpTextTwo, fragment.pendingMessage);
                Intent intent = new Intent(fragment.requireContext(), FeedBackActivity.class)
                        .putExtra("com.zalreza.solbelia.extra.CONNECTION_DIAGNOSTICS", true)
                        .putExtra("com.zalreza.solbelia.extra.FAILURE_REASON_CODE", (String) fragment.pendingMessage.executorService)
                        .putExtra("com.zalreza.solbelia.extra.FAILURE_STAGE", (String) fragment.pendingMessage.readyAsyncCalls);
                // The detail is the primary failure text. Null becomes empty, and a
                // 10000-character text is cut to its first 8192 characters.
                String detail = primaryText == null ? "" : primaryText;
                if (detail.length() > 8192) {
                    detail = detail.substring(0, 8192);
                }
                fragment.startActivity(intent.putExtra("com.zalreza.solbelia.extra.FAILURE_DETAIL", detail).putExtra("com.zalreza.solbelia.extra.REPORT_ID", currentFcId));
                return;
            case 7:
                try {
                    UpdateHelper.openWebUrl(fragment.requireContext(), "https://www.product-home.example/");
                    return;
                } catch (Exception e) {
                    Log2.logError(e, "MainFragment", "Unable to open Windows website");
                    ToastUtils.showToast(fragment.getString(R.string.page_url_error));
                    return;
                }
            default:
                // Reached for kind 8, the AOA radio, and for any kind outside 0 to 7: AOA is
                // stored and USB mode is set to false.
                ContextHolder.context.getSharedPreferences("CONFIG", 0).edit().putString("user_mode", "AOA").apply();
                MainFragment.setUsbMode(false);
                XToast.normal(XUI.getContext(), fragment.getString(R.string.toast_mode_aoa), 2000).show();
                return;
        }
    }
}
