/*
 * Turns three kinds of events into text sections plus a failure status pair: user or automatic
 * reports, reconnect incidents and process exits. Each is then queued as a DiagUploadTask on one
 * daemon thread. postDiagnostics performs a single POST and throws unless the answer is 2xx. The
 * other helpers sanitize header values, gather this process's own logcat and format times, and
 * notifyResult delivers outcomes to callbacks on the main thread.
 */
package app.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;

import com.zalreza.solbelia.net.MainService;

import app.aoa.IncidentRecord;
import app.aoa.TunnelFactory;
import app.net.CallDispatcher;
import app.util.HashUtils;

/**
 * Entry points for diagnostic reports. Each report is built and sent by a DiagUploadTask on one
 * background thread, so reports go out one at a time and never on the main thread. The server is
 * chosen by DiagUploadTask from CONFIG diag_server_host / diag_server_port; the report travels as
 * the text body of a POST, its metadata as X-Diag-* headers.
 */
public abstract class DiagUploader {

    /** Logcat lines kept per collection; the report section is capped again later. */
    public static final int MAX_LOGCAT_LINES = 3000;

    /**
     * One thread serializes all reports, and as a daemon it never keeps the process from exiting;
     * waiting tasks sit in the executor's unbounded queue.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "diag-upload");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A full report (device, connection counters, daily logs, interfaces, own logcat) unless
     * silent. Null transport mode means the selected one; null PC address means unknown. The
     * failure's stage and title travel with the upload; cause is its reason code (for a
     * disconnect, the disconnect cause).
     */
    public static void uploadReport(Context context, String trigger, String cause, String sessionId,
                                    String detail, String reportId, String userDescription,
                                    String feedbackTopic, CallDispatcher failure, String transportMode,
                                    String pcAddress, String fileTag, boolean silent, UploadCallback callback) {
        LogWriter.init(context);
        // The application context is preferred, so a queued task does not keep an Activity alive;
        // the given context is used only when none is returned.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int mode = HashUtils.currentMode(appContext);
        // An explicit transport mode wins; otherwise the name of the current mode is used, with
        // null turned into an empty string.
        String transport = transportMode != null ? transportMode : orEmpty(MainService.transportName(mode));
        // When no failure is given, the pair is derived from the detail text by
        // TunnelFactory.failureFromMessage.
        CallDispatcher statusPair = failure != null ? failure
                : TunnelFactory.failureFromMessage(detail, null, false);
        String preamble = "disconnect_cause: " + orEmpty(cause) + "\n"
                + "session_id      : " + orEmpty(sessionId) + "\n";
        String details = "failure_detail  : " + LogUtils.flatten(detail) + "\n";
        // The CallDispatcher fields fill the summary as they stand: executorService is the code,
        // readyAsyncCalls the stage, runningAsyncCalls the title and syncCalls the reason.
        String summary = "failure_code    : " + statusPair.executorService + "\n"
                + "failure_stage   : " + statusPair.readyAsyncCalls + "\n"
                + "failure_title   : " + statusPair.runningAsyncCalls + "\n"
                + "failure_reason  : " + statusPair.syncCalls + "\n";
        // Every optional string is turned from null into an empty string before queueing, and the
        // start time is the moment of this call.
        submit(new DiagUploadTask(appContext, orEmpty(trigger), preamble, details, summary, orEmpty(reportId),
                orEmpty(feedbackTopic), orEmpty(userDescription), transport, orEmpty(pcAddress), silent, false,
                orEmpty(fileTag), "", orEmpty(cause), orEmpty(sessionId), statusPair, System.currentTimeMillis(),
                mode, callback), callback, appContext);
    }

