/*
 * Builds a plain-text diagnostic report, saves it as a file, uploads it with a trigger-dependent
 * retry schedule and hands the outcome to DiagUploader.notifyResult. The constructor only stores
 * inputs, and run does all the work in one pass. It writes header and feedback lines, then either
 * a short metadata-only block (silent) or full sections: device, transport, counters, daily log,
 * network interfaces, buffered NetDiag entries and current-process logcat. Each full section is
 * redacted and size-capped on its own, then the whole text is redacted and capped again. The
 * result is written under a "diag" directory with older files pruned, and is posted to a target
 * chosen from the "CONFIG" preferences. It reads shared state from ReportSession.instance,
 * LogWriter, LogBuffer.entries, TunnelFactory.vpnManager and WifiGatewayTunnel.stage.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.zalreza.solbelia.R;

import app.aoa.AoaMux;
import app.aoa.TunnelFactory;
import app.aoa.ReportSession;
import app.aoa.WifiGatewayTunnel;

public final class DiagUploadTask implements Runnable {

    public final Context context;
    /**
     * Compared against fixed strings in run to decide the feedback lines, the retry schedule and,
     * through DiagUploader.isReconnectReason, whether the file goes to internal storage.
     */
    public final String trigger;
    /**
     * Preamble, details and summary are appended verbatim in that order with no separator, so each
     * must supply its own trailing newline to stay on separate lines.
     */
    public final String preamble;
    public final String details;
    public final String summary;
    /**
     * Must be non-null because run calls isEmpty on it; a non-empty value adds a report_id line,
     * becomes the lowercased file key and selects the success message that quotes the id.
     */
    public final String reportId;
    /**
     * Topic and description are read only for the three feedback triggers, where an empty value is
     * replaced by a placeholder.
     */
    public final String feedbackTopic;
    public final String userDescription;
    /**
     * Must be non-null; an empty value prints as "unknown" in silent reports and "?" in full ones,
     * and "wifi_client" adds the gateway stage line.
     */
    public final String transportMode;
    public final String pcAddress;
    /**
     * When true the report carries only controlled metadata, and the model and installation-id
     * values passed to the upload stay empty.
     */
    public final boolean silent;
    /**
     * Only read on the silent path, where it changes the evidence_scope value, adds the replay
     * line and drops app_version.
     */
    public final boolean persisted;
    /**
     * Tag and suffix name the saved file only when reportId is empty; both are also passed
     * unchanged to the upload.
     */
    public final String fileTag;
    public final String fileSuffix;
    public final String extraState;
    public final String extraInfo;
    /**
     * Its readyAsyncCalls and runningAsyncCalls values are cast to String and forwarded to
     * postDiagnostics on every attempt.
     */
    public final app.net.CallDispatcher statusPair;
    public final long startTimeMs;
    public final int mode;
    /**
     * Not called directly; it is passed to DiagUploader.notifyResult together with the message and
     * saved path.
     */
    public final UploadCallback callback;

    /**
     * Stores every argument without checks; nothing runs until run is invoked.
     */
    public DiagUploadTask(Context context, String trigger, String preamble, String details,
            String summary, String reportId, String feedbackTopic, String userDescription, String transportMode,
            String pcAddress, boolean silent, boolean persisted, String fileTag, String fileSuffix,
            String extraState, String extraInfo, app.net.CallDispatcher statusPair, long startTimeMs, int mode,
            UploadCallback callback) {
        this.context = context;
        this.trigger = trigger;
        this.preamble = preamble;
        this.details = details;
        this.summary = summary;
        this.reportId = reportId;
        this.feedbackTopic = feedbackTopic;
        this.userDescription = userDescription;
        this.transportMode = transportMode;
        this.pcAddress = pcAddress;
        this.silent = silent;
        this.persisted = persisted;
        this.fileTag = fileTag;
        this.fileSuffix = fileSuffix;
        this.extraState = extraState;
        this.extraInfo = extraInfo;
        this.statusPair = statusPair;
        this.startTimeMs = startTimeMs;
        this.mode = mode;
        this.callback = callback;
    }

    /**
     * Blocks the calling thread: up to 2 seconds waiting on the daily-log flush, logcat
     * collection, and up to 35 seconds of retry delays plus upload time, so it belongs on a
     * background thread.
     */
    @Override
    public final void run() {
        final Context context = this.context;
        final String trigger = this.trigger;
        final String preamble = this.preamble;
        final String details = this.details;
        final String summary = this.summary;
        final String reportId = this.reportId;
        final String feedbackTopic = this.feedbackTopic;
        final String userDescription = this.userDescription;
        final String transportMode = this.transportMode;
        final String pcAddress = this.pcAddress;
        final boolean silent = this.silent;
        final boolean persisted = this.persisted;
        StringBuilder diagStringBuilder = new StringBuilder(8192);
        // Locale.US keeps digits and separators ASCII whatever the device locale; the time is
        // rendered in the device's default time zone.
        SimpleDateFormat diagDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String timeString = diagDateFormat.format(new Date());
        diagStringBuilder.append("==== SOLBELIA ANDROID DIAG ====\n");
        diagStringBuilder.append("time            : ").append(timeString).append('\n');
        diagStringBuilder.append("upload_trigger  : ").append(trigger).append('\n');
        if (!reportId.isEmpty()) {
            diagStringBuilder.append("report_id       : ").append(reportId).append('\n');
        }
        // These three triggers count as user-initiated, so they alone get the topic, description
        // and consent lines.
        if ("manual".equals(trigger)
                || "user_feedback".equals(trigger)
                || "connect_failure_feedback".equals(trigger)) {
            String topic = feedbackTopic.isEmpty() ? "unknown" : feedbackTopic;
            diagStringBuilder.append("feedback_topic  : ").append(topic).append('\n');
            // A fixed placeholder note replaces an empty description so the field is never blank.
            String desc = userDescription.isEmpty() ? "(\u672a\u586b\u5199)" : userDescription;
            diagStringBuilder.append("user_description: ").append(desc).append('\n');
            diagStringBuilder.append("user_consent    : explicit_upload_tap\n");
        }
        diagStringBuilder.append(preamble);
        diagStringBuilder.append(details);
        diagStringBuilder.append(summary);
        String finalDiag;

        // The silent path collects no device identifiers, interfaces or logs; its text is only
        // redacted and capped by the final pass after both branches.
        if (silent) {
            diagStringBuilder.append("transport_mode  : ").append(transportMode.isEmpty() ? "unknown" : transportMode).append('\n');
            if (!persisted) {
                String versionName = "?";
                try {
                    // Any lookup failure leaves "?"; a null versionName is appended as the text
                    // "null".
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    versionName = pi.versionName;
                } catch (Exception e) {
                }
                diagStringBuilder.append("app_version     : ").append(versionName).append('\n');
            }
            // The scope label records whether this report was built live or replayed from
            // persisted data.
            String scope = "live_controlled_metadata_only";
            if (persisted) {
                scope = "persisted_controlled_metadata_only";
            }
            diagStringBuilder.append("evidence_scope  : ").append(scope).append('\n');
            if (persisted) {
                diagStringBuilder.append("replayed_after_process_start: true\n");
            }
            diagStringBuilder.append("runtime_evidence: omitted_for_silent_diagnostic\n");
            finalDiag = diagStringBuilder.toString();
        } else {
            // The full path starts with device identity, then transport state, then each larger
            // section in turn.
            diagStringBuilder.append("device_brand    : ").append(Build.BRAND).append('\n');
            diagStringBuilder.append("device_model    : ").append(Build.MODEL).append('\n');
            diagStringBuilder.append("device_manuf    : ").append(Build.MANUFACTURER).append('\n');
            diagStringBuilder.append("android_release : ").append(Build.VERSION.RELEASE)
                    .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
            // A null installation id prints as "(null)" rather than failing.
            String installId = com.zalreza.solbelia.EntitlementManager.instance.installationId();
            diagStringBuilder.append("device_id       : ").append(installId == null ? "(null)" : installId).append('\n');
            String appVersion = "?";
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                appVersion = pi.versionName;
            } catch (Exception e) {
            }
            diagStringBuilder.append("app_version     : ").append(appVersion).append('\n');
            diagStringBuilder.append("\n---- TRANSPORT / CONNECTION ----\n");
            diagStringBuilder.append("transport_mode  : ").append(transportMode.isEmpty() ? "?" : transportMode).append('\n');
            // The address is printed verbatim followed by a fixed explanatory note.
            diagStringBuilder.append("pc_address      : ").append(pcAddress)
                    .append("   <- \u8fde\u7684\u8fd9\u53f0\u7535\u8111\u5728 USB/RNDIS \u5b50\u7f51\u4e0a\u7684 IP\n");
            // The raw state number is followed by a fixed legend for the values 0, 1 and 2.
            String netStatus = TunnelFactory.vpnManager.state + " (0=\u672a\u5f00 1=\u8fde\u63a5\u4e2d/\u672a\u901a 2=\u5df2\u8fde\u901a)";
            diagStringBuilder.append("net_status      : ").append(netStatus).append('\n');

            // True when at least one USB accessory is attached; a missing service or any exception
            // leaves it false.
            boolean aoaConnected = false;
            try {
                UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (um != null) {
                    UsbAccessory[] accs = um.getAccessoryList();
                    if (accs != null && accs.length > 0) {
                        aoaConnected = true;
                    }
                }
            } catch (Exception e) {
            }
            diagStringBuilder.append("usb_accessory   : ").append(aoaConnected).append("  (AOA \u6a21\u5f0f\u6807\u5fd7)\n");

            // True at the first interface that is up, whose name starts with rndis, usb or ncm,
            // and that holds an IPv4 address that is neither loopback nor link-local; a usb0 with
            // only a link-local IPv4 address does not count.
            boolean tethering = false;
            try {
                Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                    NetworkInterface nif = (NetworkInterface) networkInterfaces.nextElement();
                    String name = nif.getName() == null ? "" : nif.getName().toLowerCase(Locale.US);
                    // A SocketException from isUp reaches the outer catch and ends the whole scan
                    // with tethering still false.
                    if (!nif.isUp()) continue;
                    boolean isUsbIface = name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm");
                    if (!isUsbIface) continue;
                    boolean found = false;
                    Enumeration addresses = nif.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = (InetAddress) addresses.nextElement();
                        if ((addr instanceof Inet4Address) && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        tethering = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }
            diagStringBuilder.append("usb_tethering   : ").append(tethering).append("  (RNDIS \u5171\u4eab\u7f51\u7edc\u662f\u5426\u5df2\u5f00)\n");
            if ("wifi_client".equals(transportMode)) {
                diagStringBuilder.append("wifi_gateway    : ").append(WifiGatewayTunnel.stage).append('\n');
            }

            // Each counter is read separately, so the values may come from slightly different
            // moments.
            diagStringBuilder.append("\n---- NETSTATS ----\n");
            diagStringBuilder.append("reconnect_count : ").append(ReportSession.instance.reconnects.get()).append('\n');
            String lastErrMsg = (String) ReportSession.instance.lastFailure().primary;
            String lastErrStr = lastErrMsg == null ? "(null)" : lastErrMsg;
            diagStringBuilder.append("last_error      : ").append(lastErrStr).append('\n');
            diagStringBuilder.append("up_bytes        : ").append(ReportSession.instance.txBytes.get()).append('\n');
            diagStringBuilder.append("down_bytes      : ").append(ReportSession.instance.rxBytes.get()).append('\n');
            diagStringBuilder.append("connected_ms    : ").append(ReportSession.instance.connectedMs()).append('\n');
            diagStringBuilder.append("secondary_count : ").append(ReportSession.instance.secondaryCount()).append('\n');
            String muxDesc = AoaMux.describeState();
            diagStringBuilder.append("aoa_mux         : ").append(muxDesc).append('\n');

            String dailyStatusText;
            DailyLog dailyLogger = LogWriter.dailyLog;
            // A null daily logger yields only the not_initialized line, with no counters.
            if (dailyLogger == null) {
                dailyStatusText = "daily_log_status: not_initialized\n";
            } else {
                Future future = null;
                boolean flushWaitFinished = false;
                try {
                    // The flush runs on LogWriter.executor and its String result is awaited for at
                    // most 2 seconds; the counters are read after the flush returns.
                    future = LogWriter.executor.submit(new DailyLogFlushTask(dailyLogger));
                    String recentLog = (String) future.get(2L, TimeUnit.SECONDS);
                    long dropped = LogWriter.droppedCount.get();
                    long failures = LogWriter.writeFailures.get();
                    dailyStatusText = "daily_log_status: flushed\n"
                            + "queue_dropped_this_process: " + dropped + "\n"
                            + "write_failures_this_process: " + failures + "\n"
                            + recentLog;
                } catch (InterruptedException e) {
                    // The flag marks an interrupted wait, as opposed to a timeout or task failure.
                    flushWaitFinished = true;
                    dailyStatusText = null;
                } catch (Exception e) {
                    // Timeouts, task exceptions and a rejected submission all land here and fall
                    // back to counters without log text.
                    dailyStatusText = null;
                }
                if (dailyStatusText == null) {
                    if (flushWaitFinished) {
                        // Restoring the interrupt flag still lets the first upload attempt run,
                        // because its delay is 0, but a later retry's Thread.sleep then throws at
                        // once and ends the retry loop.
                        Thread.currentThread().interrupt();
                        if (future != null) {
                            // cancel(false) does not interrupt a flush that is already running; it
                            // only abandons the result.
                            future.cancel(false);
                        }
                        dailyStatusText = "daily_log_status: snapshot_interrupted\n";
                    } else {
                        if (future != null) {
                            future.cancel(false);
                        }
                        long dropped = LogWriter.droppedCount.get();
                        long writeFailures = LogWriter.writeFailures.get();
                        dailyStatusText = "daily_log_status: snapshot_unavailable_or_flush_timed_out\n"
                                + "queue_dropped_this_process: " + dropped + "\n"
                                + "write_failures_this_process: " + writeFailures + "\n";
                    }
                }
            }

            // Lists each interface that is up or has any address as "  name [up|down] : addr,
            // addr"; down interfaces with no addresses are skipped.
            StringBuilder networkInterfaceBuilder = new StringBuilder();
            try {
                Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                    NetworkInterface nif = (NetworkInterface) networkInterfaces.nextElement();
                    boolean isUp = false;
                    try {
                        // Unlike the tethering scan, an isUp failure here marks the interface down
                        // instead of aborting the listing.
                        isUp = nif.isUp();
                    } catch (Exception e) {
                    }
                    StringBuilder addrBuilder = new StringBuilder();
                    Enumeration addresses = nif.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = (InetAddress) addresses.nextElement();
                        if (addrBuilder.length() > 0) {
                            addrBuilder.append(", ");
                        }
                        addrBuilder.append(addr.getHostAddress());
                    }
                    if (addrBuilder.length() != 0 || isUp) {
                        networkInterfaceBuilder.append("  ").append(nif.getName())
                                .append(isUp ? " [up]" : " [down]")
                                .append(" : ").append(addrBuilder).append('\n');
                    }
                }
            } catch (Exception e) {
                // Interfaces listed before an enumeration failure are kept, and the exception text
                // is appended after them.
                networkInterfaceBuilder.append("  (\u679a\u4e3e\u63a5\u53e3\u5931\u8d25: ").append(e).append(")\n");
            }
            String networkInterfaceText = networkInterfaceBuilder.toString();

            String netDiagText;
            ArrayDeque entries = LogBuffer.entries;
            StringBuilder netdiagBuilder = new StringBuilder();
            // The deque's monitor is held while copying, so a writer that synchronizes on the same
            // object cannot change it mid-iteration.
            synchronized (entries) {
                if (entries.isEmpty()) {
                    // An empty buffer yields a fixed placeholder note instead of an empty section.
                    netDiagText = "(\u5c1a\u672a\u89e6\u53d1 Google \u767b\u5f55\u81ea\u68c0)\n";
                } else {
                    Iterator iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        String netdiagEntry = (String) iterator.next();
                        netdiagBuilder.append(netdiagEntry).append('\n');
                    }
                    netDiagText = netdiagBuilder.toString();
                }
            }

            int currentPid = Process.myPid();
            StringBuilder logcatBuilder = new StringBuilder();
            logcatBuilder.append("collection_scope : current_process_only\n");
            logcatBuilder.append("collection_pid   : ").append(currentPid).append('\n');
            logcatBuilder.append("collection_method: ");
            // The first attempt uses the logcat command built with true; if its probe is not ok,
            // the command built with false is tried, and collection_method records which one
            // produced the lines.
            ProbeResult logcatProbe = DiagUploader.collectPidLogcat(LogUtils.logcatCommand(currentPid, true), currentPid);
            String collectionMethod = "logcat_--pid";
            if (!logcatProbe.ok) {
                logcatProbe = DiagUploader.collectPidLogcat(LogUtils.logcatCommand(currentPid, false), currentPid);
                collectionMethod = "full_buffer_with_local_pid_filter";
            }
            logcatBuilder.append(collectionMethod).append('\n');
            logcatBuilder.append("collection_window: bounded snapshot available at report collection time\n");
            ArrayDeque<String> probeLines = logcatProbe.lines;
            Iterator<String> probeIterator = probeLines.iterator();
            while (probeIterator.hasNext()) {
                String probeLine = probeIterator.next();
                logcatBuilder.append(probeLine).append('\n');
            }
            // A fixed note is written when no lines were captured, so the section is never blank.
            if (probeLines.isEmpty()) {
                logcatBuilder.append("(\u65e0\u5f53\u524d\u8fdb\u7a0b logcat \u8f93\u51fa\uff0c\u90e8\u5206 OEM \u9650\u5236\u4e86\u5e94\u7528\u8bfb\u53d6\u81ea\u8eab\u65e5\u5fd7)\n");
            }
            String logcatText = logcatBuilder.toString();

            // Each section is redacted, then capped separately at 65536, 196608, 16384, 16384 and
            // 131072; these sum to 425984, so with the section headers the report normally fits
            // the final 524288 limit.
            String netstatsRedacted = LogUtils.redact(diagStringBuilder.toString());
            String netstatsTruncated = LogUtils.truncateLog(netstatsRedacted, 65536);
            // dailyStatusText is non-null here, since every branch above assigns a string.
            String dailyRedacted = LogUtils.redact(dailyStatusText);
            String dailyTruncated = LogUtils.truncateLog(dailyRedacted, 196608);
            String ifaceRedacted = LogUtils.redact(networkInterfaceText);
            String ifaceTruncated = LogUtils.truncateLog(ifaceRedacted, 16384);
            String netdiagRedacted = LogUtils.redact(netDiagText);
            String netdiagTruncated = LogUtils.truncateLog(netdiagRedacted, 16384);
            String logcatRedacted = LogUtils.redact(logcatText);
            String logcatTruncated = LogUtils.truncateLog(logcatRedacted, 131072);
            StringBuilder appended = new StringBuilder();
            appended.append(netstatsTruncated);
            appended.append("\n---- PERSISTED DAILY CONNECTION LOGS ----\n");
            appended.append(dailyTruncated);
            appended.append("\n---- NETWORK INTERFACES ----\n");
            appended.append(ifaceTruncated);
            appended.append("\n---- GOOGLE \u767b\u5f55 / \u7f51\u7edc\u81ea\u68c0 (NetDiag) ----\n");
            appended.append(netdiagTruncated);
            appended.append("\n---- LOGCAT (current process only, bounded buffer snapshot) ----\n");
            appended.append(logcatTruncated);
            finalDiag = appended.toString();
        }

        final int diagMaxBytes = 524288;
        // Redaction and truncation apply to both branches here, so full-report sections pass
        // through redact twice.
        String maxLimitReached = LogUtils.truncateLog(LogUtils.redact(finalDiag), diagMaxBytes);
        String deviceModel = "";
        String sanitizedInstallId = "";
        // The "BRAND_MODEL" string and the installation id are sanitized for use as header values;
        // silent reports send both as empty strings.
        if (!silent) {
            StringBuilder modelBuilder = new StringBuilder();
            modelBuilder.append(Build.BRAND).append('_').append(Build.MODEL);
            String modelString = modelBuilder.toString();
            deviceModel = DiagUploader.sanitizeHeaderValue(modelString);
            sanitizedInstallId = DiagUploader.sanitizeHeaderValue(com.zalreza.solbelia.EntitlementManager.instance.installationId());
        }

        // Mode 0 is Context.MODE_PRIVATE; a missing port reads as 0 and a missing host as null.
        SharedPreferences prefs = context.getSharedPreferences("CONFIG", 0);
        String savedHost = prefs.getString("diag_server_host", null);
        int savedPort = prefs.getInt("diag_server_port", 0);
        if (savedHost == null) {
            savedHost = "";
        }
        String trimmedHost = savedHost.trim();

        UploadTarget target;
        // No configured host selects the built-in server on port 443 with the account upload path
        // and both flags true.
        if (trimmedHost.isEmpty()) {
            target = new UploadTarget("diag-server.example", "diag-server.example", 443, "/account/diagnostic-upload", true, true);
        } else if ("diag-server.example".equalsIgnoreCase(trimmedHost) || "203.0.113.10".equals(trimmedHost)) {
            int port = savedPort <= 0 ? 443 : savedPort;
            target = new UploadTarget(trimmedHost, "diag-server.example", port, "/account/diagnostic-upload", true, true);
        } else {
            // Any other host is a custom server on "/upload", port defaulting to 33300, with an
            // empty second argument, false fifth flag and the LAN result as last flag.
            int port = savedPort <= 0 ? 33300 : savedPort;
            // Private, loopback and link-local IPv4 hosts count as LAN targets.
            boolean[] lanCheck = { false };
            // Always true at this point, because an empty host was handled by the first branch.
            if (!trimmedHost.isEmpty()) {
                // The -1 limit keeps trailing empty strings, so "10.0.0." splits into four parts
                // with an empty last one and is rejected.
                String[] octets = trimmedHost.split("\\.", -1);
                if (octets.length == 4) {
                    int[] octetValues = new int[4];
                    int idx = 0;
                    octetLoop:
                    while (idx < octets.length) {
                        String octet = octets[idx];
                        // Each octet must be one to three characters; leading zeros are accepted,
                        // so "010" parses as 10.
                        if (!octet.isEmpty() && octet.length() <= 3) {
                            int val = 0;
                            int charIdx = 0;
                            while (charIdx < octet.length()) {
                                char c = octet.charAt(charIdx);
                                if (c < '0' || c > '9') {
                                    // A non-digit leaves the outer loop with idx below 4, so the
                                    // host is treated as non-LAN.
                                    break octetLoop;
                                }
                                val = (val * 10) + (c - '0');
                                charIdx++;
                            }
                            // Values above 255 stop parsing, e.g. an octet of 300.
                            if (val > 255) {
                                break;
                            }
                            octetValues[idx] = val;
                            idx++;
                        } else {
                            break;
                        }
                    }
                    // Only a complete dotted quad is classified; host names and IPv6 literals keep
                    // the false default.
                    if (idx == 4) {
                        boolean isLan = false;
                        if (octetValues[0] == 10) {
                            isLan = true;
                        } else if (octetValues[0] == 127) {
                            isLan = true;
                        } else if (octetValues[0] == 169 && octetValues[1] == 254) {
                            isLan = true;
                        } else if (octetValues[0] == 172 && octetValues[1] >= 16 && octetValues[1] <= 31) {
                            isLan = true;
                        } else if (octetValues[0] == 192 && octetValues[1] == 168) {
                            isLan = true;
                        }
                        lanCheck[0] = isLan;
                    }
                }
            }
            target = new UploadTarget(trimmedHost, "", port, "/upload", false, lanCheck[0]);
        }

        String fileName = this.reportId;
        String fileTag = this.fileTag;
        String fileSuffix = this.fileSuffix;
        // Reconnect-related triggers write to internal storage; others try the external app
        // directory and fall back to internal storage when it is unavailable.
        boolean useInternal = DiagUploader.isReconnectReason(this.trigger);
        String savedPath = null;
        try {
            File diagDir;
            if (useInternal) {
                diagDir = new File(context.getFilesDir(), "diag");
            } else {
                diagDir = context.getExternalFilesDir("diag");
            }
            if (diagDir == null) {
                diagDir = new File(context.getFilesDir(), "diag");
            }
            if (!diagDir.exists()) {
                // The mkdirs result is not checked; a missing directory surfaces as a
                // FileOutputStream exception, caught below.
                diagDir.mkdirs();
            }
            String reportKey;
            // The key prefers the lowercased reportId, then "tag_suffix", then hex milliseconds
            // plus 12 hex characters of a random UUID; the file becomes
            // "diag_yyyyMMdd_HHmmss_key.log", so equal keys within the same second overwrite each
            // other.
            if (!fileName.isEmpty()) {
                reportKey = fileName.toLowerCase(Locale.US);
            } else if (!fileTag.isEmpty()) {
                reportKey = fileTag + "_" + fileSuffix;
            } else {
                reportKey = Long.toHexString(System.currentTimeMillis()) + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String datePart = dateFormat.format(new Date());
            String logFileName = "diag_" + datePart + "_" + reportKey + ".log";
            File logFile = new File(diagDir, logFileName);
            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                fos.write(maxLimitReached.getBytes("UTF-8"));
            }
            // Keep only the newest reports; pruning is best effort.
            try {
                int fileCountLimit = 20;
                // Files matched by DiagFileFilter are sorted with util.FileComparator, and every
                // entry from index 20 on is deleted; with 23 files, the three that sort last are
                // removed.
                File[] allLogFiles = diagDir.listFiles(new DiagFileFilter(2));
                if (allLogFiles != null && allLogFiles.length > fileCountLimit) {
                    Arrays.sort(allLogFiles, new util.FileComparator(1));
                    int deleteIndex = 20;
                    while (deleteIndex < allLogFiles.length) {
                        try {
                            allLogFiles[deleteIndex].delete();
                        } catch (RuntimeException e) {
                        }
                        deleteIndex++;
                    }
                }
            } catch (RuntimeException e) {
            }
            // savedPath is set only after the write succeeds; on any failure it stays null and the
            // upload still proceeds.
            savedPath = logFile.getAbsolutePath();
        } catch (Exception e) {
            Log.w("DiagUploader", "saveLocal failed", e);
            savedPath = null;
        }

        // Delays before each upload attempt, depending on what triggered the report.
        int[] retryDelaysMs;
        if ("unexpected_disconnect".equals(this.trigger) || "reconnect_recovered".equals(this.trigger)
                || "reconnect_terminal".equals(this.trigger)
                || "process_exit".equals(this.trigger)) {
            // Disconnect and exit triggers get three attempts, 0, 5 and 30 seconds apart; feedback
            // triggers get two; everything else gets one.
            retryDelaysMs = new int[]{0, 5000, 30000};
        } else if ("connect_failure_feedback".equals(this.trigger) || "user_feedback".equals(this.trigger)) {
            retryDelaysMs = new int[]{0, 3000};
        } else {
            retryDelaysMs = new int[]{0};
        }
        boolean uploadSuccess = false;
        Exception lastFailure = null;
        String notifyMessage = null;
        for (int i = 0; i < retryDelaysMs.length; i++) {
            // The value is the delay before this attempt, not a request timeout.
            int timeoutMs = retryDelaysMs[i];
            if (timeoutMs > 0) {
                try {
                    // An interrupt during the delay ends all remaining attempts and restores the
                    // interrupt flag.
                    Thread.sleep(timeoutMs);
                } catch (InterruptedException e) {
                    lastFailure = e;
                    uploadSuccess = false;
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                // Success means postDiagnostics returned without throwing; every attempt sends the
                // same redacted, capped text.
                DiagUploader.postDiagnostics(context, target, deviceModel, sanitizedInstallId, transportMode, pcAddress, trigger, extraState, extraInfo, reportId, feedbackTopic, (String) statusPair.readyAsyncCalls, (String) statusPair.runningAsyncCalls, fileTag, fileSuffix, startTimeMs, mode, maxLimitReached);
                uploadSuccess = true;
                break;
            } catch (Exception e) {
                // Only the latest exception is kept, and it is logged once after all attempts
                // fail.
                lastFailure = e;
            }
        }
        String resultMessage;
        if (uploadSuccess) {
            if (reportId.isEmpty()) {
                resultMessage = this.context.getString(R.string.diag_upload_success);
            } else {
                resultMessage = this.context.getString(R.string.diag_upload_success_with_id, this.reportId);
            }
            notifyMessage = resultMessage;
        } else {
            // The failure message embeds savedPath, which is null when saving also failed.
            notifyMessage = this.context.getString(R.string.diag_upload_failed_saved, savedPath);
        }
        if (!uploadSuccess) {
            Log.w("DiagUploader", "upload failed after retries", lastFailure);
        }
        DiagUploader.notifyResult(callback, uploadSuccess, notifyMessage, savedPath);
    }
}
