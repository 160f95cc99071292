/*
 * Drives the app's main screen. It inflates the layout, wires click listeners and broadcast
 * receivers, and repaints the status card, time quota, gateway panel and traffic panel from shared
 * singletons such as TunnelFactory.vpnManager.state, ReportSession.instance and
 * EntitlementManager. updateStatusView maps line state 0, 1 or 2 to the idle, connecting or ready
 * views, then calls updateTrafficPanel and updateTipVisibility, so one call also refreshes the
 * dependent panels. Three Handlers queue delayed work: a status task posted one second after
 * onResume, a one-second traffic task that runs only while the traffic panel shows, and a delayed
 * failure-tip task; onPause and onDestroy remove them. The USB mode stored through HashUtils picks
 * labels and panel visibility, and decides whether a connect tap is posted automatically.
 */
package com.zalreza.solbelia.fragment;

import app.net.CallDispatcher;

import app.config.ConfigResult;

import app.util.HashUtils;

import app.upload.UploadCallback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.solbelia.AppGlobals;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseFragment;
import com.zalreza.solbelia.net.AdbGatewayService;
import com.umeng.analytics.MobclickAgent;
import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.dialog.DialogLoader;
import com.xuexiang.xui.widget.progress.loading.MiniLoadingView;
import com.xuexiang.xui.widget.toast.XToast;

import app.rewardad.RewardAdManager;

import app.log.Log2;
import app.log.LogUtils;

import app.aoa.TunnelFactory;
import app.aoa.ReportSession;
import app.aoa.TunnelOptions;

import app.core.ContextHolder;

import app.payment.PaymentCallback;

import app.util2.AdEventReporter;
import app.util2.CryptoUtils;
import app.util2.SdkUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.solbelia.ui.ConnectClickListener;
import app.solbelia.ui.MainFragmentClickListener;
import app.solbelia.ui.MainFragmentDialogClickListener;
import app.solbelia.ui.MainFragmentReceiver;
import app.solbelia.ui.MainFragmentTask;

public class MainFragment extends BaseFragment {
    public View rootView;
    public MiniLoadingView loadingView;
    public View loadingContainer;
    public TextView statusTitle;
    public TextView statusSubtitle;
    public TextView timeText;
    public TextView detailText;
    /** Hidden when the user has lifetime access. */
    public Button actionButton;
    /**
     * Set by requestConnection before the reward ad opens. While true, requestConnection returns
     * early and the action button is disabled with a loading label.
     */
    public boolean connecting;

    public ImageView statusIcon;
    public View trafficPanel;
    public TextView connectionTimeText;
    public TextView speedText;
    public TextView totalTrafficText;
    public TextView errorText;
    public TextView deviceInfoText;

    /** Gateway info panel, shown while the ADB gateway is enabled. */
    public View tetherPanel;
    public TextView pcNameText;
    public Button toggleButton;

    /**
     * Failure advice bound to the two help texts. It starts as the advice for the reason
     * "pc_not_detected" and refreshTraffic rebuilds it from the last recorded failure while the
     * failure panel is visible.
     */
    public CallDispatcher pendingMessage = TunnelFactory.failureForReason("pc_not_detected");
    /**
     * Its reportId survives recreation through onSaveInstanceState and onCreateView, and
     * updateTipVisibility resets it whenever the state is anything other than connecting.
     */
    public final ConfigResult reportState = new ConfigResult();
    /**
     * Keeps hideTipTask from being posted twice in one connecting phase. It is cleared wherever
     * that task is removed: updateTipVisibility, onPause and onDestroy.
     */
    public boolean tipShown;
    /**
     * Delay of ten seconds in the connecting state before hideTipTask runs.
     */
    private static final int TIP_DELAY_MS = 10_000;

