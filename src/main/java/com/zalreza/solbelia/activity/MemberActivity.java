/*
 * Shows the membership paywall: a plan card that reflects entitlement state, plan views that start
 * a purchase, and a subscribe button. onCreate picks a PurchaseChannel by reflection, falling back
 * to CheckoutLauncher, then wires the listeners and draws the card. onResume restores purchases
 * and calls refresh, which fetches account state through EntitlementManager with a ResultHandler.
 * Billing outcomes return through onCheckoutResult. The loading, pendingRefresh and purchasing
 * flags are shared between these callbacks and the listeners.
 */
package com.zalreza.solbelia.activity;

import app.net.ResultHandler;

import app.util.HashUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;

import app.ui.WindowStyler;

import app.ui.event.MemberBackListener;
import app.ui.event.MemberClickListener;
import app.ui.event.MonthlyPurchaseListener;
import app.ui.event.YearlyPurchaseListener;
import app.ui.event.LifetimePurchaseListener;

import app.checkout.CheckoutCallback;
import app.checkout.CheckoutLauncher;
import app.checkout.PurchaseChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MemberActivity extends AppCompatActivity implements CheckoutCallback {

    /**
     * Assigned once in onCreate, read directly by startPurchase, and released in onDestroy.
     */
    public PurchaseChannel  billing;
    public TextView subscribeButton;
    public TextView firstPlanView, secondPlanView, thirdPlanView, discountView;
    /**
     * loading is set by refresh while a fetch is in flight. pendingRefresh records a refresh that
     * asked for a loading indicator during that time. purchasing disables and dims the subscribe
     * button.
     */
    public boolean loading;
    public boolean pendingRefresh;
    public boolean purchasing;

    /**
     * Without a stored token, shows a login-required toast and opens LoginActivity instead of
     * buying. Otherwise it reports checkout_start with a count of 1 and passes the product id to
     * billing.
     */
    public static void startPurchase(MemberActivity activity, String productId) {
        EntitlementManager em = EntitlementManager.instance;
        if (EntitlementManager.prefs(activity).getString("token", null) == null) {
            Toast.makeText(activity, R.string.subscribe_login_required, Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent(activity, LoginActivity.class));
        } else {
            em.reportEvent(activity, "checkout_start", productId, 1L);
            activity.billing.purchase(productId);
        }
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds. For example, 3725 gives
     * 01:02:05. Hours are not wrapped at 24, so 90000 gives 25:00:00.
     */
    public static String formatDuration(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Joins the free and bonus remaining times with " · ", formatting each with formatDuration.
     */
    public final String buildStatsText(EntitlementManager em) {
        int freeSeconds = em.remainingFreeSeconds(this);
        int bonusSeconds = em.remainingBonusSeconds(this);
        return HashUtils.concatToBuilder(getString(R.string.member_free_remaining, formatDuration(freeSeconds)), " · ")
                .append(getString(R.string.member_bonus_remaining, formatDuration(bonusSeconds)))
                .toString();
    }

    /**
     * Calls made while the activity is finishing or destroyed are dropped. Only one fetch runs at
     * a time, and a call during a fetch only ORs showLoading into pendingRefresh. For example,
     * calls with true and then false still leave pendingRefresh true.
     */
    public final void refresh(boolean showLoading) {
        if (isFinishing() || isDestroyed()) return;
        if (loading) {
            pendingRefresh |= showLoading;
            return;
        }
        loading = true;
        EntitlementManager.instance.fetchAccountState(
                this,
                new ResultHandler(3, this)
        );
    }

    /**
     * available alone decides visibility, while purchasing also disables and dims the button to
     * 0.55 alpha and swaps the label. For example, available=true with purchasing=true shows a
     * dimmed, disabled button with the processing text.
     */
    public final void updateSubscribeButton(boolean available) {
        TextView button = subscribeButton;
        if (button == null) return;
        button.setVisibility(available ? View.VISIBLE : View.GONE);
        button.setEnabled(available && !purchasing);
        button.setAlpha(purchasing ? 0.55f : 1f);
        button.setText(purchasing ? R.string.purchase_processing : R.string.subscribe);
    }

    public final void updatePlanDisplay() {
        TextView titleView = findViewById(R.id.plan_title);
        TextView priceView = findViewById(R.id.plan_total);
        TextView descView = findViewById(R.id.plan_desc);

        EntitlementManager em = EntitlementManager.instance;
        // The cases are checked in order: the lifetime flag in ENTITLEMENT, then
        // hasLifetimeAccess, then a stored token, then the guest view. Only the last two show the
        // subscribe button.
        boolean isLifetime = getApplicationContext().getSharedPreferences("ENTITLEMENT", MODE_PRIVATE)
                .getBoolean("lifetime", false);

        int colorAccent = 0xFFF1C36F;
        int colorWarning = 0xFFFFC36B;
        int colorHint = 0xFF7FB0FF;

        if (isLifetime) {
            updateSubscribeButton(false);
            titleView.setText(R.string.lifetime_title);
            priceView.setText(R.string.status_active);
            descView.setText(R.string.lifetime_desc);
            priceView.setTextColor(colorAccent);
        } else if (EntitlementManager.hasLifetimeAccess(this)) {
            updateSubscribeButton(false);
            // vipExpiry is stored in seconds and multiplied by 1000 for Date as a long; a missing
            // value defaults to 0, the epoch.
            long vipExpiry = EntitlementManager
                    .prefs(this).getLong("vipExpiry", 0);
            String endText = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    .format(new java.util.Date(vipExpiry * 1000));
            titleView.setText(R.string.lifetime_active);
            priceView.setText(R.string.status_active);
            descView.setText(getString(R.string.lifetime_expires, endText));
            priceView.setTextColor(colorAccent);
        } else if (EntitlementManager.prefs(this).getString("token", null) != null) {
            updateSubscribeButton(true);
            titleView.setText(R.string.member_free_title);
            int remaining = em.remainingSeconds(this);
            priceView.setText(formatDuration(remaining));
            descView.setText(buildStatsText(em) + " · " + getString(R.string.member_free_desc));
            // The timer switches to the warning colour once remaining reaches zero or below.
            priceView.setTextColor(remaining > 0 ? colorAccent : colorWarning);
        } else {
            updateSubscribeButton(true);
            titleView.setText(R.string.welcome_new_user);
            priceView.setText(R.string.member_ad_reward_short);
            descView.setText(buildStatsText(em) + " · " + getString(R.string.member_free_guide_desc));
            priceView.setTextColor(colorHint);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        WindowStyler.applyEdgeToEdgeStyle(this);
        // The paywall view is reported on every creation, including recreation after a
        // configuration change.
        EntitlementManager.instance
                .reportEvent(this, "paywall_view", "member", 1L);
        // 优先使用支付宝 App 支付，不可用时回退到网页收银台，两者对外都是 PurchaseChannel 接口
        try {
            // Any Throwable from loading, constructing or casting the class selects
            // CheckoutLauncher, so billing is set on both paths.
            Class<?> impl = Class.forName("com.zalreza.solbelia.billing.AlipayPurchaser");
            java.lang.reflect.Constructor<?> c = impl.getConstructor(Activity.class, CheckoutCallback.class);
            this.billing = (PurchaseChannel) c.newInstance(this, this);
        } catch (Throwable e) {
            Log.w("MemberActivity", "支付宝 App 支付不可用，回退网页收银台", e);
            this.billing = new CheckoutLauncher(this, this);
        }

        findViewById(R.id.title_back).setOnClickListener(new MemberBackListener(this));

        firstPlanView = findViewById(R.id.plan_weekly);
        secondPlanView = findViewById(R.id.plan_monthly);
        thirdPlanView = findViewById(R.id.plan_lifetime);
        TextView buttonText = findViewById(R.id.subscribe_button_text);
        TextView buttonSubText = findViewById(R.id.subscribe_button_subtext);
        TextView buttonHint = findViewById(R.id.button_hint);
        discountView = findViewById(R.id.month_discount);
        firstPlanView.setOnClickListener(new MonthlyPurchaseListener(this));
        secondPlanView.setOnClickListener(new YearlyPurchaseListener(this));
        thirdPlanView.setOnClickListener(new LifetimePurchaseListener(this));
        subscribeButton = findViewById(R.id.subscribe_button);
        // The three MemberClickListener instances share one class and differ only in the tags 0, 1
        // and 2.
        subscribeButton.setOnClickListener(new MemberClickListener(this, 0));
        findViewById(R.id.restore_button).setOnClickListener(new MemberClickListener(this, 1));
        findViewById(R.id.support_button).setOnClickListener(new MemberClickListener(this, 2));
        findViewById(R.id.trust_row).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.subscribe_channel_text)).setText(R.string.subscribe_google_play);
        discountView.setVisibility(View.GONE);

        updatePlanDisplay();
    }

    /**
     * Outcome from billing. A confirmed payment refetches the account state so the plan card shows
     * the new membership; the message is shown in either case.
     */
    @Override
    public final void onCheckoutResult(boolean success, String message) {
        // purchasing is cleared before the lifecycle guard, so a result that arrives after
        // destruction still resets it.
        purchasing = false;
        if (isFinishing() || isDestroyed()) return;
        // The card is first redrawn from cached entitlement. On success, refresh(false) then
        // fetches server state, unless a fetch is already running.
        updatePlanDisplay();
        if (success) {
            refresh(false);
        }
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases billing after super.onDestroy; the field is set whenever onCreate ran to this
        // point.
        if (billing != null) billing.release();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restores purchases and refetches state each time the screen returns to the foreground,
        // such as after coming back from payment or login.
        if (billing != null) billing.restorePurchases();
        refresh(false);
    }
}
