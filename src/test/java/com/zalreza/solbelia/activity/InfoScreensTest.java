/*
 * Robolectric tests for the information screens opened from the main screen's third tab, for
 * screens started directly by intent, and for the pay SDK's web page. Each test builds an
 * activity, clicks its views and then reads what Robolectric recorded: started intents, the latest
 * toast, the latest dialog or the web view's last loaded URL. The helpers at the end do most of
 * the work. Each one consumes one recorded intent or dialog, so their calls must follow the order
 * of the clicks. StandIns is created before every test and stopped after it, so its servers never
 * outlive the test that used them.
 */
package com.zalreza.solbelia.activity;

import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alipay.sdk.app.H5PayActivity;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.StandIns;
import com.zalreza.solbelia.help.HelpActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import app.web.JsCallback;
import app.web.LoadingDialog;
import app.web.WebPageView;

/**
 * Issue 10: the about, question, help, privacy, terms and OAuth screens, and the in-app pay web
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * The Robolectric application for the current test. Preferences written through it are seen by
     * every activity the test builds.
     */
    private Context app;
    /**
     * Created in setUp and stopped in tearDown. The about test's update check is answered by the
     * update server it holds.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = new StandIns(app);
        // Sets the same consent flag that StartJobsTest's consented() sets before it builds
        // MainActivity. openFromUserTab builds MainActivity and relies on this flag being stored
        // first.
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("confirm", true).commit();
    }

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so a failed test does not leave servers running for
        // the next one.
        standIns.stop();
    }

    @Test
    public void aboutShowsVersionAndItsRowsCheckUpdatesAndOpenPages() throws Exception {
        // The expected text is formatted from the version resource with a fixed literal. That
        // literal must equal the version name the screen shows.
        AboutActivity about = openFromUserTab(R.id.setting, AboutActivity.class);
        assertEquals(app.getString(R.string.about_version_text, "3.0.28"),
                ((TextView) about.findViewById(R.id.text_app_version)).getText().toString());

        // The update check asks the update stand-in, which has no newer release.
        about.findViewById(R.id.about_agreement_text).performClick();
        // The check answers asynchronously, so waitFor polls the latest toast instead of asserting
        // right after the click.
        waitFor("condition", () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // clickForUrl takes the next started intent, so each row must start exactly one
        // ACTION_VIEW intent. The returned data string is compared whole.
        assertEquals("https://www.vendor.example/TermsOfService.html", clickForUrl(about, R.id.about_privacy_text));
        assertEquals("https://www.vendor.example/PrivacyPolicy.html", clickForUrl(about, R.id.about_permissions_text));
        assertEquals("https://beian.miit.gov.cn/", clickForUrl(about, R.id.contact_email_line1));
        // finish() takes effect at once under Robolectric, so isFinishing is true immediately
        // after the click.
        about.findViewById(R.id.mine_kefu_close).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void questionRowsShowTheirAnswersAndBackCloses() throws Exception {
        QuestionActivity question = openFromUserTab(R.id.questionClickId, QuestionActivity.class);
        // clickForDialogMessage dismisses each answer dialog before returning. That way the second
        // row's dialog is the latest one when it is read.
        assertEquals(app.getString(R.string.faq_feedback_answer), clickForDialogMessage(question, R.id.tv_feedback));
        assertEquals(app.getString(R.string.faq_reset_answer), clickForDialogMessage(question, R.id.tv_resetDefaultText));
        question.findViewById(R.id.iv_back).performClick();
        assertTrue(question.isFinishing());
    }

    @Test
    public void helpButtonsOpenSettingsLinksAndQqGroup() {
        HelpActivity help = openFromUserTab(R.id.helpId, HelpActivity.class);
        help.findViewById(R.id.help_device_info).performClick();
        // getNextStartedActivity removes the intent it returns. The next read therefore sees the
        // developer-settings intent, not the device-info one again.
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
        help.findViewById(R.id.help_developer).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(help).getNextStartedActivity().getAction());
        // The search query starts with the device brand, so only the prefix up to the brand is
        // pinned.
        assertTrue(clickForUrl(help, R.id.help_search).startsWith("https://www.baidu.com/s?ie=UTF-8&wd=" + Build.BRAND));
        assertTrue(clickForUrl(help, R.id.help_360).startsWith("http://soft.360.cn/"));
        assertEquals(app.getString(R.string.URL_OF_VIDEO), clickForUrl(help, R.id.help_video));
        // Only the scheme and path prefix of the group-join link are checked. The query after "?"
        // is not pinned.
        assertTrue(clickForUrl(help, R.id.help_qq_group).startsWith("mqqopensdkapi://bizAgent/qm/qr?"));

        // Without QQ nothing handles the join link: a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), startActivity throws when nothing resolves the intent, and
        // the screen shows the toast instead. It is turned on only here because the earlier clicks
        // need their intents recorded without being resolved.
        help.findViewById(R.id.help_qq_group).performClick();
        assertEquals("未安装QQ或者QQ版本过低。", ShadowToast.getTextOfLatestToast());
        help.findViewById(R.id.help_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void privacyTermsAndOAuthScreensOpenByIntent() {
        // With resolution checked, startActivity inside openByIntent succeeds only if the manifest
        // declares each screen, which is what this test proves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity privacy = openByIntent(PrivacyPolicyActivity.class, null);
        assertFalse(privacy.isFinishing());
        Activity terms = openByIntent(TermsActivity.class, null);
        assertFalse(terms.isFinishing());

        // Given a provider extra, the OAuth screen finishes at once with RESULT_CANCELED and a
        // toast naming that provider. This holds for both values tried.
        Activity oauth = openByIntent(OAuthWebActivity.class, "google");
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
        assertEquals("Google 登录待配置,请先用邮箱登录", ShadowToast.getTextOfLatestToast());
        openByIntent(OAuthWebActivity.class, "apple");
        assertEquals("Apple 登录待配置,请先用邮箱登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payWebPageLoadsWithLoadingDialogButtonsAndJsBridge() throws Exception {
        String url = "https://pay.example/cashier?o=1";
        H5PayActivity pay = Robolectric.buildActivity(H5PayActivity.class,
                new Intent(app, H5PayActivity.class).putExtra("url", url)).setup().get();
        // The page on top of the activity's overlay; its webView is the one the url extra was
        // loaded into.
        WebPageView page = pay.overlay.topPage();
        ShadowWebView web = shadowOf(page.webView);
        assertEquals(url, web.getLastLoadedUrl());

        // Loading: the dialog shows when the page starts and hides by itself after 10 s.
        web.getWebViewClient().onPageStarted(page.webView, url, null);
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertTrue(loading.isShowing());
        // The 10 s auto-hide is straddled: after 9 s of looper time the dialog still shows, and
        // after 2 s more (11 s in all) it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(loading.isShowing());
        // A finished page hides it at once.
        web.getWebViewClient().onPageStarted(page.webView, url, null);
        idle();
        // The same dialog object shows again. The page reuses one LoadingDialog rather than making
        // a new one for each load.
        assertTrue(loading.isShowing());
        web.getWebViewClient().onPageFinished(page.webView, url);
        idle();
        assertFalse(loading.isShowing());

        // The JS bridge answers a call once.
        JsCallback callback = new JsCallback(page, "cb'7", "ignored");
        callback.invoke(new JSONObject().put("resultCode", "9000"));
        assertEquals("javascript:window.AlipayJSBridge.callBackFromNativeFunc('cb7','{\"resultCode\":\"9000\"}');",
                web.getLastLoadedUrl());
        callback.invoke(new JSONObject().put("resultCode", "6001"));
        // The second invoke loads nothing, so the last URL still holds 9000 rather than 6001.
        assertTrue(web.getLastLoadedUrl().contains("9000"));

        // Back walks the page's history first; the button is guarded against double taps.
        web.pushEntryToHistory(url);
        web.pushEntryToHistory(url + "&step=2");
        page.backButton.performClick();
        assertEquals(1, web.getGoBackInvocations());
        // The button is disabled right after the tap and is enabled again once 300 ms of looper
        // time pass.
        assertFalse(page.backButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(page.backButton.isEnabled());
        assertFalse(pay.isFinishing());
        // Close ends the pay screen.
        page.closeButton.performClick();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payPageEndsOnResultPromptAndCancelsEveryPrompt() throws Exception {
        H5PayActivity pay = Robolectric.buildActivity(H5PayActivity.class,
                new Intent(app, H5PayActivity.class).putExtra("url", "https://pay.example/")).setup().get();
        WebView webView = pay.overlay.topPage().webView;
        JsPromptResult plain = ShadowJsPromptResult.newInstance();
        // onJsPrompt returns true, so the page handles the prompt itself. A plain prompt is
        // cancelled, the page's script gets no value, and the screen stays open.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "", "name?", "", plain));
        idle();
        assertTrue(shadowOf(plain).wasCancelled());
        assertFalse(pay.isFinishing());
        JsPromptResult done = ShadowJsPromptResult.newInstance();
        // A message containing sdk_result_code:9000 is read as the pay result. It is cancelled
        // too, and it finishes the screen.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "", "<head>sdk_result_code:9000", "", done);
        idle();
        assertTrue(shadowOf(done).wasCancelled());
        assertTrue(pay.isFinishing());
        // Back on the only page without history also ends it.
        H5PayActivity again = Robolectric.buildActivity(H5PayActivity.class,
                new Intent(app, H5PayActivity.class).putExtra("url", "https://pay.example/")).setup().get();
        // No history was pushed, so back has nowhere to go and ends the screen.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    // ---- helpers ----

    /** Opens MainActivity's user tab, clicks a row and opens the activity it starts. */
    private <T extends Activity> T openFromUserTab(int row, Class<T> expected) {
        // Built with an empty intent. The consent flag from setUp must already be stored, and idle
        // runs the work that start-up posts before a tab is selected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        idle();
        // Tab index 2 is the user tab (StartJobsTest shows it hosts UserFragment). Its view holds
        // the rows clicked here.
        main.tabLayout.getTabAt(2).select();
        idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.requireView().findViewById(row).performClick();
        // The click only records the intent. The target activity is then built from that exact
        // intent, so any extras the row adds reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Starts an activity by its intent (the manifest must declare it) and runs it. */
    private <T extends Activity> T openByIntent(Class<T> type, String provider) {
        Intent intent = new Intent(app, type);
        if (provider != null) {
            intent.putExtra("provider", provider);
        }
        // The application is not an activity, so FLAG_ACTIVITY_NEW_TASK is added. With
        // checkActivities on, an undeclared screen throws here.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Starting only records the intent. The activity is built from that recorded intent, so
        // the test runs what the manifest resolution let through.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static String clickForUrl(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Fails if the click started nothing or something other than a view intent. Otherwise
        // returns the data URI as a string.
        return intent.getDataString();
    }

    private static String clickForDialogMessage(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        // The cast fails if the latest dialog is not an AndroidX AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(activity.getString(R.string.i_know),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog offers only the positive button, with the negative one hidden. Clicking the
        // positive button must dismiss it before the message is returned.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        return message;
    }

    private static void idle() {
        // Runs every main-looper task that is already due, without moving the clock. Delayed tasks
        // such as the 10 s auto-hide need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