    public final Handler uiHandler = new Handler();
    public final Handler trafficHandler = new Handler();
    /** Handler for the one-second status tick. */
    public final Handler statusHandler = new Handler();
    /**
     * Posted on statusHandler one second after each onResume and removed in onPause and onDestroy.
     */
    public final MainFragmentTask statusTask = new MainFragmentTask(this, 4);
    /**
     * Posted on trafficHandler only by updateTrafficPanel, and only while the traffic panel is
     * visible.
     */
    public final MainFragmentTask trafficTask = new MainFragmentTask(this, 3);
    /**
     * Posted on uiHandler by updateTipVisibility with a TIP_DELAY_MS delay.
     */
    public final MainFragmentTask hideTipTask = new MainFragmentTask(this, 2);
    /**
     * Read in onResume. When set while idle in mode 4 with tethering up, it is cleared and a
     * connect task is posted once.
     */
    public boolean autoTetherPending;
    /**
     * Set by showTetherDialog, and while true no further reminder dialog is opened.
     */
    public boolean dialogShowing;

    public View failurePanel;
    public TextView websiteText;
    public TextView helpTextOne;
    public TextView helpTextTwo;

    /** Mode radio buttons, enabled only while idle and not locked. */
    public RadioButton modeRadioFirst, modeRadioSecond;
    /**
     * When true, updateModeButtons disables both mode radios even while the line is idle.
     */
    public boolean usbLocked;
    public Button primaryButton;
    /**
     * State painted by the previous updateStatusView call. The initial -1 means the first paint
     * can never show the line-closed toast.
     */
    public int lastLineState = -1;
    public boolean autoStartDone = false;

    /**
     * Each receiver is created and registered in onCreateView only while its field is null, and is
     * unregistered in onDestroy.
     */
    public MainFragmentReceiver netResultReceiver;
    public MainFragmentReceiver vpnReceiver;
    public MainFragmentReceiver usbReceiver;
    public MainFragmentReceiver quotaReceiver;

    @Override
    public final String getPageName() {
        return "主画面";
    }

    /**
     * Mode 5 always reports 0 whatever the VPN state, so the status card and tip logic treat that
     * mode as idle. Otherwise it returns vpnManager.state, which updateStatusView reads as 0 idle,
     * 1 connecting and 2 connected.
     */
    public static int getLineState() {
        if (HashUtils.getUsbMode(ContextHolder.context) == 5) return 0;
        return TunnelFactory.vpnManager.state;
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads the id back under this same key, so the two key strings must stay
        // identical.
        outState.putString("main_connection_failure_report_id", reportState.reportId);
    }

    public final void refreshAll() {
        // Runs first because updateStatusView also repaints the traffic panel and the tip state.
        // Mode radios, quota text and gateway panel follow.
        updateStatusView();
        updateModeButtons();
        refreshStatusDetails();
        refreshAdbPanel();
    }

    /** Refreshes the time / detail / primary button */
    public final void refreshStatusDetails() {
        // Returns early before onCreateView has bound the views, or after the fragment is detached
        // from its activity.
        if (timeText == null || detailText == null || getActivity() == null) return;
        EntitlementManager e = EntitlementManager.instance;
        // Lifetime access shows the unlimited label and hides the action button. Otherwise the
        // button is shown and the times come from the entitlement manager.
        if (EntitlementManager.hasLifetimeAccess(getActivity())) {
            timeText.setText(R.string.main_generator_unlimited_display);
            detailText.setText(R.string.main_generator_lifetime_hint);
            timeText.setTextColor(0xFF5BD17A);
            if (actionButton != null) actionButton.setVisibility(View.GONE);
        } else {
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(!connecting);
                actionButton.setText(connecting ? R.string.main_generator_loading : R.string.main_generator_get_access_code);
            }
            // The suffix follows vpnManager.state alone: connected (2) reads as USB and any other
            // state reads as Wi-Fi, whatever USB mode is stored.
            boolean aoaConnected = TunnelFactory.vpnManager.state == 2;
            // Append the current line mode to the detail line.
            String mode = " · " + getString(aoaConnected
                    ? R.string.home_line_mode_usb : R.string.home_line_mode_wifi);
            int f = e.remainingFreeSeconds(getActivity());
            int b = e.remainingBonusSeconds(getActivity());
            // The headline time comes straight from remainingSeconds and is not summed from f and
            // b.
            int total = e.remainingSeconds(getActivity());
            timeText.setText(formatDuration(total));
            detailText.setText(getString(R.string.main_generator_detail_free, formatDuration(f)) + " · " + getString(R.string.home_line_bonus_value, formatDuration(b)) + " · " + getString(R.string.main_generator_detail_history) + mode);
            // The headline colour changes once no time remains, that is when total is 0 or below.
            timeText.setTextColor(total > 0 ? 0xFF7FB0FF : 0xFFFFC36B);
        }
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds; 3725 gives 01:02:05. Hours do
     * not wrap at 24, so 90000 gives 25:00:00, and negative input produces negative fields.
     */
    public static String formatDuration(int totalSeconds) {
        int h = totalSeconds / 3600;
        int m = (totalSeconds % 3600) / 60;
        int s = totalSeconds % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", h, m, s);
    }

