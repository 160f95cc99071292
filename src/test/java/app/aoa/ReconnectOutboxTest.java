/*
 * Drives the reconnect incident outbox through ReconnectIncidentStore's own calls against the
 * diagnostic server. stageUnexpected stages records, uploadPending reads, prunes and uploads them,
 * and the results are checked through the SharedPreferences that incidentPrefs returns. The
 * store's static state and the shared diag-upload thread outlive each test, so setUp drains that
 * thread and clears the store's flags and key sets under its lock. A failed upload is forced by
 * interrupting the thread's retry sleep, and the retry it schedules is run by moving the main
 * looper's clock forward.
 */
package app.aoa;

import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zalreza.solbelia.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

import standin.DiagServer;

/**
 * Issue 9 job 4: the reconnect-incident outbox, driven through ReconnectIncidentStore's own calls
 * against the diagnostic stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectOutboxTest {
    /**
     * 86,400,000 ms; the age test stages a record 15 days back, past the 14-day limit.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private Context app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = new StandIns(app);
        // Each test is a fresh process: no upload running or in flight, no retry pending.
        drainDiagUploads();
        // Cleared together inside one hold of the store's lock, so the reset happens as one step
        // for any code that holds the same lock.
        synchronized (ReconnectIncidentStore.lock) {
            ReconnectIncidentStore.retryScheduled = false;
            ReconnectIncidentStore.inFlightKeys.clear();
            ReconnectIncidentStore.pendingRecords.clear();
        }
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void unexpectedDisconnectIsUploadedAndFailedUploadRetriedLater() throws Exception {
        // Session 1 at the current time, so the record is fresh and well inside the age limit.
        IncidentRecord record = stage(1, System.currentTimeMillis());
        assertNotNull(record);
        String key = ReconnectIncidentStore.recordKey(record);
        assertTrue(outbox().contains(key));

        // The first attempt fails; the report's retry wait is cut short, so the upload counts as
        // failed and a retry is scheduled five minutes later.
        standIns.diag.failNext(1);
        ReconnectIncidentStore.uploadPending(app);
        // Must come after uploadPending has started the attempt: it waits for the diag-upload
        // thread's timed retry sleep and interrupts it, which ends this report as failed.
        interruptUploadRetryWait();
        // The failure leaves the record in the outbox and sets retryScheduled, and no report has
        // arrived because the one attempt was refused.
        waitFor("condition", () -> ReconnectIncidentStore.retryScheduled);
        assertTrue(outbox().contains(key));
        assertTrue(standIns.diag.reports().isEmpty());
        // While the retry is pending, other passes leave the outbox alone.
        ReconnectIncidentStore.uploadPending(app);
        // Checked straight after the call: no key went in flight, so this pass started no second
        // upload.
        assertTrue(ReconnectIncidentStore.inFlightKeys.isEmpty());

        // Moving the main looper's clock forward by the five minutes runs the scheduled retry, and
        // this time no failure is forced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor("condition", () -> !outbox().contains(key));
        assertFalse(ReconnectIncidentStore.retryScheduled);
        assertEquals(1, standIns.diag.reports().size());
        DiagServer.Report report = standIns.diag.reports().get(0);
        // The headers carry the trigger, the file tag and a suffix made of the record id plus
        // _started; the body holds relay_timeout, the cause that stage passes in.
        assertEquals("unexpected_disconnect", report.get("x-diag-trigger"));
        assertEquals("incident", report.get("x-diag-file-tag"));
        assertEquals(record.id + "_started", report.get("x-diag-file-suffix"));
        assertTrue(report.body.contains("incident_reason : relay_timeout"));
        assertTrue(report.body.contains("runtime_evidence: omitted_for_silent_diagnostic"));
    }

    @Test
    public void outboxDropsOldAndOverflowingRecordsAndKeepsOnePerSession() throws Exception {
        long now = System.currentTimeMillis();
        // Age: a record idle for more than 14 days is dropped when the outbox is read.
        IncidentRecord stale = stage(1, now - 15 * DAY_MS);
        // Fifteen days is past the limit, yet the record stays in the outbox until uploadPending
        // reads it.
        assertTrue(outbox().contains(ReconnectIncidentStore.recordKey(stale)));
        // Malformed entries are dropped as well.
        outbox().edit().putString("event_garbage", "v1|not|a|record").commit();
        // The garbage entry was written with commit, so it is stored before this pass. The pass
        // drops both entries and finds nothing left to upload, which is why no report exists at
        // the end of the test.
        ReconnectIncidentStore.uploadPending(app);
        assertFalse(outbox().contains(ReconnectIncidentStore.recordKey(stale)));
        assertFalse(outbox().contains("event_garbage"));

        // Count: at most 12 records; the oldest incident makes room for a new one.
        IncidentRecord first = stage(2, now - 60_000L);
        // Sessions 2 to 13 give twelve records; session 2 is dated now - 60,000 ms and session i
        // is dated now - 60,000 + i, so session 2 is the oldest.
        for (int i = 3; i <= 13; i++) {
            stage(i, now - 60_000L + i);
        }
        assertEquals(12, outbox().getAll().size());
        assertTrue(outbox().contains(ReconnectIncidentStore.recordKey(first)));
        // A thirteenth session forces an eviction: session 2, the oldest, goes and session 14
        // stays, and the count remains 12.
        IncidentRecord newest = stage(14, now);
        assertEquals(12, outbox().getAll().size());
        assertFalse(outbox().contains(ReconnectIncidentStore.recordKey(first)));
        assertTrue(outbox().contains(ReconnectIncidentStore.recordKey(newest)));

        // A second drop of the same session keeps the record already staged.
        IncidentRecord again = stage(14, now + 1000L);
        // The same session 14 one second later returns the stored record unchanged, with the same
        // id and startedAt, and the count stays at 12.
        assertEquals(newest.id, again.id);
        assertEquals(newest.startedAt, again.startedAt);
        assertEquals(12, outbox().getAll().size());
        // Invalid input stages nothing.
        assertSame(null, ReconnectIncidentStore.stageUnexpected(new ContextWrapper(app), "wifi",
                "not_a_cause", session(15), "", "connect", now));
        assertTrue(standIns.diag.reports().isEmpty());
    }

    // ---- helpers ----

    private IncidentRecord stage(int session, long timestamp) {
        // Every staged record uses the same fixed strings; only the session and the timestamp
        // vary.
        return ReconnectIncidentStore.stageUnexpected(new ContextWrapper(app), "wifi", "relay_timeout",
                session(session), "read timed out", "connect", timestamp);
    }

    private static String session(int n) {
        // 64 zero-padded lowercase hex digits, so session(14) is 63 zeros followed by e, the form
        // AoaRuntime.isValid accepts.
        return String.format(Locale.US, "%064x", n);
    }

    private SharedPreferences outbox() {
        // The same preferences the store reads and writes, so edits made here are seen by
        // uploadPending.
        return ReconnectIncidentStore.incidentPrefs(app);
    }

    /**
     * Ends the retry waits of reports left by earlier tests (the upload thread is shared by the
     * whole test run) until that thread is idle, so a test's own reports go out at once.
     */
    public static void drainDiagUploads() throws InterruptedException {
        // A ten-second limit; the assertion below fails the test if earlier uploads keep the
        // thread busy past it.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            boolean busy = false;
            // Thread.getAllStackTraces lists only live threads, so an upload thread that has ended
            // is never counted.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // A diag-upload thread in WAITING counts as idle, and any other state, such as
                // RUNNABLE or TIMED_WAITING, counts as busy.
                if ("diag-upload".equals(thread.getName()) && thread.getState() != Thread.State.WAITING) {
                    busy = true;
                    // A timed wait is a retry sleep, so it is interrupted to end that report now;
                    // the loop then checks again after 20 ms.
                    if (thread.getState() == Thread.State.TIMED_WAITING) {
                        thread.interrupt();
                    }
                }
            }
            if (!busy) {
                return;
            }
            assertTrue("diagnostic uploads still running", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the diagnostic upload thread sleeps before its next attempt and interrupts it,
     * which ends the report's retries as failed.
     */
    private static void interruptUploadRetryWait() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < deadline) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only the first diag-upload thread found in a timed wait is interrupted; if none
                // reaches that state within ten seconds, the test fails with an AssertionError.
                if ("diag-upload".equals(thread.getName()) && thread.getState() == Thread.State.TIMED_WAITING) {
                    thread.interrupt();
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the upload never waited for a retry");
    }

}
