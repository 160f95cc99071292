/*
 * Drives the connection screen: the Wi-Fi name, the tunnel's connection state, live traffic rates
 * and the remaining time. Service state 5 from HashUtils.getServiceState exposes
 * TunnelFactory.vpnManager.state (0, 1 or 2); every other service state counts as 0, and the three
 * update methods derive their text from this. refreshHandler gets refreshRunnable 800 ms after
 * view creation or resume and loses it on pause or view destruction. mainHandler holds the 10 s
 * dismissRunnable, which resetLinkState cancels. Receivers registered in onCreateView are
 * unregistered in onDestroyView, with flags recording each registration.
 */
package com.zalreza.solbelia.fragment;

import app.net.CallDispatcher;

import app.config.ConfigResult;

import app.util.HashUtils;

import config.ConfigLoader;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.solbelia.AppGlobals;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseFragment;
import com.umeng.analytics.MobclickAgent;
import com.xuexiang.xui.widget.progress.loading.MiniLoadingView;

import app.ui.event.NetworkEventReceiver;

import app.log.LogUtils;

import java.util.Locale;

import app.solbelia.ui.WifiClickListener;
import app.solbelia.ui.WifiConnectClickListener;
import app.solbelia.ui.WifiStatusRunnable;

import app.aoa.TunnelFactory;
import app.aoa.ReportSession;

import app.util2.AdEventReporter;
import app.util2.SdkUtils;
import app.storage.EncryptedPrefs;

public class WifiFragment extends BaseFragment {
    /**
     * Holds the failure report id and detail. The id goes through the saved-instance Bundle, and
     * updateStatus resets it when the panel exists and the state is not connecting.
     */
    public final ConfigResult reportHolder = new ConfigResult();
    /**
     * Created and registered only when null, then set back to null in onDestroyView, so each new
     * view registers it exactly once.
     */
    public ConfigLoader vpnReceiver = null;
    public boolean vpnReceiverRegistered = false;
    public View panelView;
    public TextView signalText;
    public Button actionButton;
    public ImageView statusIcon;
    public Button mainButton;
    public MiniLoadingView loadingView;
    public TextView ssidText;
    public TextView statusTitle;
    public TextView statusText;
    public TextView timeText;
    public TextView detailText;
    public TextView channelText;
    public TextView trafficText;
    /**
     * While true, updateInfoText disables the reward button and shows the loading label.
     */
    public boolean connecting = false;
    /**
     * Marks dismissRunnable as pending on mainHandler so updateStatus does not post it twice;
     * resetLinkState clears it.
     */
    public boolean refreshScheduled = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final WifiStatusRunnable dismissRunnable = new WifiStatusRunnable(this, 0);
    /**
     * Starts at -1 so the first connected reading counts as a change and sends the connection
     * analytics event.
     */
    public int lastState = -1;
    public final Handler refreshHandler = new Handler(Looper.getMainLooper());
    public final WifiStatusRunnable refreshRunnable = new WifiStatusRunnable(this, 1);
    public final NetworkEventReceiver wifiReceiver = new NetworkEventReceiver(this, 1);
    public boolean wifiReceiverRegistered = false;
    public long lastRxBytes = 0;
    public long lastTxBytes = 0;
    public long lastSampleTime = 0;
    /**
     * False until the first connected sample stores a baseline, and set back to false whenever the
     * tunnel is not connected.
     */
    public boolean trafficStarted = false;
    public CallDispatcher failureReason = TunnelFactory.failureForReason("gateway_unreachable");

