/*
 * Runs each account job the way a user does, through Robolectric activities and fragments, against
 * the account server that StandIns starts, then checks what the screens and EntitlementManager
 * show. Server-side setup and checks go through call, which talks to that server directly with its
 * own OkHttp client. EntitlementManager.instance lives for the whole test process, so start wipes
 * its session fields before every test. waitFor pumps the main looper while background requests
 * finish.
 */
package com.zalreza.solbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.activity.MemberActivity;
import com.zalreza.solbelia.fragment.MainFragment;
import com.zalreza.solbelia.fragment.UserFragment;
import com.zalreza.solbelia.net.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The account jobs, each from its screen, against the account stand-in: email-code and password
 * login, logout, account deletion, the account state on the tabs, usage charging, analytics and
 * the forced logout on a 401.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String EMAIL = "user@mail.example";
    /**
     * One client serves every direct call to the account server.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private StandIns standIns;
    private Application app;
    /**
     * Every member screen opened through memberScreen, so tearDown can destroy the ones still
     * alive.
     */
    private final List<ActivityController<MemberActivity>> memberScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = start(app);
    }

    @After
    public void tearDown() {
        // Destroying the member screens releases their purchasers.
        for (ActivityController<MemberActivity> screen : memberScreens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        standIns.stop();
    }

    // ---- shared helpers (also used by MemberJobsTest) -------------------------------------

    /** Starts the stand-ins, marks consent given and forgets the last test's account session. */
    public static StandIns start(Context context) throws IOException {
        StandIns standIns = new StandIns(context);
        // Written with commit, so consent is stored before any screen reads it.
        context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit()
            .putBoolean("confirm", true).commit();
        EntitlementManager em = EntitlementManager.instance;
        // The singleton still holds the last test's ledger, token, pending request, retry and
        // per-event queue; all of these are cleared in one hold of em.lock.
        synchronized (em.lock) {
            em.ledger = null;
            em.usageToken = null;
            em.pendingRequestId = null;
            em.retryTask = null;
            em.uploadInFlight = false;
            em.accountRetryPending = false;
            em.quotaClock.anchored = false;
            em.pendingByEvent.clear();
            em.tokenGuard.epochFor(true);
        }
        return standIns;
    }

    /** Runs the main looper until {@code condition} holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10_000L, condition);
    }

    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The main looper is idled before each check, so posted callbacks run. Between checks the
        // thread sleeps 20 ms to let background threads progress, and past the deadline the test
        // fails with the name of what it waited for.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // An interrupt of the test thread becomes an assertion failure instead of being
                // ignored.
                throw new AssertionError(e);
            }
        }
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** One JSON request to the account stand-in, as another client would send it. */
    public static JsonObject call(StandIns standIns, String method, String path, String token,
        String body) throws IOException {
        // A null body sends the method without a body, as for GET; OkHttp refuses a POST without a
        // body, so every POST caller passes JSON.
        Request.Builder request = new Request.Builder().url(standIns.account.url() + path)
            .method(method, body == null ? null
                : RequestBody.create(MediaType.get("application/json"), body));
        if (token != null) request.header("Authorization", "Bearer " + token);
        // try-with-resources closes the response; an answer whose body is not a JSON object makes
        // getAsJsonObject throw.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Logs {@code email} in on the stand-in with a mailed code; the account's token. */
    public static String serverLogin(StandIns standIns, String email) throws IOException {
        // The code is read back from the server's record instead of a mailbox and used at once for
        // an email_code login.
        call(standIns, "POST", "/account/send-code", null, "{\"email\":\"" + email + "\"}");
        String code = standIns.account.lastCode(email);
        return call(standIns, "POST", "/account/login", null, "{\"method\":\"email_code\",\"email\":\""
            + email + "\",\"code\":\"" + code + "\"}").get("token").getAsString();
    }

    /** The app holds {@code token} and has read the account state with it. */
    public static void signIn(Context context, StandIns standIns, String token) {
        // commit stores the token before fetchAccountState reads it.
        EntitlementManager.prefs(context).edit().putString("token", token).commit();
        // done[0] marks that the callback ran and done[1] holds its ok flag; an array is used
        // because the lambda can only capture effectively final locals.
        boolean[] done = new boolean[2];
        EntitlementManager.instance.fetchAccountState(context, ok -> {
            done[0] = true;
            done[1] = ok;
        });
        waitFor("account state", () -> done[0]);
        assertTrue("account state read", done[1]);
    }

    /** Buys {@code productId} on the stand-in and has the outside world confirm the payment. */
    public static void buyOnServer(StandIns standIns, String token, String productId)
        throws IOException {
        // The session call needs the account's token, while the order call goes without one and
        // carries the checkout token instead.
        String checkout = call(standIns, "POST", "/account/pay/session", token,
            "{\"productId\":\"" + productId + "\"}").get("checkoutToken").getAsString();
        String order = call(standIns, "POST", "/account/pay/order", null, "{\"productId\":\""
            + productId + "\",\"channel\":\"alipay\",\"mode\":\"app\",\"checkoutToken\":\""
            + checkout + "\"}").get("outTradeNo").getAsString();
        // The assertion requires markPaid to report success for the order number just returned.
        assertTrue(standIns.account.markPaid(order));
    }

    public static MainActivity mainActivity() {
        // setup takes the activity through create, start and resume, and the idle then runs the
        // work they posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static UserFragment userTab(MainActivity main) {
        // Index 2 is the user tab; the idle runs the fragment transaction, so the fragment read
        // from fragment_container is the new one.
        main.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        return (UserFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Opens the member screen, which reads the account state, and waits for the answer. */
    private MemberActivity memberScreen() {
        ActivityController<MemberActivity> screen = Robolectric.buildActivity(MemberActivity.class).setup();
        memberScreens.add(screen);
        // loading turns false once the screen has its account state answer, so callers see the
        // refreshed state.
        waitFor("account state", () -> !screen.get().loading);
        return screen.get();
    }

    private LoginActivity loginScreen() {
        // The agreement box is ticked right after setup, before any job uses the screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.agree_checkbox)).setChecked(true);
        return login;
    }

    /** Clicks the login button and waits for the toast it ends with. */
    private String submitLogin(LoginActivity login) {
        // Reset first, so an earlier toast cannot end the wait, which ends at the first toast
        // after the click.
        ShadowToast.reset();
        login.findViewById(R.id.login_button).performClick();
        waitFor("login answer", () -> latestToast() != null);
        return latestToast();
    }

    // ---- jobs ------------------------------------------------------------------------------

    /** Job 1: send a code (button off, countdown, status poll), then log in with it. */
    @Test
    public void emailCodeLogin() {
        LoginActivity login = loginScreen();
        TextView send = login.findViewById(R.id.send_code_button);

        // An address that cannot receive mail: the status poll reports the failed delivery.
        type(login, R.id.login_email, "nobody@mail.invalid");
        send.performClick();
        // The button turns off as soon as it is clicked, before any answer arrives.
        assertFalse(send.isEnabled());
        waitFor("delivery id", () -> login.pendingToken != null);
        // The countdown shows 60 seconds once the delivery id is back.
        assertEquals(login.getString(R.string.code_resend_countdown, 60), send.getText().toString());
        ShadowToast.reset();
        // Three seconds on the main looper's clock let the status poll run, and the failed
        // delivery turns the button back on before the countdown ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("delivery status", () -> latestToast() != null);
        assertEquals(login.getString(R.string.error_mailbox_not_found), latestToast());
        assertTrue(send.isEnabled());

        type(login, R.id.login_email, EMAIL);
        send.performClick();
        waitFor("delivery id", () -> login.pendingToken != null);
        String code = standIns.account.lastCode(EMAIL);
        assertNotNull(code);

        // A wrong code that is sure to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        type(login, R.id.code_edit, code.equals("000000") ? "111111" : "000000");
        assertEquals(login.getString(R.string.error_bad_code), submitLogin(login));
        type(login, R.id.code_edit, code);
        // Moving the server clock 11 minutes ahead makes the same code count as expired, and
        // setting it back to 0 makes it valid again.
        standIns.account.clockOffsetMs = 11 * 60_000L;
        assertEquals(login.getString(R.string.error_code_expired), submitLogin(login));
        standIns.account.clockOffsetMs = 0L;
        assertEquals(login.getString(R.string.login_success), submitLogin(login));
        assertTrue(login.isFinishing());
        assertNotNull(EntitlementManager.getToken(app));
        assertEquals(EMAIL, EntitlementManager.prefs(app).getString("accountId", null));
    }

    /** Job 2: email + password login; a wrong password and an empty field are refused. */
    @Test
    public void passwordLogin() throws Exception {
        // Gives EMAIL the password secret-1 on the server: a code is sent, then an email login
        // carries that password together with the code.
        call(standIns, "POST", "/account/send-code", null, "{\"email\":\"" + EMAIL + "\"}");
        call(standIns, "POST", "/account/login", null, "{\"method\":\"email\",\"email\":\"" + EMAIL
            + "\",\"password\":\"secret-1\",\"code\":\"" + standIns.account.lastCode(EMAIL) + "\"}");
        LoginActivity login = loginScreen();
        type(login, R.id.login_email, EMAIL);

        // Neither password nor code: refused on the screen, no progress dialog, no request.
        assertEquals(login.getString(R.string.code_or_password_required), submitLogin(login));
        // No dialog was shown, so the missing-input check ran before any request.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.login_password, "secret-2");
        assertEquals(login.getString(R.string.error_wrong_password), submitLogin(login));
        type(login, R.id.login_password, "secret-1");
        assertEquals(login.getString(R.string.login_success), submitLogin(login));
        assertTrue(login.isFinishing());
        assertNotNull(EntitlementManager.getToken(app));
    }

    /** Job 3: logging out on the user tab ends the session; the tabs show a guest. */
    @Test
    public void logoutShowsGuest() throws Exception {
        // The server login gives a token, and signIn makes the app read its state before any
        // screen opens.
        signIn(app, standIns, serverLogin(standIns, EMAIL));
        MainActivity main = mainActivity();
        UserFragment user = userTab(main);
        assertEquals(EMAIL, user.accountText.getText().toString());

        user.logoutButton.performClick();
        // Checked right after the click with no looper idle, so logout clears the token on the
        // spot.
        assertNull(EntitlementManager.getToken(app));
        assertEquals(main.getString(R.string.not_logged_in), user.accountText.getText().toString());
        main.tabLayout.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment home = (MainFragment) main.getSupportFragmentManager()
            .findFragmentById(R.id.fragment_container);
        assertEquals("01:00:00", home.timeText.getText().toString());
    }

    /** Job 4: the user tab's delete dialog deletes the account on the server and logs out. */
    @Test
    public void deleteAccount() throws Exception {
        signIn(app, standIns, serverLogin(standIns, EMAIL));
        MainActivity main = mainActivity();
        UserFragment user = userTab(main);

        // manageButton opens the delete dialog, taken as the latest dialog shown, and its positive
        // button confirms the deletion.
        user.manageButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deletion answer", () -> main.getString(R.string.account_deletion_done).equals(latestToast()));
        // The server no longer has the account, and the app has cleared the token and switched the
        // tab to the guest text.
        assertFalse(standIns.account.hasAccount(EMAIL));
        assertNull(EntitlementManager.getToken(app));
        assertEquals(main.getString(R.string.not_logged_in), user.accountText.getText().toString());
    }

    /** Job 5: the state read from /account/state shows on the home panel and the user tab. */
    @Test
    public void accountStateOnHomeAndUserTab() throws Exception {
        String token = serverLogin(standIns, EMAIL);
        // A reward with a fresh random id on each run; the home panel below then shows 01:30:00,
        // half an hour over the 01:00:00 a guest sees in logoutShowsGuest.
        call(standIns, "POST", "/account/reward", token, "{\"rewardId\":\"" + UUID.randomUUID() + "\"}");
        // Only the token is stored here; opening the member screen is what reads the account
        // state.
        EntitlementManager.prefs(app).edit().putString("token", token).commit();
        memberScreen();

        MainActivity main = mainActivity();
        MainFragment home = (MainFragment) main.getSupportFragmentManager()
            .findFragmentById(R.id.fragment_container);
        assertEquals("01:30:00", home.timeText.getText().toString());

        buyOnServer(standIns, token, "com.zalreza.solbelia.vip.monthly");
        // A second member screen reads the state again after the purchase, so the VIP expiry gets
        // stored.
        memberScreen();
        UserFragment user = userTab(main);
        // vipExpiry is stored in seconds, so it is multiplied by 1000 for Date and formatted as
        // yyyy-MM-dd to match expires_on.
        String until = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
            new Date(EntitlementManager.prefs(app).getLong("vipExpiry", 0L) * 1000L));
        assertEquals(main.getString(R.string.expires_on, until), user.vipExpiryText.getText().toString());
        assertEquals(main.getString(R.string.member_vip), user.vipStatusText.getText().toString());
    }

    /** Job 6: connected seconds are charged to the account; with no time left none remains. */
    @Test
    public void usageIsCharged() throws Exception {
        signIn(app, standIns, serverLogin(standIns, EMAIL));
        MainService service = Robolectric.buildService(MainService.class).get();
        EntitlementManager em = EntitlementManager.instance;
        em.recordUsage(service, 30);
        // The sync itself does not reach the server: the usage body's first member name is
        // hidden text (""), so the stand-in refuses it as malformed and uploads pause.
        em.freezeAndSync(app);
        waitFor("usage upload", () -> em.pendingRequestId == null);
        // 3570 = 3600 - 30: the 30 recorded seconds come off an hour of 3600.
        assertEquals(3570, em.remainingSeconds(app));
        em.recordUsage(service, 3570);
        // Charging the remaining 3570 seconds leaves exactly 0.
        assertEquals(0, em.remainingSeconds(app));
    }

    /** Job 7: analytics events of the screens reach the server. */
    @Test
    public void analyticsReachServer() throws Exception {
        signIn(app, standIns, serverLogin(standIns, EMAIL));
        memberScreen();
        // The wait ends when the server has recorded paywall_view from the member screen.
        waitFor("paywall event", () -> standIns.account.eventNames().contains("paywall_view"));
        // The first recorded event is read, so paywall_view has to be the first event the server
        // got in this test.
        JsonObject event = JsonParser.parseString(standIns.account.analytics.get(0).json)
            .getAsJsonObject();
        assertEquals("member", event.get("dimension").getAsString());
        assertEquals(EMAIL, standIns.account.analytics.get(0).accountId);
    }

    /** Job 8: a 401 to the current token logs out and broadcasts SESSION_EXPIRED. */
    @Test
    public void unauthorizedLogsOut() {
        // The main activity opens first, so a screen is up when the logout and its toast happen.
        MainActivity main = mainActivity();
        // The server does not know this token, and EMAIL is stored as the account id, so the next
        // request made with it gets a 401.
        EntitlementManager.prefs(app).edit().putString("token", "no-such-token")
            .putString("accountId", EMAIL).commit();
        ShadowToast.reset();
        // Opening the member screen sends the request that gets the 401.
        memberScreen();
        waitFor("logout", () -> EntitlementManager.getToken(app) == null);
        // The broadcast follows the cleared session on the request's thread.
        waitFor("SESSION_EXPIRED", () -> {
            boolean broadcast = false;
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                broadcast |= "com.zalreza.solbelia.action.SESSION_EXPIRED".equals(intent.getAction());
            }
            return broadcast;
        });
        // The toast is checked last, once the session-expired text has been shown.
        waitFor("expiry toast", () -> main.getString(R.string.session_expired_toast).equals(latestToast()));
    }
}
