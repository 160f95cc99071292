/*
 * Tests EntitlementManager's shared singleton by writing its package-visible fields directly,
 * always under em.lock. setUp installs a fresh QuotaUsageLedger and clears the clock anchor,
 * pending request id, retry task and usage token. tearDown removes any posted retry from the main
 * handler and drops the ledger. Each test seeds the ledger, drives remainingFreeSeconds,
 * remainingBonusSeconds, recordUsage or handleUsageResponse, and then reads the ledger back.
 */
package com.zalreza.solbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.solbelia.net.MainService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Request;

/**
 * The daily quota rules EntitlementManager keeps with its ledger: free time before bonus time,
 * the quota day's roll-over and the split of usage at midnight, and which usage answers count.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotaRulesTest {
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000.
     */
    private static final long DAY_MS = 86_400_000L;

    private final EntitlementManager em = EntitlementManager.instance;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The fields are written under the same lock object the manager exposes, so the reset is
        // not interleaved with other writes guarded by that lock.
        synchronized (em.lock) {
            em.ledger = new QuotaUsageLedger();
            em.quotaClock.anchored = false;
            em.pendingRequestId = null;
            em.retryTask = null;
            em.usageToken = null;
        }
    }

    @After
    public void tearDown() {
        synchronized (em.lock) {
            // Removing the callback keeps a retry posted by one test from running during a later
            // test.
            if (em.retryTask != null) em.mainHandler.removeCallbacks(em.retryTask);
            em.retryTask = null;
            em.quotaClock.anchored = false;
            em.ledger = null;
        }
    }

    /** Midnight (start of the quota day) after the one at {@code ms}. */
    private static long nextMidnight(long ms) throws Exception {
        // dayAt gives the quota day as a date string; parsing it in QUOTA_ZONE yields that day's
        // midnight, and adding DAY_MS gives the next one.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(QuotaUsageLedger.QUOTA_ZONE);
        return format.parse(QuotaUsageLedger.dayAt(ms)).getTime() + DAY_MS;
    }

    @Test
    public void freeTimeFirstThenBonusAndANewDayStartsFresh() throws Exception {
        long now = System.currentTimeMillis();
        String today = QuotaUsageLedger.dayAt(now);
        // Seeds 4000 used seconds and an 1800-second bonus for the current quota day.
        em.ledger.seed("@guest", today, 4000, 1800);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        // The free allowance is used up first: 3600 of the 4000 seconds are free time, so free is
        // 0 and 400 seconds come out of the bonus, leaving 1800 − 400 = 1400.
        assertEquals(0, em.remainingFreeSeconds(activity));
        assertEquals(1400, em.remainingBonusSeconds(activity));
        assertEquals(1400, em.remainingSeconds(app));

        // The server clock says 10 s past the next midnight: 30 connected seconds are 20 of the
        // old day (queued for upload, not counted today) and 10 of a fresh day.
        em.quotaClock.anchorServerTimeMs = nextMidnight(now) + 10_000L;
        // The anchor pairs the server time set above with the current elapsed realtime, so the
        // quota clock now reads just past the next midnight.
        em.quotaClock.anchorElapsedMs = SystemClock.elapsedRealtime();
        em.quotaClock.anchored = true;
        // recordUsage takes a Service; a MainService is built without being started, just to pass
        // one in.
        em.recordUsage(Robolectric.buildService(MainService.class).get(), 30);
        // The new day has only its 10 seconds used, so 3600 − 10 = 3590 free seconds remain and it
        // brings no bonus.
        assertEquals(3590, em.remainingFreeSeconds(activity));
        assertEquals(0, em.remainingBonusSeconds(activity));
        assertEquals(3590, em.remainingSeconds(app));
        // The old day's 20 seconds stay as a pending batch tagged with the old quota day instead
        // of being added to today.
        QuotaUsageLedger.Batch batch = em.ledger.firstPending("@guest");
        assertEquals(today, batch.quotaDay);
        assertEquals(20, batch.seconds);
    }

    @Test
    public void usageAnswerCountsOnlyWhenItEchoesTheBatch() throws Exception {
        // The manager's preferences get the same token the request below carries in its
        // Authorization header.
        EntitlementManager.prefs(app).edit().putString("token", "t1").commit();
        String day = QuotaUsageLedger.dayAt(System.currentTimeMillis());
        // Starts at 100 used seconds and binds the account to generation g1 for this day;
        // recording 40 more gives 140.
        em.ledger.seed("acct", day, 100, 0);
        em.ledger.bindGeneration("acct", "g1", day);
        em.ledger.record("acct", day, 40);
        // freeze turns the 40 recorded seconds into a pending batch with its own requestId.
        em.ledger.freeze("acct");
        QuotaUsageLedger.Batch batch = em.ledger.firstPending("acct");
        Request request = new Request.Builder().url("http://127.0.0.1/account/usage")
            .header("Authorization", "t1").build();
        // The token guard's current generation is passed to the handler along with the request it
        // answers.
        long epoch = em.tokenGuard.generation;
        // The answer echoes the batch id, generation and day, but asks for 39 seconds where the
        // batch holds 40.
        JSONObject answer = new JSONObject().put("usageRequestId", batch.requestId)
            .put("requestedSeconds", 39).put("accountGeneration", "g1").put("quotaDay", day)
            .put("usedSecondsToday", 500).put("bonusSecondsToday", 1800);

        // Another number of seconds: not acknowledged; the upload is retried later.
        em.pendingRequestId = batch.requestId;
        // pendingRequestId is set to the batch id before each call, the state the handler finds
        // while that upload is outstanding.
        EntitlementManager.handleUsageResponse(em, app, request, epoch, batch, answer);
        // The mismatch leaves the same batch pending, keeps the local 100 + 40 = 140 and posts a
        // retry.
        assertSame(batch, em.ledger.firstPending("acct"));
        assertEquals(140, em.ledger.used("acct"));
        assertNotNull(em.retryTask);
        // The retry is removed by hand so it cannot fire during the rest of the test.
        em.mainHandler.removeCallbacks(em.retryTask);
        em.retryTask = null;

        // The echo: the batch is done and the server's totals replace the local ones.
        em.pendingRequestId = batch.requestId;
        // put changes the same JSONObject and returns it; requestedSeconds is now 40, equal to the
        // batch.
        EntitlementManager.handleUsageResponse(em, app, request, epoch, batch,
            answer.put("requestedSeconds", 40));
        assertNull(em.ledger.firstPending("acct"));
        // The server's 500 used seconds replace the local 140 and its 1800 bonus becomes the
        // ledger's bonus.
        assertEquals(500, em.ledger.used("acct"));
        assertEquals(1800, em.ledger.bonus("acct"));

        // An answer without an acknowledgement id: the server cannot take usage, uploads pause.
        em.ledger.record("acct", day, 5);
        // Five more seconds are frozen into a new batch with a new requestId.
        em.ledger.freeze("acct");
        QuotaUsageLedger.Batch next = em.ledger.firstPending("acct");
        em.pendingRequestId = next.requestId;
        // usageProtocol starts at 1 so that the drop to 0 can be seen.
        EntitlementManager.prefs(app).edit().putInt("usageProtocol", 1).commit();
        // The answer has no usageRequestId; ok is false with an error code.
        EntitlementManager.handleUsageResponse(em, app, request, epoch, next,
            new JSONObject().put("ok", false).put("error", "bad_request"));
        assertEquals(0, EntitlementManager.prefs(app).getInt("usageProtocol", -1));
        // The unacknowledged batch stays first in line.
        assertSame(next, em.ledger.firstPending("acct"));
    }
}