    /**
     * Cancels the pending panel timer and clears refreshScheduled so the timer can be armed again.
     * Also restores the default failure reason and hides the panel.
     */
    public final void resetLinkState() {
        this.mainHandler.removeCallbacks(this.dismissRunnable);
        this.refreshScheduled = false;
        this.failureReason = TunnelFactory.failureForReason("gateway_unreachable");
        View view = this.panelView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the time and detail lines. Lifetime members get the unlimited texts and no reward
     * button. Otherwise the button is shown and the time comes from EntitlementManager's free,
     * bonus and total remaining seconds, as HH:MM:SS. The detail line joins free time, ad bonus,
     * the history note and a route label with " · ".
     */
    public final void updateInfoText() {
        if (this.timeText == null || this.detailText == null || getActivity() == null) {
            return;
        }
        EntitlementManager manager = EntitlementManager.instance;
        if (EntitlementManager.hasLifetimeAccess(getActivity())) {
            this.timeText.setText(R.string.vip_time_unlimited);
            this.detailText.setText(R.string.member_unlimited_hint);
            this.timeText.setTextColor(-10759814);
            View actionButton = this.actionButton;
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
                return;
            }
            return;
        }
        View actionButton2 = this.actionButton;
        if (actionButton2 != null) {
            actionButton2.setVisibility(View.VISIBLE);
            // While connecting, the button is disabled and shows the loading text, so it takes no
            // clicks.
            this.actionButton.setEnabled(!this.connecting);
            this.actionButton.setText(this.connecting ? R.string.reward_ad_loading : R.string.watch_ad_get_time);
        }
        // The route counts as ready only when service state is 5 and the tunnel manager reports 2,
        // the same test updateTraffic uses.
        boolean routeReady = HashUtils.getServiceState(EncryptedPrefs.app) == 5 && TunnelFactory.vpnManager.state == 2;
        int freeSec = manager.remainingFreeSeconds(getActivity());
        int paidSec = manager.remainingBonusSeconds(getActivity());
        int totalSec = manager.remainingSeconds(getActivity());
        this.timeText.setText(formatDuration(totalSec));
        String quota = HashUtils.concat(getString(R.string.time_free_remaining, formatDuration(freeSec)), " · ")
                .append(getString(R.string.ad_bonus_remaining, formatDuration(paidSec))).toString();
        this.detailText.setText(HashUtils.concat(quota, " · ").append(getString(R.string.free_time_history)).append(" · ")
                .append(getString(routeReady ? R.string.route_ready : R.string.route_not_ready)).toString());
        // One color when any time remains, another when the total is zero or less.
        this.timeText.setTextColor(totalSec > 0 ? -8408833 : -15509);
    }

    /**
     * Turns ReportSession's cumulative byte counters into rates between calls. The first connected
     * call only stores a baseline and shows zero rates. Example: 500,000 more received bytes over
     * 2,000 ms gives 500,000 × 1000 / 2000 = 250,000 B/s, shown as 244.1 KB/s.
     */
    public final void updateTraffic() {
        TextView textView = this.trafficText;
        if (textView == null) {
            return;
        }
        boolean vpnConnected = HashUtils.getServiceState(EncryptedPrefs.app) == 5 && TunnelFactory.vpnManager.state == 2;
        // Hiding the line and dropping the baseline keeps a reconnect from computing a rate across
        // the gap.
        if (!vpnConnected) {
            textView.setVisibility(View.GONE);
            this.trafficStarted = false;
            return;
        }
        ReportSession session = ReportSession.instance;
        long rxBytes = session.rxBytes.get();
        long txBytes = session.txBytes.get();
        long now = System.currentTimeMillis();
        // First sample only records the baseline
        if (!this.trafficStarted) {
            this.lastRxBytes = rxBytes;
            this.lastTxBytes = txBytes;
            this.lastSampleTime = now;
            this.trafficStarted = true;
            this.trafficText.setText("↓ 0 B/s   ↑ 0 B/s");
            this.trafficText.setVisibility(View.VISIBLE);
            return;
        }
        // Clamped to 1 ms so two calls in the same millisecond cannot divide by zero.
        long elapsed = Math.max(1L, now - this.lastSampleTime);
        long rxDelta = rxBytes - this.lastRxBytes;
        long txDelta = txBytes - this.lastTxBytes;
        // A counter that went down would give a negative rate, which is clamped to 0.
        long rxSpeed = Math.max(0L, (rxDelta * 1000) / elapsed);
        long txSpeed = Math.max(0L, (txDelta * 1000) / elapsed);
        this.lastRxBytes = rxBytes;
        this.lastTxBytes = txBytes;
        this.lastSampleTime = now;
        String sendSpeed = formatBytes(txSpeed) + "/s";
        String recvSpeed = formatBytes(rxSpeed) + "/s";
        // Format arguments in order: send rate, receive rate, total sent, total received.
        String uploadText = getString(R.string.wifi_traffic_format, sendSpeed, recvSpeed, formatBytes(txBytes), formatBytes(rxBytes));
        this.trafficText.setText(uploadText);
        this.trafficText.setVisibility(View.VISIBLE);
    }

    /**
     * Divides by 1024 per step and stops at the first unit under 1024, with one decimal for KB and
     * MB and two for GB. Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", 3,221,225,472 gives
     * "3.00 GB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0d;
        if (kb < 1024.0d) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        double mb = kb / 1024.0d;
        if (mb < 1024.0d) {
            return String.format(Locale.US, "%.1f MB", mb);
        }
        double gb = mb / 1024.0d;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    /**
     * Hours are not capped at 24. Example: 3725 gives 3725 / 3600 = 1, (3725 % 3600) / 60 = 2 and
     * 3725 % 60 = 5, so "01:02:05"; 90,000 gives "25:00:00".
     */
    public static String formatDuration(int totalSec) {
        int h = totalSec / 3600;
        int m = (totalSec % 3600) / 60;
        int s = totalSec % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", h, m, s);
    }