    public final void requestConnection() {
        final FragmentActivity activity = getActivity();

        // Guards against re-entry: a second tap while an ad flow is running, or a call with no
        // live activity, does nothing.
        if (connecting || activity == null || activity.isFinishing()) {
            return;
        }

        // Set before refreshStatusDetails so the action button is already disabled and shows the
        // loading label when the ad appears.
        connecting = true;
        refreshStatusDetails();

        final AtomicBoolean completed = new AtomicBoolean(false);

        // Each request gets a fresh completion flag, which is handed to the ad result callback
        // together with the activity.
        RewardAdManager.showRewardAd(activity, new UploadCallback(this, activity, completed, 5));
    }

    /** Shows the gateway panel and its controls. */
    public final void refreshAdbPanel() {
        // Needs both the panel and a context. The gateway state is read fresh from
        // AdbGatewayService on every call.
        if (tetherPanel == null || getContext() == null) return;
        TunnelOptions s = AdbGatewayService.getGatewayState(getContext());
        tetherPanel.setVisibility(s.enabled ? View.VISIBLE : View.GONE);
        // When the gateway is disabled the panel is hidden and its texts and toggle are left as
        // they were.
        if (!s.enabled) return;
        pcNameText.setText(s.statusTextRes);
        toggleButton.setText(s.secure ? R.string.main_gateway_security_strict : R.string.main_gateway_security_compat);
        // The toggle works only for a persistent gateway. Otherwise it is disabled and dimmed to
        // 0.4 alpha, the same dimming the mode radios use.
        toggleButton.setEnabled(s.persistent);
        toggleButton.setAlpha(s.persistent ? 1.0f : 0.4f);
    }

    public final void showTetherDialog(String title, String message) {
        // Does nothing while dialogShowing is true or when detached. Each of the two buttons gets
        // its own dialog listener.
        if (dialogShowing || getActivity() == null) return;
        dialogShowing = true;
        DialogLoader.getInstance().showConfirmDialog(getActivity(),
                title, message,
                getString(R.string.common_i_understand), new MainFragmentDialogClickListener(this, 0),
                getString(R.string.common_later), new MainFragmentDialogClickListener(this, 1));
    }

