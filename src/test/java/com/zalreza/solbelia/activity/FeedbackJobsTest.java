/*
 * Drives the feedback and diagnostics screens as a user would: it builds MainActivity, selects a
 * tab, clicks a view in the current fragment, takes the Intent that was started and builds
 * FeedBackActivity from it. The form is then filled and submitted. Results are read from toasts,
 * from the latest dialog and from what the StandIns account and diagnostic servers received.
 * AccountJobsTest.waitFor polls for those results because submissions complete asynchronously. The
 * last test checks ConnectionLog and DailyLogFlushTask directly, without any activity.
 */
package com.zalreza.solbelia.activity;

import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalreza.solbelia.AccountJobsTest;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.aoa.ReconnectOutboxTest;
import app.log.ConnectionLog;
import app.log.DailyLog;
import app.log.DailyLogFlushTask;
import app.log.Log2;
import app.log.LogWriter;
import standin.DiagServer;

/**
 * Issue 9 jobs 1-3 (feedback, connection and manual diagnostics) and job 5 (the log files the
 * report carries), from the tabs of MainActivity against the account and diagnostic stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    /**
     * Prefix of the intent extra keys FeedBackActivity reads; the tests append the key names to
     * it.
     */
    private static final String EXTRA = "com.zalreza.solbelia.extra.";
    private Context app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // Robolectric's process id is 0; a device's is positive (the report's logcat command needs one).
        ShadowProcess.setPid(4242);
        // Each test is a fresh process: the daily log opens in this application's files.
        LogWriter.dailyLog = null;
        // Leftover diagnostic uploads are drained before this test's servers start, so only this
        // test's reports reach them.
        ReconnectOutboxTest.drainDiagUploads();
        app = RuntimeEnvironment.getApplication();
        standIns = new StandIns(app);
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("confirm", true).commit();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void feedbackPostsToAccountServerWhenLoggedIn() throws Exception {
        // Tab 2's userFb row opens plain feedback, not diagnostics.
        FeedBackActivity feedback = openFromMain(2, R.id.userFb);
        assertFalse(feedback.isDiagnostics);
        EditText detail = feedback.findViewById(R.id.detail_input);
        EditText contact = feedback.findViewById(R.id.contact_input);

        // With no detail text, submitting stops at the empty-content toast.
        feedback.submitButton.performClick();
        assertEquals(app.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());

        detail.setText("pages stall after an hour");
        contact.setText("me@example.org");
        // Not yet signed in: the text is refused, LoginActivity is started, and the server
        // receives nothing.
        feedback.submitButton.performClick();
        assertEquals(app.getString(R.string.feedback_auth_required), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(feedback).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(standIns.account.feedback.isEmpty());

        // Signs in with a login the account server issued for this address.
        AccountJobsTest.signIn(app, standIns, AccountJobsTest.serverLogin(standIns, "user@example.org"));
        feedback.submitButton.performClick();
        // The button stays disabled while the post is outstanding and is enabled again after it
        // succeeds.
        assertFalse(feedback.submitButton.isEnabled());
        waitFor("condition", () -> app.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, standIns.account.feedback.size());
        assertEquals("pages stall after an hour", standIns.account.feedback.get(0).content);
        assertEquals("me@example.org", standIns.account.feedback.get(0).contact);
        assertEquals("user@example.org", standIns.account.feedback.get(0).accountId);
        assertTrue(feedback.submitButton.isEnabled());

        // The same text again is refused locally.
        feedback.submitButton.performClick();
        // Resubmitting identical text is refused locally, without a request.
        assertEquals(app.getString(R.string.feedback_already_sent), ShadowToast.getTextOfLatestToast());
        // A token the server does not know: the failure sends the user to log in again.
        app.getSharedPreferences("ENTITLEMENT", 0).edit().putString("token", "stale").commit();
        detail.setText("second report");
        feedback.submitButton.performClick();
        waitFor("condition", () -> app.getString(R.string.feedback_login_required).equals(ShadowToast.getTextOfLatestToast()));
        // The rejected post adds nothing, so the server still holds one entry.
        assertEquals(1, standIns.account.feedback.size());
    }

    @Test
    public void connectionDiagnosticsFromHomeTabUploadsReportWithLogs() throws Exception {
        // These lines are logged before the report is built; the second carries a credential the
        // report must mask.
        Log2.info("FeedbackJobsTest", "marker-line-before-report");
        Log2.info("FeedbackJobsTest", "proxy Authorization: Basic dXNlcjpwYXNz");
        MainActivity main = mainActivity();
        // The home tab's link starts FeedBackActivity with the connection-diagnostics extras and a
        // report id.
        clickInFragment(main, R.id.main_websocket_link);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(EXTRA + "CONNECTION_DIAGNOSTICS", false));
        assertNotNull(intent.getStringExtra(EXTRA + "FAILURE_REASON_CODE"));
        assertNotNull(intent.getStringExtra(EXTRA + "FAILURE_STAGE"));
        String reportId = intent.getStringExtra(EXTRA + "REPORT_ID");
        assertFalse(reportId.isEmpty());

        // Building the activity from the started Intent gives it exactly the extras MainActivity
        // set.
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.signal_capsule).getVisibility());
        ((RadioGroup) feedback.findViewById(R.id.reason_group)).check(R.id.reason_cannot_connect);
        ((EditText) feedback.findViewById(R.id.detail_input)).setText("cable plugged, nothing happens");
        feedback.submitButton.performClick();

        // The success dialog appears only after the upload finishes, so the first report is in
        // place when it is read.
        AlertDialog result = awaitDialog(app.getString(R.string.feedback_dialog_title));
        DiagServer.Report report = standIns.diag.reports().get(0);
        assertEquals("connect_failure_feedback", report.get("x-diag-trigger"));
        assertEquals(reportId, report.get("x-diag-report-id"));
        assertEquals("cannot_connect", report.get("x-diag-feedback-topic"));
        assertTrue(report.body.contains("cable plugged, nothing happens"));
        assertTrue(report.body.contains("report_id       : " + reportId));
        // Job 5: the app's log lines are in the daily log files, and the report carries them.
        File logs = new File(app.getFilesDir(), "connection_logs");
        // The connection_logs directory under the app's files holds at least one daily file.
        assertTrue(logs.list().length > 0);
        assertTrue(report.body.contains("---- PERSISTED DAILY CONNECTION LOGS ----"));
        assertTrue(report.body.contains("I/FeedbackJobsTest: marker-line-before-report"));
        assertTrue(report.body.contains("proxy Authorization: [redacted]"));
        // The masked line is present and the encoded credential appears nowhere in the body.
        assertFalse(report.body.contains("dXNlcjpwYXNz"));
        assertTrue(message(result).contains(reportId));

        // Confirming the success dialog finishes the activity once the looper has run.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(feedback.isFinishing());

        // The Wi-Fi tab opens the same form for its own failure.
        main.tabLayout.getTabAt(1).select();
        idle();
        // After idling, the container holds the Wi-Fi tab's fragment, so this click reaches its
        // switch.
        clickInFragment(main, R.id.wifi_switch);
        Intent wifi = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), wifi.getComponent().getClassName());
        assertTrue(wifi.getBooleanExtra(EXTRA + "CONNECTION_DIAGNOSTICS", false));
        assertNotNull(wifi.getStringExtra(EXTRA + "FAILURE_REASON_CODE"));
        assertFalse(wifi.getStringExtra(EXTRA + "REPORT_ID").isEmpty());
    }

    @Test
    public void manualDiagnosticsFromModeDialogRetriesAfterFailure() throws Exception {
        MainActivity main = mainActivity();
        // The demo link opens a mode dialog; submitting it closes the dialog and starts manual
        // diagnostics.
        clickInFragment(main, R.id.main_demo_link);
        Dialog modeDialog = ShadowDialog.getLatestDialog();
        modeDialog.findViewById(R.id.mode_dialog_submit).performClick();
        assertFalse(modeDialog.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(EXTRA + "MANUAL_DIAGNOSTICS", false));

        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        assertTrue(feedback.isDiagnostics);
        assertFalse(feedback.isConnectionDiagnostics);
        ((RadioGroup) feedback.findViewById(R.id.reason_group)).check(R.id.reason_slow_speed);
        ((EditText) feedback.findViewById(R.id.detail_input)).setText("speed drops at night");
        // failNext(2) makes the first submission fail, so the failure dialog appears while the
        // server holds no reports.
        standIns.diag.failNext(2);
        feedback.submitButton.performClick();

        AlertDialog failed = awaitDialog(app.getString(R.string.feedback_failed_title));
        assertTrue(standIns.diag.reports().isEmpty());
        assertEquals(app.getString(R.string.feedback_failed_diagnosis_included), message(failed));
        // The failure dialog's positive button submits again, and this time the report arrives.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        awaitDialog(app.getString(R.string.feedback_dialog_title));
        DiagServer.Report report = standIns.diag.reports().get(0);
        assertEquals("user_feedback", report.get("x-diag-trigger"));
        assertEquals("slow_speed", report.get("x-diag-feedback-topic"));
        // The report-id header matches the id the activity holds.
        assertEquals(feedback.reportId, report.get("x-diag-report-id"));
        assertTrue(report.body.contains("speed drops at night"));
    }

    @Test
    public void diagnosticsNeedTopicAndDetailAndGoOnlyToPrivateHostsOverPlainHttp() throws Exception {
        // The Intent is built by hand so the report id can be malformed.
        Intent intent = new Intent(app, FeedBackActivity.class)
                .putExtra(EXTRA + "CONNECTION_DIAGNOSTICS", true)
                .putExtra(EXTRA + "FAILURE_REASON_CODE", "timeout")
                .putExtra(EXTRA + "FAILURE_STAGE", "connect")
                .putExtra(EXTRA + "REPORT_ID", "not an id!");
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        // A malformed id is replaced by a generated one.
        assertFalse(feedback.reportId.isEmpty());
        assertFalse(feedback.reportId.equals("not an id!"));
        // With no topic chosen, submitting stops at the topic toast; once a topic is set, a
        // missing detail stops it at the detail toast.
        feedback.submitButton.performClick();
        assertEquals(app.getString(R.string.feedback_topic_required), ShadowToast.getTextOfLatestToast());
        ((RadioGroup) feedback.findViewById(R.id.reason_group)).check(R.id.reason_other);
        feedback.submitButton.performClick();
        assertEquals(app.getString(R.string.feedback_detail_required), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a submission, so isSubmitting stays false.
        assertFalse(feedback.isSubmitting);

        // A server outside the private ranges is never sent a report in plain HTTP; the report is
        // kept on the phone.
        app.getSharedPreferences("CONFIG", 0).edit().putString("diag_server_host", "198.51.100.7").commit();
        ((EditText) feedback.findViewById(R.id.detail_input)).setText("something else");
        // The host now lies outside the private ranges, so submitting ends in the failure dialog
        // and nothing is sent.
        feedback.submitButton.performClick();
        awaitDialog(app.getString(R.string.feedback_failed_title));
        assertTrue(standIns.diag.reports().isEmpty());
        // The report is written under the app's external files in "diag" instead.
        String[] saved = app.getExternalFilesDir("diag").list();
        assertEquals(1, saved.length);
        // The file name ends with "_", the lowercased report id and ".log"; Locale.US keeps the
        // lowercasing free of locale-specific case rules.
        assertTrue(saved[0].endsWith("_" + feedback.reportId.toLowerCase(java.util.Locale.US) + ".log"));
    }

    @Test
    public void dailyLogKeepsAWeekAndOnlyErrorContextOfEarlierDays() throws Exception {
        // Uses its own directory, so the app's daily log files do not affect the counts below.
        ConnectionLog log = new ConnectionLog(new File(app.getFilesDir(), "daily-test"));
        long now = System.currentTimeMillis();
        long day = 24L * 60L * 60L * 1000L;
        // Eight days old, older than the week the daily log keeps.
        log.append(now - 8 * day, "I/T: eight days ago");
        // Seven lines for yesterday, with a single warning in the middle at index 3.
        String[] lines = {"I/T: n1", "I/T: n2", "I/T: n3", "W/T: relay lost", "I/T: n4", "I/T: n5", "I/T: n6"};
        for (String line : lines) {
            log.append(now - day, line);
        }
        log.append(now, "I/T: today");
        // Only two files are listed, yesterday's and today's; the eight-day-old line leaves none
        // among them.
        assertEquals(2, log.listLogFiles().length);

        // call() builds the text the report carries from the daily log.
        String report = new DailyLogFlushTask(new DailyLog(log)).call();
        assertFalse(report.contains("eight days ago"));
        assertTrue(report.contains("connection-" + log.formatDate(now - day) + ".log"));
        assertTrue(report.contains("error context only"));
        // For an earlier day only the warning's context is kept: two lines before it (n2, n3) and
        // two after it (n4, n5). n1 and n6 fall outside that window, while today's lines are kept
        // whole.
        for (String kept : new String[] {"n2", "n3", "W/T: relay lost", "n4", "n5", "I/T: today"}) {
            assertTrue(kept, report.contains(kept));
        }
        assertFalse(report.contains("I/T: n1"));
        assertFalse(report.contains("I/T: n6"));
    }

    // ---- helpers ----

    private MainActivity mainActivity() {
        // The full lifecycle runs, and the idle lets the first tab's fragment attach before
        // anything is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        idle();
        return main;
    }

    /** Clicks a view of the current tab's fragment. */
    private static void clickInFragment(MainActivity main, int id) {
        // The fragment in fragment_container is the one the selected tab shows.
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.requireView().findViewById(id).performClick();
        // Idling runs what the click posted, such as starting an activity or showing a dialog.
        idle();
    }

    /** Selects a tab of MainActivity, clicks a row and opens the FeedBackActivity it starts. */
    private FeedBackActivity openFromMain(int tab, int id) {
        MainActivity main = mainActivity();
        main.tabLayout.getTabAt(tab).select();
        idle();
        clickInFragment(main, id);
        // getNextStartedActivity consumes the recorded Intent, so each call returns the next one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
    }

    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        // Polls until the latest dialog is an AlertDialog that is showing and carries the given
        // title; an earlier dialog that is still showing cannot match.
        waitFor("condition", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
                return false;
            }
            TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            return titleView != null && title.contentEquals(titleView.getText());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // AlertDialog shows its message in the view with the platform id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, as the main thread would between steps.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