    /**
     * A reconnect incident from the outbox, as a metadata-only report. fresh means the record was
     * read back from storage rather than created by this process, so it is marked as replayed.
     */
    public static void reportReconnect(Context context, IncidentRecord record, boolean fresh,
                                       UploadCallback callback) {
        LogWriter.init(context);
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String trigger = triggerFor(record);
        // Process-exit incidents take their pair from the second colon-separated part of the
        // token; for example, token process_exit:X:Y gives processFailure("X").
        CallDispatcher statusPair = "process_exit".equals(trigger)
                ? TunnelFactory.processFailure(tokenPart(record.token, 1))
                : new CallDispatcher(record.reason, record.stage, record.reason.replace('_', ' '), record.target);
        String preamble = "incident_id     : " + record.id + "\n"
                + "incident_status : " + record.status + "\n";
        String details = "incident_reason : " + record.reason + "\n"
                + "incident_target : " + record.target + "\n"
                + "session_id      : " + record.sessionKey + "\n"
                + "failure_stage   : " + record.stage + "\n"
                + "failure_kind    : " + record.kind + "\n"
                + "incident_token  : " + record.token + "\n";
        String summary = "started_at      : " + formatTime(record.startedAt) + "\n"
                + "last_seen_at    : " + formatTime(record.lastSeenAt) + "\n"
                + "duration_ms     : " + record.durationMillis + "\n"
                + "reconnect_tries : " + record.count + "\n";
        // Incident reports carry no user text, topic or PC address, are always silent, and use the
        // record's start time as the report's start.
        submit(new DiagUploadTask(appContext, trigger, preamble, details, summary, "", "", "", record.transport,
                "", true, fresh, "incident", record.id + "_" + record.status, record.status, record.token,
                statusPair, record.startedAt, HashUtils.currentMode(appContext), callback), callback, appContext);
    }

    /**
     * A staged process-exit candidate with what Android recorded about the exit, as a
     * metadata-only report replayed after process start.
     */
    public static void reportProcessExit(Context context, ProcessExitMarker marker, ExitEvidence evidence,
                                         UploadCallback callback) {
        LogWriter.init(context);
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The status pair is derived from the exit kind alone.
        CallDispatcher statusPair = TunnelFactory.processFailure(evidence.kind);
        // exit_record reads found only when success is Boolean.TRUE; false and null both give
        // not_found.
        String preamble = "exit_kind       : " + evidence.kind + "\n"
                + "exit_reason     : " + evidence.reason + "\n"
                + "exit_importance : " + evidence.importance + "\n"
                + "exit_recorded_at: " + formatTime(evidence.timestamp) + "\n"
                + "exit_record     : " + (Boolean.TRUE.equals(evidence.success) ? "found" : "not_found") + "\n";
        String details = "session_id      : " + marker.sessionId + "\n"
                + "process_id      : " + marker.pid + "\n"
                + "last_seen_at    : " + formatTime(marker.lastSeenAt) + "\n"
                + "exited_at       : " + formatTime(marker.exitedAt) + "\n"
                + "version_code    : " + marker.versionCode + "\n";
        String summary = "failure_code    : " + statusPair.executorService + "\n"
                + "failure_stage   : " + statusPair.readyAsyncCalls + "\n"
                + "failure_title   : " + statusPair.runningAsyncCalls + "\n";
        // Fingerprints longer than 16 characters are cut to their first 16; shorter ones are used
        // whole.
        String suffix = marker.fingerprint.length() > 16 ? marker.fingerprint.substring(0, 16) : marker.fingerprint;
        submit(new DiagUploadTask(appContext, "process_exit", preamble, details, summary, "", "", "", marker.mode,
                "", true, true, "process_exit", suffix, evidence.kind, evidence.reason, statusPair,
                marker.exitedAt, HashUtils.currentMode(appContext), callback), callback, appContext);
    }

    public static void submit(DiagUploadTask task, UploadCallback callback, Context context) {
        // execute can throw, for example RejectedExecutionException once the executor is shut
        // down; the callback then hears of the failure instead of waiting with no answer.
        try {
            executor.execute(task);
        } catch (RuntimeException e) {
            Log2.error(e, "DiagUploader", "diagnostic upload could not start");
            notifyResult(callback, false, context.getString(com.zalreza.solbelia.R.string.diag_upload_failed_saved, (Object) null), null);
        }
    }

    /** Status started is a one-shot unexpected drop; a terminal record with exit evidence is a process exit. */
    public static String triggerFor(IncidentRecord record) {
        // Any status other than recovered or terminal, null included, maps to
        // unexpected_disconnect.
        if ("recovered".equals(record.status)) {
            return "reconnect_recovered";
        }
        if ("terminal".equals(record.status)) {
            // A terminal record counts as a process exit only when its token starts with
            // process_exit:.
            return record.token != null && record.token.startsWith("process_exit:") ? "process_exit" : "reconnect_terminal";
        }
        return "unexpected_disconnect";
    }

