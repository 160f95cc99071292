/*
 * Robolectric tests for the start path: the consent dialog on the splash screen, the later splash
 * launches, the main screen's tabs and title-bar share, the update checks, session expiry, the
 * status notification and the accessory intents. setUp and tearDown reset process-wide statics:
 * the ad SDK state, vpnManager.state and MainService.instance. Without that reset, one test's
 * leftovers would change the next test's path. Every test that builds MainActivity first stores
 * consent through consented(). tearDown waits for XUpdate's check to end before StandIns stops,
 * because MainActivity may start that check on its own. Lookups through the view tree go through
 * findText and findClickableImage.
 */
package com.zalreza.solbelia.activity;

import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.qq.e.comm.managers.GDTAdSdk;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.SolbeLiaApp;
import com.zalreza.solbelia.StandIns;
import com.zalreza.solbelia.fragment.MainFragment;
import com.zalreza.solbelia.fragment.UserFragment;
import com.zalreza.solbelia.fragment.WifiFragment;
import com.zalreza.solbelia.net.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.aoa.TunnelFactory;
import app.rewardad.SdkInitManager;
import app.util.HashUtils;

/** The start jobs: consent, splash, main screen tabs, share, update check, session expiry, status notification. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The application cast to SolbeLiaApp, so tests can read foregroundActivity.
     */
    private SolbeLiaApp app;
    /**
     * Holds the update server that the update tests publish releases to; it is stopped in
     * tearDown.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = (SolbeLiaApp) RuntimeEnvironment.getApplication();
        standIns = new StandIns(app);
        // The ad SDK start is process-wide; each test starts from a fresh SDK state.
        synchronized (SdkInitManager.lock) {
            SdkInitManager.started = false;
            SdkInitManager.initializing = false;
            SdkInitManager.pendingCallbacks.clear();
        }
        // Value 0 is what tearDown restores as well. The forced-update test sets 2, so each test
        // starts from 0.
        TunnelFactory.vpnManager.state = 0;
        // No tunnel service left over from another test class.
        MainService.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        // An update check started by a MainActivity must end before its server goes away.
        awaitUpdateCheck();
        // Reset again after the test, because the forced-update test leaves 2 behind.
        TunnelFactory.vpnManager.state = 0;
        standIns.stop();
    }

    /** Runs the main looper until XUpdate's running check (if any) has ended. */
    private static void awaitUpdateCheck() throws Exception {
        // CHECKING is a private static field in XUpdate's UpdateManager, read by reflection. If
        // that field is absent, this throws and tearDown fails.
        Field checking = Class.forName("com.xuexiang.xupdate.UpdateManager").getDeclaredField("CHECKING");
        checking.setAccessible(true);
        AtomicBoolean busy = (AtomicBoolean) checking.get(null);
        // Polls until no check is running. Tests that never started a check pass at once.
        waitFor("condition", () -> !busy.get());
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void consented() {
        // Uses commit rather than apply, so the flag is stored before the next activity reads it.
        prefs("CONFIG").edit().putBoolean("confirm", true).commit();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string, or null.
     * contentEquals compares characters, so spanned text matches its plain content.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ImageView findClickableImage(View root) {
        // A view that is not visible ends the search of its whole subtree, so hidden icons are
        // never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first visible ImageView with a click listener is returned; the share test uses this
        // to find the share icon in the title bar.
        if (root instanceof ImageView && root.hasOnClickListeners()) {
            return (ImageView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = findClickableImage(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private MainActivity startMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work that start-up posted, such as the first fragment transaction, before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shownFragment(MainActivity activity) {
        // Idles first so any pending fragment transaction is committed before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Launches the splash screen without consent; its consent dialog is the latest dialog. */
    private SplashActivity consentSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No consent flag is stored, so setup ends with the consent dialog showing and no activity
        // started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertFalse("the consent cannot be cancelled", shadowOf(dialog).isCancelable());
        assertNull(shadowOf(splash).getNextStartedActivity());
        return splash;
    }

    /** Job 1: refusing records it and closes; agreeing stores confirm, records it, warms the ad SDK and opens the main screen. */
    @Test
    public void consentRefuseFinishesAndAgreeOpensMain() throws Exception {
        SplashActivity refused = consentSplash();
        AlertDialog refuse = (AlertDialog) ShadowDialog.getLatestDialog();
        // The agreement text is found by its full resource string and must be a Spanned holding
        // exactly two clickable links.
        TextView text = (TextView) findText(refuse.getWindow().getDecorView(), app.getString(R.string.splash_agreement_full));
        Spanned agreement = (Spanned) text.getText();
        ClickableSpan[] links = agreement.getSpans(0, agreement.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Each link's text is cut out of the agreement between its span start and end, so both the
        // link ranges and their texts are pinned.
        assertEquals("\u300a\u670d\u52a1\u534f\u8bae\u300b", agreement.subSequence(agreement.getSpanStart(links[0]), agreement.getSpanEnd(links[0])).toString());
        assertEquals("\u300a\u9690\u79c1\u653f\u7b56\u300b", agreement.subSequence(agreement.getSpanStart(links[1]), agreement.getSpanEnd(links[1])).toString());
        // The second link opens a view intent to the privacy page. The dialog stays up, so the
        // refuse button can still be clicked.
        links[1].onClick(text);
        Intent page = shadowOf(refused).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/PrivacyPolicy.html"));
        assertEquals("不同意并退出", refuse.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        refuse.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Refusing finishes the splash without starting MainActivity.
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(prefs("CONFIG").getBoolean("confirm", false));
        // contains() together with a default of true shows that false was actually written, rather
        // than the default being read.
        assertTrue(prefs("CONFIG").contains("privacy_agreed"));
        assertFalse(prefs("CONFIG").getBoolean("privacy_agreed", true));

        SplashActivity agreed = consentSplash();
        AlertDialog agree = (AlertDialog) ShadowDialog.getLatestDialog();
        // Agreeing stores confirm and privacy_agreed as true, starts MainActivity and finishes the
        // splash.
        agree.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs("CONFIG").getBoolean("confirm", false));
        assertTrue(prefs("CONFIG").getBoolean("privacy_agreed", false));
        Intent next = shadowOf(agreed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(agreed.isFinishing());
        // The ad SDK starts asynchronously after agreement, so its started state is polled.
        waitFor("condition", GDTAdSdk::isStarted);
    }

    /** Job 2: a later launch with no ad to show opens the main screen exactly once; a lifetime member skips the ad. */
    @Test
    public void laterLaunchOpensMainOnceAndLifetimeSkipsAd() throws Exception {
        consented();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With consent stored, the splash asks for an ad and moves on when none is shown;
        // navigated marks that move.
        waitFor("condition", () -> splash.navigated);
        assertNotNull("an ad was asked for", splash.splashAD);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The timeout, a late dismissal or a late ad do not open it again.
        splash.timeoutRunnable.run();
        splash.onADDismissed();
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        prefs("ENTITLEMENT").edit().putBoolean("lifetime", true).commit();
        // With the SDK not started, an ad request would leave it initializing.
        SdkInitManager.started = false;
        // With lifetime set, setup alone starts MainActivity, with no wait for an ad.
        SplashActivity member = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(member).getNextStartedActivity().getComponent().getClassName());
        assertNull("no ad requested", member.splashAD);
        // initializing stays false, showing that no ad request began the SDK start.
        assertFalse(SdkInitManager.initializing);
    }

    /** Job 3: the tab extra picks the page, the tabs switch pages, and a second instance only handles its intent. */
    @Test
    public void tabsSwitchPagesAndSecondInstanceOnlyHandlesIntent() throws Exception {
        consented();
        // The tab extra 1 selects the second tab, which hosts WifiFragment.
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("tab", 1));
        assertTrue(shownFragment(main) instanceof WifiFragment);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab 0 hosts MainFragment, tab 1 WifiFragment and tab 2 UserFragment. The title bar is
        // hidden only on the user tab.
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select();
        assertTrue(shownFragment(main) instanceof UserFragment);
        assertEquals(View.GONE, main.titleBar.getVisibility());
        tabs.getTabAt(0).select();
        assertTrue(shownFragment(main) instanceof MainFragment);
        assertEquals(View.VISIBLE, main.titleBar.getVisibility());

        // A second instance started with the STOP action finishes during setup before it builds
        // its tabs, so tabLayout stays null. It records user_stopped and leaves the first instance
        // as foregroundActivity.
        MainActivity second = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.zalreza.STOP").setClass(app, MainActivity.class)).setup().get();
        assertTrue(second.isFinishing());
        assertNull(second.tabLayout);
        assertTrue(prefs("CONFIG").getBoolean("user_stopped", false));
        assertEquals(main, app.foregroundActivity);
    }

    /** Job 4: the title-bar share lists the targets and sends the share image through the FileProvider. */
    @Test
    public void titleBarShareSendsImageThroughFileProvider() throws Exception {
        consented();
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        // The first visible clickable ImageView in the title bar is the share icon; its click
        // opens a sheet dialog.
        findClickableImage(main.titleBar).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<String> texts = StandIns.visibleTexts(sheet.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("分享到微信", "分享到朋友圈", "分享到QQ")));
        ((View) findText(sheet.getWindow().getDecorView(), "分享到QQ").getParent()).performClick();
        assertFalse(sheet.isShowing());

        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent is aimed at the chosen target's package, not at a chooser.
        assertEquals("com.tencent.mobileqq", send.getComponent().getPackageName());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image URI uses the FileProvider authority made of the package name plus
        // .updateFileProvider. The PNG is written under cache/shared before the send.
        assertEquals(app.getPackageName() + ".updateFileProvider", image.getAuthority());
        assertTrue(new File(new File(app.getCacheDir(), "shared"), "solbelia-share.png").length() > 0);
        // The read grant lets the receiving app open the provider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The time of the share is stored under shareTime.
        assertTrue(prefs("CONFIG").getLong("shareTime", 0) > 0);
    }

    /** Job 5: the About update check fetches the description from the update server and prompts for the newer version. */
    @Test
    public void aboutUpdateCheckPromptsForNewerVersion() throws Exception {
        // A non-forced release is published (last argument false); the forced case below passes
        // true.
        standIns.update.publish(99, "9.9", "修复若干问题", new byte[2048], false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_agreement_text).performClick();
        // The check answers asynchronously, so the test polls until an AlertDialog is the latest
        // dialog.
        waitFor("condition", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        List<String> texts = StandIns.visibleTexts(prompt.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("发现新版本 9.9"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("修复若干问题")));
        // A non-forced prompt can be cancelled, unlike the forced one further down.
        assertTrue(shadowOf(prompt).isCancelable());
    }

    /**
     * Update rules: without a newer version the start-up check shows nothing and the About check
     * only toasts; once connected and logged in, a forced update gets the force text, cannot be
     * dismissed, and closes the app's screens after 60 s.
     */
    @Test
    public void updateCheckQuietWithoutNewVersionAndForcedUpdateCloses() throws Exception {
        consented();
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        awaitUpdateCheck();
        // With no newer release published, the start-up check ends with neither a dialog nor a
        // toast.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_agreement_text).performClick();
        // The About check answers the same case with a toast and no dialog.
        waitFor("condition", () -> ShadowToast.getLatestToast() != null);
        assertNull(ShadowDialog.getLatestDialog());

        standIns.update.publish(99, "9.9", "安全修复", new byte[10], true);
        prefs("ENTITLEMENT").edit().putString("token", "t-1").commit();
        // A stored token and vpnManager state 2 are set before the broadcast, so the home page's
        // receiver runs the update check.
        TunnelFactory.vpnManager.state = 2;
        // Android hands a receiver registered on an activity that activity as its context (the
        // host here would hand over the activity's base context).
        MainFragment home = (MainFragment) shownFragment(main);
        home.netResultReceiver.onReceive(main, new Intent("com.com.zalreza.net.result"));
        waitFor("condition", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The forced prompt cannot be cancelled, and its content is the force text formatted with
        // the release description.
        assertFalse(shadowOf(prompt).isCancelable());
        String force = app.getString(R.string.update_content_force, "安全修复");
        assertTrue(StandIns.visibleTexts(prompt.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith(force.trim())));
        assertFalse(main.isFinishing());
        // 61 s of looper time passes the 60 s close delay; before that the main screen was still
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertTrue(main.isFinishing());
    }

    /** Job 6: the session-expired broadcast toasts once and refreshes the page shown. */
    @Test
    public void sessionExpiredBroadcastToastsAndRefreshesTab() throws Exception {
        consented();
        prefs("ENTITLEMENT").edit().putString("token", "t-1").putString("accountId", "a@b.example").commit();
        // A stored token and account make the user tab, shown through the tab extra 2, display the
        // account.
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("tab", 2));
        UserFragment user = (UserFragment) shownFragment(main);
        assertEquals("a@b.example", user.accountText.getText().toString());

        // What the entitlement layer does when the server rejects the login.
        prefs("ENTITLEMENT").edit().remove("token").putBoolean("sessionExpired", true).commit();
        // setPackage keeps the broadcast inside this app's package.
        Intent expired = new Intent("com.zalreza.solbelia.action.SESSION_EXPIRED").setPackage(app.getPackageName());
        app.sendBroadcast(expired);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.session_expired_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.not_logged_in), user.accountText.getText().toString());
        // Handling the broadcast removes sessionExpired and shows not_logged_in on the user tab.
        assertFalse(prefs("ENTITLEMENT").contains("sessionExpired"));

        ShadowToast.reset();
        app.sendBroadcast(expired);
        shadowOf(Looper.getMainLooper()).idle();
        // sessionExpired was already removed by the first broadcast, and this second broadcast
        // raises no toast.
        assertNull("one toast per expiry", ShadowToast.getLatestToast());
    }

    /** Job 7: with the notification permission granted and no tunnel, the disconnected status notification is posted. */
    @Test
    public void statusNotificationPostedWithPermissionAndNoTunnel() throws Exception {
        consented();
        // The permission is granted beforehand, so no request is needed and the notification is
        // posted during start-up.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        startMain(new Intent(app, MainActivity.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification is posted with id 42; its text is the disconnected status.
        Notification notification = shadowOf(manager).getNotification(42);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notification_status_disconnected),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's channel exists, so it was created before the post.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    /**
     * Notification permission rules: asked once (code 4108) and not again on the next resume; a
     * grant posts the notification, a refusal posts none.
     */
    @Test
    public void notificationPermissionAskedOnceAndGrantPosts() throws Exception {
        consented();
        // The controller is kept so the test can pause and resume the same instance.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a grant, setup requests the permission with code 4108, stores the requested flag
        // and posts nothing yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(4108, asked.requestCode);
        assertTrue(prefs("CONFIG").getBoolean("connection_notification_permission_requested", false));
        assertNull(shadowOf(manager).getNotification(42));

        controller.pause().resume();
        // The same request object is returned after resume, so no new request was made.
        assertSame("asked only once", asked, shadowOf(main).getLastRequestedPermission());

        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        // A denial result posts nothing, and a grant result then posts notification 42.
        main.onRequestPermissionsResult(4108, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(manager).getNotification(42));
        main.onRequestPermissionsResult(4108, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(manager).getNotification(42));
    }

    /**
     * Intent rules of the main screen: an accessory attach is ignored while the user stopped;
     * otherwise it switches to the accessory mode, and without a login it starts nothing.
     */
    @Test
    public void accessoryAttachRespectsUserStopAndLogin() throws Exception {
        consented();
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        // Mode 4 and user-stopped are stored before the attach intent arrives.
        HashUtils.setMode(app, 4);
        HashUtils.setUserStopped(app, true);
        // Drains every recorded start, so the final null check sees only what the attach intent
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // The notification permission request.
        }
        Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClass(app, MainActivity.class);
        main.onNewIntent(attach);
        // While the user has stopped, the attach leaves the mode at 4.
        assertEquals(4, HashUtils.readMode(app));

        HashUtils.setUserStopped(app, false);
        main.onNewIntent(attach);
        // Once the user is no longer stopped, the attach switches the mode to 2. With no token
        // stored, no activity is started.
        assertEquals(2, HashUtils.readMode(app));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