    public final void refreshTraffic() {
        // Returns quietly before the views are bound or once the fragment is detached.
        if (trafficPanel == null || getActivity() == null) {
            return;
        }

        ReportSession stats = ReportSession.instance;
        if (failurePanel != null && failurePanel.getVisibility() == View.VISIBLE) {
            // Refresh the advice for the last failure while its panel is visible.
            PaymentCallback failure = stats.lastFailure();
            pendingMessage = TunnelFactory.failureFromMessage(
                    (String) failure.primary, (String) failure.secondary, true);
            CryptoUtils.bindFailure(helpTextOne, helpTextTwo, pendingMessage);
        }

        // Mode 5 is labelled as the wireless gateway and every other mode as USB.
        int usbMode = HashUtils.getUsbMode(ContextHolder.context);
        boolean connected = TunnelFactory.vpnManager.state == 2;
        String mode = getString(usbMode == 5
                ? R.string.main_traffic_mode_wireless_gateway
                : R.string.main_traffic_mode_usb);

        String duration;
        // Example: 3725 s connected gives hours 1, minutes 2, seconds 5 and uses the hours format.
        // 125 s gives hours 0 and uses the minutes-only format with 2 and 5.
        if (connected) {
            long seconds = stats.connectedMs() / 1000L;
            long hours = seconds / 3600L;
            long minutes = (seconds % 3600L) / 60L;
            long remainingSeconds = seconds % 60L;
            duration = hours > 0L
                    ? getString(R.string.main_traffic_duration_hours,
                    hours,
                    minutes,
                    remainingSeconds)
                    : getString(R.string.main_traffic_duration_minutes,
                    minutes,
                    remainingSeconds);
        } else {
            duration = getString(R.string.main_traffic_duration_idle);
        }

        connectionTimeText.setText(mode + " · " + duration);

        long now = System.currentTimeMillis();
        long txBytes = stats.txBytes.get();
        long rxBytes = stats.rxBytes.get();
        // Clamped to at least 1 ms, so two samples in the same millisecond cannot divide by zero.
        long elapsedMillis = Math.max(1L, now - lastSampleTime);
        // Rate is byte delta × 1000 / elapsed ms; 51200 bytes over 2000 ms gives 25600 B/s. A
        // negative delta, as after a counter reset, is clamped to 0.
        long uploadBytesPerSecond =
                Math.max(0L, (txBytes - lastTxBytes) * 1000L / elapsedMillis);
        long downloadBytesPerSecond =
                Math.max(0L, (rxBytes - lastRxBytes) * 1000L / elapsedMillis);

        // These become the baseline for the next tick. updateTrafficPanel sets them just before
        // its first call, so the first rate covers only the time since then.
        lastTxBytes = txBytes;
        lastRxBytes = rxBytes;
        lastSampleTime = now;

        speedText.setText("↓ "
                + formatBytes(downloadBytesPerSecond)
                + "/s   ↑ "
                + formatBytes(uploadBytesPerSecond)
                + "/s");
        totalTrafficText.setText(
                getString(R.string.main_traffic_total,
                        formatBytes(rxBytes),
                        formatBytes(txBytes)));

        // Mode 4 shows signal quality, mode 5 a tethering hint, and any other mode hides the line.
        if (usbMode == 4) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(
                    getString(R.string.main_traffic_phone_signal_quality,
                            stats.getSignalQuality()));
        } else if (usbMode == 5) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.main_traffic_tethering_video_hint);
        } else {
            errorText.setVisibility(View.GONE);
        }

        StringBuilder deviceInfo = new StringBuilder(
                getString(R.string.main_traffic_handled_connections,
                        stats.handledConnections.get()));

        PaymentCallback trafficFailure = stats.lastFailure();
        // Advice is appended only when the line is not connected and the last failure has a
        // non-empty primary message.
        if (!connected) {
            String primary = (String) trafficFailure.primary;
            if (primary != null && !primary.isEmpty()) {
                PaymentCallback currentFailure = stats.lastFailure();
                CallDispatcher failureAdvice = TunnelFactory.failureFromMessage(
                        (String) currentFailure.primary, (String) currentFailure.secondary, true);
                deviceInfo.append(" · ")
                        .append(
                                getString(
                                        CryptoUtils.adviceTextRes(
                                                (String) failureAdvice.executorService)));
            }
        }

        deviceInfoText.setText(deviceInfo.toString());
    }

    /**
     * Previous counter sample and its time, used by refreshTraffic to turn byte totals into
     * per-second rates.
     */
    public long lastTxBytes;
    public long lastRxBytes;
    public long lastSampleTime;

    /**
     * Uses 1024-based units. Below 1024 it shows the plain byte count, 1536 gives 1.5 KB and
     * 5242880 gives 5.0 MB, and from 1024 MB up it shows GB with two decimals. Locale.US keeps the
     * dot as the decimal separator.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double k = bytes / 1024.0;
        if (k < 1024) {
            return String.format(Locale.US, "%.1f KB", k);
        }
        double m = k / 1024.0;
        if (m < 1024) {
            return String.format(Locale.US, "%.1f MB", m);
        }
        double g = m / 1024.0;
        return String.format(Locale.US, "%.2f GB", g);
    }

    public static boolean hasUsbAccessory() {
        // True when the USB manager lists at least one attached accessory. A missing service or
        // any exception counts as none.
        try {
            UsbManager um = (UsbManager) ContextHolder.context.getSystemService(Context.USB_SERVICE);
            if (um == null) return false;
            android.hardware.usb.UsbAccessory[] accessories = um.getAccessoryList();
            return accessories != null && accessories.length > 0;
        } catch (Exception ignored) { }
        return false;
    }

    public static boolean isUsbTetheringActive() {
        try {
            // Returns true at the first interface that is up, has a name starting with rndis, usb
            // or ncm, and holds an IPv4 address that is neither loopback nor link-local. Errors
            // are logged and read as false.
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces == null) return false;
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                // A null name becomes empty, so the prefix checks simply fail for it.
                String name = iface.getName() == null ? "" : iface.getName().toLowerCase();
                if (!iface.isUp()) continue;
                if (!(name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm"))) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log2.e(null, "MainFragment", "isUsbTetheringActive failed: " + e);
        }
        return false;
    }
    
    public static void setUsbMode(boolean useRndis) {
        // true stores mode 4. false stores 1 when adb is enabled in global settings and 2
        // otherwise, and a failed settings read counts as adb off.
        if (useRndis) {
            HashUtils.setUsbMode(ContextHolder.context, 4);
            Log2.i(null, "MainFragment", "User USB mode = RNDIS (免驱)");
            return;
        }
        boolean adbOn = false;
        try {
            adbOn = Settings.Global.getInt(ContextHolder.context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception ignored) {}
        HashUtils.setUsbMode(ContextHolder.context, adbOn ? 1 : 2);
        Log2.i(null, "MainFragment", "User USB mode = 驱动; adb=" + adbOn + " -> " + (adbOn ? "RelayTunnel(adb)" : "AOA"));
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 replays a tap on the connect button when the launched activity returns,
        // whatever its result code.
        if (requestCode == 0) {
            primaryButton.performClick();
        }
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Restores the report id saved by onSaveInstanceState, normalised and with an empty
        // default, and clears the detail text.
        if (savedInstanceState != null) {
            String reportId = savedInstanceState.getString(
                    "main_connection_failure_report_id", "");
            reportState.reportId = LogUtils.normalizeFcId(reportId);
            reportState.detail = "";
        }

        // Inflated without a parent, so the layout is not attached to container at this point.
        rootView = View.inflate(getActivity(), R.layout.fragment_main, null);

        loadingView = rootView.findViewById(R.id.main_loading);
        loadingContainer = rootView.findViewById(R.id.main_loading_container);
        statusTitle = rootView.findViewById(R.id.main_status_title);
        statusSubtitle = rootView.findViewById(R.id.main_status_subtitle);
        timeText = rootView.findViewById(R.id.main_time_text);
        detailText = rootView.findViewById(R.id.main_detail_text);
        actionButton = rootView.findViewById(R.id.main_action_button);
        if (actionButton != null) actionButton.setOnClickListener(new MainFragmentClickListener(this, 0));

        statusIcon = rootView.findViewById(R.id.main_status_icon);
        trafficPanel = rootView.findViewById(R.id.main_traffic_card);
        connectionTimeText = rootView.findViewById(R.id.main_traffic_time);
        speedText = rootView.findViewById(R.id.main_traffic_speed);
        totalTrafficText = rootView.findViewById(R.id.main_traffic_total);
        errorText = rootView.findViewById(R.id.main_traffic_error);
        deviceInfoText = rootView.findViewById(R.id.main_device_info);

        // Gateway info panel
        tetherPanel = rootView.findViewById(R.id.main_tether_card);
        pcNameText = rootView.findViewById(R.id.main_pc_name);
        toggleButton = rootView.findViewById(R.id.main_toggle_btn);
        // toggleButton and primaryButton are used without null checks here, so the layout must
        // contain both.
        toggleButton.setOnClickListener(new MainFragmentClickListener(this, 2));

        primaryButton = rootView.findViewById(R.id.main_btn_connect);
        failurePanel = rootView.findViewById(R.id.main_problem_card);
        websiteText = rootView.findViewById(R.id.main_website_text);

        helpTextOne = rootView.findViewById(R.id.main_gateway_hint_one);
        helpTextTwo = rootView.findViewById(R.id.main_gateway_hint_two);

        View websiteRow = rootView.findViewById(R.id.main_website_link);
        TextView websiteLinkLabel =
                rootView.findViewById(
                        R.id.main_website_link_label);
        View commonAnswersLink = rootView.findViewById(R.id.main_common_answers_link);
        View diagnosisLink = rootView.findViewById(R.id.main_diagnosis_link);
        View v2Link = rootView.findViewById(R.id.main_websocket_link);

        // The same homepage URL is set on the link label, on the selectable linkified website text
        // and in the row's accessibility description.
        if (websiteLinkLabel != null) {
            websiteLinkLabel.setText("https://www.homepage.example/");
        }

        if (websiteText != null) {
            websiteText.setText("https://www.homepage.example/");
            websiteText.setTextIsSelectable(true);
            Linkify.addLinks(websiteText, Linkify.WEB_URLS);
            websiteText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (commonAnswersLink != null) {
            commonAnswersLink.setOnClickListener(new MainFragmentClickListener(this, 4));
        }

        if (diagnosisLink != null) {
            diagnosisLink.setOnClickListener(new MainFragmentClickListener(this, 5));
        }

        if (v2Link != null) {
            v2Link.setOnClickListener(new MainFragmentClickListener(this, 6));
        }

        if (websiteRow != null) {
            websiteRow.setContentDescription(
                    getString(R.string.main_website_accessibility_label)
                            + ", https://www.homepage.example/");
            websiteRow.setOnClickListener(new MainFragmentClickListener(this, 7));
        }

        View demoLink = rootView.findViewById(R.id.main_demo_link);
        if (demoLink != null) {
            demoLink.setOnClickListener(new MainFragmentClickListener(this, 3));
            demoLink.setAlpha(0.78f);
            demoLink.setContentDescription(getString(R.string.main_demo_connection));
        }

        primaryButton.setOnClickListener(new ConnectClickListener(this));

        // Registration happens only while the field is null, so a recreated view does not register
        // a second copy for the same fragment instance.
        if (netResultReceiver == null) {
            netResultReceiver = new MainFragmentReceiver(this, 0);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.com.zalreza.net.result");

            AdEventReporter.registerReceiver(
                    getActivity(),
                    netResultReceiver,
                    filter
            );
        }

        if (vpnReceiver == null) {
            vpnReceiver = new MainFragmentReceiver(this, 1);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.com.zalreza.vpn.start");
            filter.addAction("com.com.zalreza.vpn.stop");

            AdEventReporter.registerReceiver(
                    getActivity(),
                    vpnReceiver,
                    filter
            );
        }

        if (quotaReceiver == null) {
            quotaReceiver = new MainFragmentReceiver(this, 2);

            AdEventReporter.registerReceiver(
                    getActivity(),
                    quotaReceiver,
                    new IntentFilter("com.com.zalreza.quota.exhausted")
            );
        }

        if (usbReceiver == null) {
            usbReceiver = new MainFragmentReceiver(this, 3);

            IntentFilter filter =
                    new IntentFilter("android.hardware.usb.action.USB_STATE");

            AdEventReporter.registerReceiver(
                    getActivity(),
                    usbReceiver,
                    filter
            );
        }

        // Everything is painted before the auto-start check, so the screen matches the current
        // state before any connect task is queued.
        refreshAll();
        // Start right away when a USB accessory or tethering link is already present while idle.
        if ((hasUsbAccessory() || isUsbTetheringActive()) && TunnelFactory.vpnManager.state == 0) {
            // An attached accessory selects mode 2; otherwise the tethering link selects mode 4.
            // The task is posted to the button's queue, so it runs on the main thread after
            // onCreateView returns.
            HashUtils.setUsbMode(ContextHolder.context, hasUsbAccessory() ? 2 : 4);
            if (primaryButton != null) {
                primaryButton.post(new MainFragmentTask(this, 0));
            }
        }
        return rootView;
    }

    /** Schedules the failure-panel task while connecting; otherwise cancels it and hides the panel. */
    public final void updateTipVisibility(int state) {
        if (failurePanel == null) return;

        // In state 1 (connecting) hideTipTask is scheduled once after TIP_DELAY_MS, unless the
        // panel already shows or a run is already pending.
        if (state == 1) {
            if (failurePanel.getVisibility() == View.VISIBLE || tipShown) {
                return;
            }
            tipShown = true;
            uiHandler.postDelayed(hideTipTask, TIP_DELAY_MS);
            return;
        }

        // Any other state cancels the pending task, clears the flag, resets the report state and
        // hides the failure panel.
        uiHandler.removeCallbacks(hideTipTask);
        tipShown = false;

        reportState.reset();
        failurePanel.setVisibility(View.GONE);
    }

    @Override
    public final void onDestroy() {
        // All three handler tasks are removed before the receivers are unregistered, so no queued
        // task runs on a destroyed fragment. The usb and quota unregisters swallow exceptions.
        uiHandler.removeCallbacks(hideTipTask);
        tipShown = false;
        trafficHandler.removeCallbacks(trafficTask);
        statusHandler.removeCallbacks(statusTask);
        getActivity().unregisterReceiver(netResultReceiver);
        getActivity().unregisterReceiver(vpnReceiver);
        if (usbReceiver != null) {
            try { getActivity().unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
        }
        if (quotaReceiver != null) {
            try { getActivity().unregisterReceiver(quotaReceiver); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Stops the tip and status tasks. The traffic task is removed only by updateTrafficPanel
        // and onDestroy.
        uiHandler.removeCallbacks(hideTipTask);
        tipShown = false;
        statusHandler.removeCallbacks(statusTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-arms the tip timer, which onPause cancelled.
        updateTipVisibility(getLineState());
        // Removing before posting keeps a single status task queued across repeated resumes.
        statusHandler.removeCallbacks(statusTask);
        refreshStatusDetails();
        refreshAdbPanel();
        statusHandler.postDelayed(statusTask, 1000L);
        // Back from settings with USB tethering up: tap the connect button for the user.
        if (autoTetherPending && TunnelFactory.vpnManager.state == 0) {
            int mode = HashUtils.getUsbMode(ContextHolder.context);
            if (mode == 4 && isUsbTetheringActive()) {
                autoTetherPending = false;
                Log2.i(null, "MainFragment",
                        "USB tethering detected after settings \u2014 auto-tapping \u6253\u5f00\u6709\u7ebf\u7f51\u7edc");
                if (primaryButton != null) {
                    primaryButton.post(new MainFragmentTask(this, 1));
                }
                // Returning here skips the charging reminder after an automatic tap.
                return;
            }
        }
        // In RNDIS mode while idle, suggest USB tethering when charging over USB without it.
        if (TunnelFactory.vpnManager.state == 0
                && HashUtils.getUsbMode(ContextHolder.context) == 4) {
            int plugged;
            try {
                // Registering a null receiver for the sticky battery broadcast returns its last
                // intent without subscribing to updates.
                Intent battery = getActivity()
                        .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            } catch (Exception ignored) {
                return;
            }
            // EXTRA_PLUGGED is a bit field and only the USB bit counts, so AC-only charging never
            // opens the dialog.
            boolean charging = (plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0;
            if (charging && !isUsbTetheringActive()) {
                showTetherDialog(
                        getString(R.string.main_tether_reminder_title),
                        getString(R.string.main_tether_reminder_message));
            }
        }
    }

    // ---- Mode switch ----

    public final void updateModeButtons() {
        // Reads vpnManager.state directly rather than getLineState, so in mode 5 the radios stay
        // locked while the VPN is active even though the status card shows idle.
        boolean toggleable = TunnelFactory.vpnManager.state == 0 && !usbLocked;
        if (modeRadioFirst != null) {
            modeRadioFirst.setEnabled(toggleable);
            modeRadioFirst.setAlpha(toggleable ? 1.0f : 0.4f);
        }
        if (modeRadioSecond != null) {
            modeRadioSecond.setEnabled(toggleable);
            modeRadioSecond.setAlpha(toggleable ? 1.0f : 0.4f);
        }
    }

    /** Updates the status card, icon and primary button for the current line state. */
    public final void updateStatusView() {
        // Uses getLineState, so mode 5 always paints the idle card. A state outside 0–2 changes no
        // views but still updates lastLineState and the dependent panels.
        int state = getLineState();
        switch (state) {
            case 0:
                loadingView.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.ic_status_idle_clean);
                statusIcon.setColorFilter(0xFF777D86); // slate
                statusIcon.setVisibility(View.VISIBLE);
                statusTitle.setText(R.string.main_status_title_idle);
                statusSubtitle.setText(R.string.main_status_subtitle_idle);
                primaryButton.setText(R.string.main_button_connect);
                primaryButton.setBackgroundTintList(ColorStateList.valueOf(0xFF23CF7C));
                break;
            case 1:
                loadingView.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                statusTitle.setText(R.string.main_status_title_connecting);
                statusSubtitle.setText(R.string.main_status_subtitle_connecting);
                primaryButton.setText(R.string.main_button_disconnect);
                primaryButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3B414B));
                // Coming from the connected state: tell the user the line was closed.
                if (lastLineState == 2) {
                    XToast.normal(XUI.getContext(), getString(R.string.main_toast_line_closed), 2000).show();
                }
                break;
            case 2:
                // The first time a connected state is painted while firstLineOpened is true, a
                // one-time event is sent and the flag is saved as false in the CONFIG preferences.
                // The line_net_opened event below fires on every repaint in state 2.
                if (AppGlobals.firstLineOpened) {
                    AppGlobals.firstLineOpened = false;
                    MobclickAgent.onEventObject(this.getActivity(), "first_line_opened_v2", SdkUtils.buildDeviceInfo());
                    ContextHolder.context.getSharedPreferences("CONFIG", 0).edit().putBoolean("first_line_opened_v2", false).apply();
                }
                MobclickAgent.onEventObject(this.getActivity(), "line_net_opened", SdkUtils.buildDeviceInfo());
                loadingView.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.ic_status_ready);
                statusIcon.setColorFilter(0xFF23CF7C);
                statusIcon.setVisibility(View.VISIBLE);
                statusTitle.setText(R.string.main_status_title_ready);
                statusSubtitle.setText(R.string.main_status_subtitle_ready);
                primaryButton.setText(R.string.main_button_disconnect);
                primaryButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3B414B));
                break;
        }
        // Recorded before the dependent updates, so the next call can tell that the line left the
        // connected state.
        lastLineState = state;
        updateTrafficPanel();
        updateTipVisibility(state);
    }

    public final void updateTrafficPanel() {
        if (trafficPanel == null) return;
        // Shown for any non-idle VPN state, except in mode 5.
        boolean show = TunnelFactory.vpnManager.state != 0
                && HashUtils.getUsbMode(ContextHolder.context) != 5;
        trafficPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        // Run the one-second traffic refresh loop only while the panel is visible.
        trafficHandler.removeCallbacks(trafficTask);
        if (show) {
            ReportSession s = ReportSession.instance;
            // Resets the rate baseline, so the first speed reading excludes bytes counted before
            // the panel appeared.
            lastTxBytes = s.txBytes.get();
            lastRxBytes = s.rxBytes.get();
            lastSampleTime = System.currentTimeMillis();
            refreshTraffic();
            // Posts the next refresh one second out. The removal above keeps only one copy
            // pending.
            trafficHandler.postDelayed(trafficTask, 1000);
        }
    }
}