    @Override
    public final String getPageName() {
        return "wifi连接";
    }

    /**
     * Renders the connection state and handles the connecting-panel timer. State 1 shows the
     * spinner and a cancel button, 2 the ready icon and a stop button, and 0 the idle icon and a
     * connect button. Any other value leaves the views unchanged but is still stored in lastState.
     */
    public final void updateStatus() {
        int connectionState;
        // A missing view or a detached fragment skips the whole update, including the panel timer.
        if (this.statusIcon == null
                || this.statusTitle == null
                || this.loadingView == null
                || this.mainButton == null
                || getActivity() == null) {
            return;
        }
        if (HashUtils.getServiceState(EncryptedPrefs.app) == 5) {
            connectionState = TunnelFactory.vpnManager.state;
        } else {
            connectionState = 0;
        }
        switch (connectionState) {
            case 1: {
                loadingView.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                statusTitle.setText(R.string.wifi_status_connecting);
                statusText.setText(R.string.wifi_status_connecting_hint);
                mainButton.setText(R.string.cancel_connect);
                mainButton.setBackgroundTintList(
                        ColorStateList.valueOf(-12893877));
                break;
            }
            case 2: {
                if (lastState != connectionState) {
                    // One-time event: the in-memory flag is cleared and first_line_opened_v2 is
                    // also saved as false in CONFIG.
                    if (AppGlobals.firstLineOpened) {
                        AppGlobals.firstLineOpened = false;
                        FragmentActivity activity = getActivity();
                        getActivity();
                        MobclickAgent.onEventObject(
                                activity,
                                "first_line_opened_v2",
                                SdkUtils.buildDeviceInfo());
                        EncryptedPrefs.app
                                .getSharedPreferences("CONFIG", 0)
                                .edit()
                                .putBoolean("first_line_opened_v2", false)
                                .apply();
                    }
                    // Sent on every transition into state 2, including the first.
                    FragmentActivity activity = getActivity();
                    getActivity();
                    MobclickAgent.onEventObject(
                            activity,
                            "line_net_opened",
                            SdkUtils.buildDeviceInfo());
                }
                loadingView.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.ic_status_ready);
                statusIcon.setColorFilter(-14430340);
                statusIcon.setVisibility(View.VISIBLE);
                statusTitle.setText(R.string.status_connected);
                statusText.setText(R.string.wifi_status_connected_hint);
                mainButton.setText(R.string.stop_connection);
                mainButton.setBackgroundTintList(
                        ColorStateList.valueOf(-12893877));
                break;
            }
            case 0: {
                loadingView.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.ic_status_idle_clean);
                statusIcon.setColorFilter(-8946298);
                statusIcon.setVisibility(View.VISIBLE);
                statusTitle.setText(R.string.status_disconnected);
                statusText.setText(R.string.wifi_status_idle_hint);
                mainButton.setText(R.string.connect);
                mainButton.setBackgroundTintList(
                        ColorStateList.valueOf(-14430340));
                break;
            }
        }
        // Stored after the switch so the next call compares against this reading.
        lastState = connectionState;
        if (panelView != null) {
            // While connecting in the foreground, dismissRunnable is posted once, 10 s out. If the
            // fragment is not resumed, the timer and panel are reset instead.
            if (connectionState == 1) {
                if (!isResumed()) {
                    resetLinkState();
                    return;
                }
                // Show the panel if still connecting after 10 seconds
                if (panelView.getVisibility() != View.VISIBLE && !refreshScheduled) {
                    refreshScheduled = true;
                    mainHandler.postDelayed(dismissRunnable, 10000);
                    return;
                }
                return;
            }
            // Any state other than connecting cancels the timer, hides the panel and clears the
            // failure report.
            resetLinkState();
            reportHolder.reset();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the report id is restored, normalized by LogUtils.normalizeFcId; the detail is not
        // saved and starts empty.
        if (savedInstanceState != null) {
            String reportId = savedInstanceState.getString("wifi_connection_failure_report_id", "");
            reportHolder.reportId = LogUtils.normalizeFcId(reportId);
            reportHolder.detail = "";
        }
        View view = View.inflate(getActivity(), R.layout.fragment_wifi, null);
        if (this.vpnReceiver == null) {
            this.vpnReceiver = new ConfigLoader(2);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.com.zalreza.vpn.start");
            intentFilter.addAction("com.com.zalreza.vpn.stop");
            AdEventReporter.registerReceiver(getActivity(), this.vpnReceiver, intentFilter);
            this.vpnReceiverRegistered = true;
        }
        this.mainButton = view.findViewById(R.id.start_test);
        this.mainButton.setOnClickListener(new WifiConnectClickListener(this));
        this.ssidText = view.findViewById(R.id.sssd);
        this.loadingView = view.findViewById(R.id.loading);
        this.statusIcon = view.findViewById(R.id.result);
        this.statusTitle = view.findViewById(R.id.qq);
        this.statusText = view.findViewById(R.id.liubiao);
        this.trafficText = view.findViewById(R.id.v1);
        this.timeText = view.findViewById(R.id.time_bottom);
        this.detailText = view.findViewById(R.id.time_supple);
        this.panelView = view.findViewById(R.id.time_info_12);
        this.signalText = view.findViewById(R.id.wifi_signal);
        this.channelText = view.findViewById(R.id.qulname);
        // Optional views are null-checked. The switch uses listener mode 2, the action button mode
        // 0 and the got-it view mode 1.
        View switchButton = view.findViewById(R.id.wifi_switch);
        if (switchButton != null) {
            switchButton.setOnClickListener(new WifiClickListener(this, 2));
        }
        this.actionButton = view.findViewById(R.id.cancel_test);
        Button button = this.actionButton;
        if (button != null) {
            button.setOnClickListener(new WifiClickListener(this, 0));
        }
        View knowView = view.findViewById(R.id.got_it);
        if (knowView != null) {
            knowView.setAlpha(0.78f);
            knowView.setOnClickListener(new WifiClickListener(this, 1));
        }
        if (this.ssidText != null && getContext() != null) {
            Context context = getContext();
            // The network name is read only after the CONFIG confirm flag is set; until then the
            // no-Wi-Fi text is shown.
            boolean isUserConfirmed = context != null && context.getSharedPreferences("CONFIG", 0).getBoolean("confirm", false);
            if (!isUserConfirmed) {
                this.ssidText.setText(R.string.wifi_ssid_none);
            } else {
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Both the system service and its connection info may be null, so each is checked.
                WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
                String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
                // The system reports the SSID wrapped in quotes
                if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                // A network id of -1 means no network is connected. A null name or the "<unknown
                // ssid>" placeholder, in any case, shows the unknown text.
                if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                    if (ssid != null && !"<unknown ssid>".equalsIgnoreCase(ssid)) {
                        this.ssidText.setText(getString(R.string.wifi_ssid_named, ssid));
                    } else {
                        this.ssidText.setText(R.string.wifi_ssid_unknown);
                    }
                } else {
                    this.ssidText.setText(R.string.wifi_ssid_none);
                }
            }
        }
        // Initial render; removing the callback first keeps at most one refreshRunnable pending.
        updateStatus();
        updateInfoText();
        this.refreshHandler.removeCallbacks(this.refreshRunnable);
        this.refreshHandler.postDelayed(this.refreshRunnable, 800);
        // Scan-result, Wi-Fi state, network state and connectivity broadcasts all go to
        // wifiReceiver; the flag lets onDestroyView unregister only what was registered.
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.SCAN_RESULTS");
        wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        AdEventReporter.registerReceiver(getContext(), this.wifiReceiver, wifiFilter);
        this.wifiReceiverRegistered = true;
        return view;
    }

    @Override
    public final void onDestroyView() {
        // Timers are cancelled first so no queued runnable runs against the view being destroyed.
        this.refreshHandler.removeCallbacks(this.refreshRunnable);
        resetLinkState();
        Context context = getContext();
        if (context != null && this.wifiReceiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The exception is ignored and the flag is cleared either way.
            try {
                context.unregisterReceiver(this.wifiReceiver);
            } catch (IllegalArgumentException unused) {
            }
            this.wifiReceiverRegistered = false;
        }
        if (context != null && this.vpnReceiverRegistered && this.vpnReceiver != null) {
            try {
                context.unregisterReceiver(this.vpnReceiver);
            } catch (IllegalArgumentException unused2) {
            }
            this.vpnReceiverRegistered = false;
        }
        // Clearing vpnReceiver lets the next onCreateView register a new one; a null panelView
        // makes updateStatus skip the panel logic.
        this.vpnReceiver = null;
        this.panelView = null;
        this.signalText = null;
        this.channelText = null;
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        // Stops the refresh and any pending panel timer while paused; onResume restarts the
        // refresh.
        this.refreshHandler.removeCallbacks(this.refreshRunnable);
        resetLinkState();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removed before rendering so the post at the end is the only refresh pending.
        this.refreshHandler.removeCallbacks(this.refreshRunnable);
        updateStatus();
        updateTraffic();
        updateInfoText();
        this.refreshHandler.postDelayed(this.refreshRunnable, 800);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView under the same key.
        outState.putString("wifi_connection_failure_report_id", this.reportHolder.reportId);
    }
}
