/*
 * Robolectric tests for the membership screen against the account server that
 * AccountJobsTest.start brings up. Each test builds MemberActivity through memberScreen, which
 * waits until the account load ends, and then signs in, buys or restores orders. It checks the
 * plan card, toasts and started intents. The server's orders list and markPaid let a test decide
 * whether a purchase succeeds. The pending-order test writes the preferences the screen reads on
 * start. setUp resets the static state of SdkInitManager and RewardAdManager, which outlives each
 * test in the same process. Every screen built is kept in screens so tearDown can destroy it
 * before the servers stop.
 */
package com.zalreza.solbelia.activity;

import static com.zalreza.solbelia.AccountJobsTest.buyOnServer;
import static com.zalreza.solbelia.AccountJobsTest.call;
import static com.zalreza.solbelia.AccountJobsTest.latestToast;
import static com.zalreza.solbelia.AccountJobsTest.serverLogin;
import static com.zalreza.solbelia.AccountJobsTest.signIn;
import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayActivity;
import com.zalreza.solbelia.AccountJobsTest;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.StandIns;
import com.zalreza.solbelia.fragment.MainFragment;

import app.rewardad.RewardAdManager;
import app.rewardad.SdkInitManager;
import app.web.WebPageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.AccountServer;

/**
 * The membership screen's jobs against the account stand-in and the Alipay and GDT stand-ins:
 * plan status, buying (app pay, web checkout), restoring a pending order, rewarded and splash ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * The one account every test signs in as; serverLogin returns its token.
     */
    private static final String EMAIL = "member@mail.example";
    /**
     * Product id the server records for the order made in buyPlan, for the order that
     * restorePendingOrder places directly, and for what the paid checkout page lists.
     */
    private static final String MONTHLY = "com.zalreza.solbelia.vip.monthly";

    private StandIns standIns;
    private Application app;
    /**
     * Every controller built in a test, so tearDown can destroy each screen that is still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = AccountJobsTest.start(app);
        // The fields are changed under their lock. Clearing started, initializing and
        // pendingCallbacks makes each test start the ad SDK anew, which the ad tests check through
        // started.
        synchronized (SdkInitManager.lock) {
            SdkInitManager.started = false;
            SdkInitManager.initializing = false;
            SdkInitManager.pendingCallbacks.clear();
        }
        // A request left from an earlier test would make this test's ad requests be refused as
        // busy, the way rewardedAdNoFill shows.
        RewardAdManager.activeRequest.set(null);
    }

    @After
    public void tearDown() {
        // Destroying the member screens releases their purchasers (polls, executors).
        for (ActivityController<?> screen : screens) {
            // Only screens still alive go through pause, stop and destroy. This happens before
            // standIns.stop, so no poll reaches a stopped server.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        standIns.stop();
    }

    private MemberActivity memberScreen() {
        // setup() runs create, start and resume, and that begins the account-state load.
        ActivityController<MemberActivity> screen = Robolectric.buildActivity(MemberActivity.class).setup();
        screens.add(screen);
        MemberActivity member = screen.get();
        // loading turns false when the load ends. waitFor polls for it so the card text is final
        // before any assertion reads it.
        waitFor("account state", () -> !member.loading);
        return member;
    }

    /** Leaves and comes back to the screen, which reads the account state again. */
    private void reopen(MemberActivity member) {
        for (ActivityController<?> screen : screens) {
            // Pausing and resuming only the matching controller makes that screen read the account
            // state again; other screens are left alone.
            if (screen.get() == member) screen.pause().resume();
        }
        waitFor("account state", () -> !member.loading);
    }

    private static String text(MemberActivity member, int id) {
        return ((TextView) member.findViewById(id)).getText().toString();
    }

    private static String day(long epochSeconds) {
        // Seconds times 1000 gives the milliseconds Date needs; for example, 86400 s becomes 86
        // 400 000 ms, one day after the epoch. The day is formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochSeconds * 1000L));
    }

    private void signInMember() throws Exception {
        signIn(app, standIns, serverLogin(standIns, EMAIL));
    }

    /** Job 1: the plan card shows guest, free time left, VIP until a date, lifetime. */
    @Test
    public void planStatus() throws Exception {
        MemberActivity member = memberScreen();
        // Before any sign-in the title is the new-user welcome.
        assertEquals(member.getString(R.string.welcome_new_user), text(member, R.id.plan_title));

        String token = serverLogin(standIns, EMAIL);
        signIn(app, standIns, token);
        reopen(member);
        assertEquals(member.getString(R.string.member_free_title), text(member, R.id.plan_title));
        // A freshly signed-in account shows one hour of free time, written as 01:00:00.
        assertEquals("01:00:00", text(member, R.id.plan_total));

        buyOnServer(standIns, token, MONTHLY);
        reopen(member);
        // vipExpiry is stored in epoch seconds, which is why it is compared with currentTimeMillis
        // divided by 1000. The description shows its day.
        long until = EntitlementManager.prefs(app).getLong("vipExpiry", 0L);
        assertTrue(until > System.currentTimeMillis() / 1000L);
        assertEquals(member.getString(R.string.lifetime_active), text(member, R.id.plan_title));
        assertEquals(member.getString(R.string.lifetime_expires, day(until)), text(member, R.id.plan_desc));

        buyOnServer(standIns, token, "com.zalreza.solbelia.lifetime");
        reopen(member);
        assertEquals(member.getString(R.string.lifetime_title), text(member, R.id.plan_title));
        // After the lifetime purchase the subscribe button is no longer shown.
        assertFalse(member.subscribeButton.isShown());
    }

    /**
     * Job 2: a guest is sent to login; logged in, the order is made and the Alipay stand-in opens
     * its checkout page (unpaid: "not paid" after the page is closed and the polls); an order the
     * outside world marks paid ends in success and the membership shows.
     */
    @Test
    public void buyPlan() throws Exception {
        MemberActivity member = memberScreen();
        member.findViewById(R.id.plan_weekly).performClick();
        // A guest's tap raises the login-required toast and starts LoginActivity instead of
        // ordering.
        assertEquals(member.getString(R.string.subscribe_login_required), latestToast());
        assertEquals(LoginActivity.class.getName(),
            shadowOf(member).getNextStartedActivity().getComponent().getClassName());

        signInMember();
        reopen(member);
        // Reset so the later wait sees only toasts raised after this tap.
        ShadowToast.reset();
        member.findViewById(R.id.plan_weekly).performClick();
        // The Alipay stand-in opens the order's checkout page and waits until it is closed.
        WebPageView page = payPage(member);
        // The first order the server holds is the one this tap made. Its outTradeNo names the
        // checkout page.
        AccountServer.Order unpaid = standIns.account.orders().get(0);
        String checkout = standIns.account.url() + "/account/pay/checkout?o=" + unpaid.outTradeNo;
        assertEquals(checkout, shadowOf(page.webView).getLastLoadedUrl());
        // Fetching the checkout page over HTTP confirms that the server lists the order's product
        // as unpaid.
        try (InputStream in = new URL(checkout).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(MONTHLY + ": unpaid"));
        }
        page.closeButton.performClick();
        // Closing the page starts the polls. The wait allows 40 s because the not-yet-paid toast
        // only shows after the last poll.
        AccountJobsTest.waitFor("poll end", 40_000L, () -> latestToast() != null);
        assertEquals("支付结果确认中，请稍后返回会员中心刷新", latestToast());
        assertEquals(MONTHLY, unpaid.productId);
        assertEquals("unpaid", unpaid.status);

        ShadowToast.reset();
        member.findViewById(R.id.plan_lifetime).performClick();
        page = payPage(member);
        // The second order is marked paid before the page closes, so the polls after closing find
        // it paid.
        assertTrue(standIns.account.markPaid(standIns.account.orders().get(1).outTradeNo));
        page.closeButton.performClick();
        waitFor("payment result", () -> latestToast() != null);
        assertEquals("支付成功，会员已到账", latestToast());
        // The title changes only after the membership reload, so it is polled as well.
        waitFor("membership", () -> member.getString(R.string.lifetime_title)
            .equals(text(member, R.id.plan_title)));
    }

    /**
     * Job 3: when the server offers only a checkout page, or refuses the app order, the checkout
     * page opens in the browser.
     */
    @Test
    public void webCheckoutFallback() throws Exception {
        signInMember();
        MemberActivity member = memberScreen();
        // With the app channel off, the order can only go to the web checkout, which is opened as
        // a view intent.
        standIns.account.alipayAppEnabled = false;
        member.findViewById(R.id.plan_monthly).performClick();
        assertCheckoutPageOpened(member);

        standIns.account.alipayAppEnabled = true;
        // With the app channel on but app orders refused, the screen takes the same browser path.
        standIns.account.alipayAppOrdersEnabled = false;
        member.findViewById(R.id.plan_monthly).performClick();
        assertCheckoutPageOpened(member);
    }

    /** The pay page that the Alipay stand-in started from the member screen, opened. */
    private static WebPageView payPage(MemberActivity member) {
        // The pay page is started off the tap's own path, so the test waits. peek leaves the
        // intent in place for getNextStartedActivity to take.
        waitFor("pay page", () -> shadowOf(member).peekNextStartedActivity() != null);
        Intent intent = shadowOf(member).getNextStartedActivity();
        assertEquals(H5PayActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, because Robolectric only records starts.
        return Robolectric.buildActivity(H5PayActivity.class, intent).setup().get().overlay.topPage();
    }

    private void assertCheckoutPageOpened(MemberActivity member) {
        waitFor("browser", () -> shadowOf(member).peekNextStartedActivity() != null);
        Intent view = shadowOf(member).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(standIns.account.url() + "/account/pay/checkout?o="));
    }

    /** Job 4: on resume the pending order is polled again; once paid, the membership shows. */
    @Test
    public void restorePendingOrder() throws Exception {
        String token = serverLogin(standIns, EMAIL);
        signIn(app, standIns, token);
        // The session call carries the token. The order call passes null and relies on the
        // returned checkoutToken instead.
        String checkout = call(standIns, "POST", "/account/pay/session", token,
            "{\"productId\":\"" + MONTHLY + "\"}").get("checkoutToken").getAsString();
        String order = call(standIns, "POST", "/account/pay/order", null, "{\"productId\":\""
            + MONTHLY + "\",\"channel\":\"alipay\",\"mode\":\"app\",\"checkoutToken\":\""
            + checkout + "\"}").get("outTradeNo").getAsString();
        // These two keys are what the screen reads on start to poll an order again. The order is
        // marked paid before the screen exists.
        app.getSharedPreferences("solbelia_alipay", Context.MODE_PRIVATE).edit()
            .putString("pending_order", order).putString("pending_product", MONTHLY).commit();
        assertTrue(standIns.account.markPaid(order));

        ShadowToast.reset();
        MemberActivity member = memberScreen();
        waitFor("payment result", () -> latestToast() != null);
        assertEquals("支付成功，会员已到账", latestToast());
        waitFor("membership", () -> member.getString(R.string.lifetime_active)
            .equals(text(member, R.id.plan_title)));
        // Once the order is confirmed paid, the pending order key is removed, so the next start
        // polls nothing.
        assertFalse(app.getSharedPreferences("solbelia_alipay", Context.MODE_PRIVATE)
            .contains("pending_order"));
    }

    /**
     * Job 5: the member screen's rewarded ad gets no fill: its message shows and the button works
     * again; the home button's request meanwhile is refused as busy.
     */
    @Test
    public void rewardedAdNoFill() {
        MemberActivity member = memberScreen();
        MainActivity main = AccountJobsTest.mainActivity();
        MainFragment home = (MainFragment) main.getSupportFragmentManager()
            .findFragmentById(R.id.fragment_container);

        // The tap starts a rewarded-ad request and keeps the button disabled until that request
        // answers.
        member.subscribeButton.performClick();
        assertFalse(member.subscribeButton.isEnabled());
        ShadowToast.reset();
        // While the member screen's request is active, the home button's request is refused with a
        // busy toast, and its button stays enabled.
        home.actionButton.performClick();
        assertEquals("广告正在加载，请稍候", latestToast());
        assertTrue(home.actionButton.isEnabled());

        ShadowToast.reset();
        // The no-fill answer arrives asynchronously, so the toast is polled for.
        waitFor("ad answer", () -> latestToast() != null);
        assertEquals("广告暂不可用，请稍后重试", latestToast());
        assertTrue(member.subscribeButton.isEnabled());
        // The ad request is what started the SDK, since setUp cleared started.
        assertTrue(SdkInitManager.started);
    }

    /** Job 6: the splash starts the ad SDK once; with no splash ad it goes on to MainActivity. */
    @Test
    public void splashWithoutAdOpensMain() {
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        // navigated turns true once the splash has moved on to MainActivity.
        waitFor("main screen", () -> first.get().navigated);
        assertEquals(MainActivity.class.getName(),
            shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SdkInitManager.started);
        // generation must stay the same after a second splash. This shows the second splash does
        // not start the SDK again.
        int generation = SdkInitManager.generation;

        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("main screen", () -> second.get().navigated);
        assertEquals(generation, SdkInitManager.generation);
        // The second splash still moves on to another screen even though it does not start the
        // SDK.
        assertNotNull(shadowOf(second.get()).getNextStartedActivity());
    }
}