    /** The automatic triggers; their reports are kept in internal storage and retried longer. */
    public static boolean isReconnectReason(String trigger) {
        // These are exactly the four values triggerFor can return.
        return "unexpected_disconnect".equals(trigger) || "reconnect_recovered".equals(trigger)
                || "reconnect_terminal".equals(trigger) || "process_exit".equals(trigger);
    }

    /**
     * Sends one report and returns only when the server answered 2xx; anything else throws.
     * Plain HTTP is used only for hosts on a private network.
     */
    public static void postDiagnostics(Context context, UploadTarget target, String model, String installId,
                                       String transportMode, String pcAddress, String trigger, String extraState,
                                       String extraInfo, String reportId, String feedbackTopic, String stage,
                                       String title, String fileTag, String fileSuffix, long startMs, int mode,
                                       String body) throws IOException {
        // The refusal happens before any connection is opened.
        if (!target.https && !target.lan) {
            throw new IOException("refusing plain-HTTP diagnostic upload to non-private host " + target.host);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target.url()).openConnection();
        try {
            // The verifier is replaced only when a distinct TLS name is set; it runs the
            // platform's default check against tlsHost instead of the host in the URL.
            if (connection instanceof HttpsURLConnection && !target.tlsHost.isEmpty()
                    && !target.tlsHost.equalsIgnoreCase(target.host)) {
                // The certificate must name the service even when a fixed address is dialled.
                ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(target.tlsHost, session));
            }
            // The body is encoded once up front, so the fixed streaming length is its byte count,
            // which differs from the character count for non-ASCII text.
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Fixed-length streaming sets Content-Length and sends the body without buffering it
            // inside the connection.
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setRequestProperty("X-Diag-Model", sanitizeHeaderValue(model));
            connection.setRequestProperty("X-Diag-Install-Id", sanitizeHeaderValue(installId));
            connection.setRequestProperty("X-Diag-Transport", sanitizeHeaderValue(transportMode));
            connection.setRequestProperty("X-Diag-Pc-Address", sanitizeHeaderValue(pcAddress));
            connection.setRequestProperty("X-Diag-Trigger", sanitizeHeaderValue(trigger));
            connection.setRequestProperty("X-Diag-Extra-State", sanitizeHeaderValue(extraState));
            connection.setRequestProperty("X-Diag-Extra-Info", sanitizeHeaderValue(extraInfo));
            connection.setRequestProperty("X-Diag-Report-Id", sanitizeHeaderValue(reportId));
            connection.setRequestProperty("X-Diag-Feedback-Topic", sanitizeHeaderValue(feedbackTopic));
            connection.setRequestProperty("X-Diag-Failure-Stage", sanitizeHeaderValue(stage));
            connection.setRequestProperty("X-Diag-Failure-Title", sanitizeHeaderValue(title));
            connection.setRequestProperty("X-Diag-File-Tag", sanitizeHeaderValue(fileTag));
            connection.setRequestProperty("X-Diag-File-Suffix", sanitizeHeaderValue(fileSuffix));
            // Numeric values need no sanitizing.
            connection.setRequestProperty("X-Diag-Start-Ms", Long.toString(startMs));
            connection.setRequestProperty("X-Diag-Mode", Integer.toString(mode));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int code = connection.getResponseCode();
            // Responses of 400 and above are read from the error stream, which may be null.
            InputStream answer = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (answer != null) {
                try (InputStream in = answer) {
                    byte[] sink = new byte[1024];
                    while (in.read(sink) != -1) {
                        // drained so the connection can be reused
                    }
                }
            }
            // Any code outside 200-299 throws, after the response body has been drained.
            if (code < 200 || code >= 300) {
                throw new IOException("diagnostic server answered HTTP " + code);
            }
        } finally {
            // Runs on success and on every exception after the connection was opened.
            connection.disconnect();
        }
    }

    /**
     * Header values are printable ASCII only: control and non-ASCII characters become '_', and
     * the result is trimmed and capped at 200 characters. Null gives "".
     */
    public static String sanitizeHeaderValue(String value) {
        if (value == null) {
            return "";
        }
        // Example: a line feed inside a value becomes '_', so no value can end its header line
        // early. Trimming happens after the cap, so the result can be shorter than 200 characters.
        StringBuilder out = new StringBuilder(Math.min(value.length(), 200));
        for (int i = 0; i < value.length() && out.length() < 200; i++) {
            char c = value.charAt(i);
            out.append(c >= 0x20 && c < 0x7f ? c : '_');
        }
        return out.toString().trim();
    }

    /**
     * Runs a logcat command and keeps this process's lines, at most MAX_LOGCAT_LINES of the
     * newest. With --pid every line is the process's own; otherwise lines are kept when the pid
     * in their header matches. ok means the command ran and exited with 0.
     */
    public static ProbeResult collectPidLogcat(String[] command, int pid) {
        ArrayDeque<String> lines = new ArrayDeque<>();
        boolean filtered = false;
        for (String part : command) {
            // A --pid= argument means logcat filters by process itself, so the per-line pid check
            // is skipped.
            if (part.startsWith("--pid=")) {
                filtered = true;
            }
        }
        Process process = null;
        try {
            // stderr is merged into the same stream, so error text passes through the same filter
            // and line cap.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!filtered && !isPidLine(line, pid)) {
                        continue;
                    }
                    lines.addLast(line);
                    // The deque works as a ring: once past the cap the oldest line is dropped,
                    // keeping the newest 3000.
                    if (lines.size() > MAX_LOGCAT_LINES) {
                        lines.removeFirst();
                    }
                }
            }
            // Output is read to its end before waiting. exitValue is asked only after the process
            // has exited, because it throws for a process that is still running.
            boolean exited = process.waitFor(5, TimeUnit.SECONDS);
            return new ProbeResult(exited && process.exitValue() == 0, lines);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread still sees the interruption.
            Thread.currentThread().interrupt();
            return new ProbeResult(false, lines);
        } catch (IOException | RuntimeException e) {
            return new ProbeResult(false, lines);
        } finally {
            if (process != null) {
                // Destroyed on every path, so a logcat that has not exited within the wait does
                // not keep running.
                process.destroy();
            }
        }
    }

    public static boolean isPidLine(String line, int pid) {
        // Tries the time-format pattern first, then the thread-time one; in both, group 1 is
        // compared with the pid as decimal text.
        Matcher time = LogUtils.logcatTimePattern.matcher(line);
        if (time.matches()) {
            return Integer.toString(pid).equals(time.group(1));
        }
        Matcher threadTime = LogUtils.logcatPidPattern.matcher(line);
        return threadTime.matches() && Integer.toString(pid).equals(threadTime.group(1));
    }

    /**
     * Logs the outcome and hands it to the callback on the main thread, since callers update
     * their screens there.
     */
    public static void notifyResult(UploadCallback callback, boolean success, String message, String savedPath) {
        if (success) {
            Log2.info(null, "DiagUploader", "diagnostic report uploaded; saved copy " + savedPath);
        } else {
            Log2.warn(null, "DiagUploader", "diagnostic report not uploaded; saved copy " + savedPath);
        }
        if (callback == null) {
            return;
        }
        // Posting to the main looper delivers the result on the main thread from any caller
        // thread; a null callback gets only the log line.
        new Handler(Looper.getMainLooper()).post(() -> callback.onUploadFinished(message, success));
    }

    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String tokenPart(String token, int index) {
        // The -1 limit keeps empty parts, so a::b yields a, an empty part, then b. An index past
        // the end, or a null token, gives an empty string.
        String[] parts = (token == null ? "" : token).split(":", -1);
        return index < parts.length ? parts[index] : "";
    }

    public static String formatTime(long millis) {
        // Zero or negative times are printed as raw numbers, so 0 gives "0"; other times get the
        // local date, time and zone offset, followed by the raw millis.
        if (millis <= 0) {
            return Long.toString(millis);
        }
        // A new SimpleDateFormat is made per call because its instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(millis)) + " (" + millis + ")";
    }
}
