/*
 * Builds the account page. onCreateView inflates the layout, stores the text views, attaches a
 * click listener to each row and then requests a refresh. onMainThreadRun is the refresh hook: it
 * reads the login token and membership data from SharedPreferences, then sets the account text,
 * the hints, the visibility of the logout and manage buttons, and the VIP texts. runOnMainThread
 * from the base class is called in onCreateView, onResume and onActivityResult, so the page is
 * redrawn when shown and after any started activity returns.
 */
package com.zalreza.solbelia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.base.BaseFragment;
import com.zalreza.solbelia.help.HelpActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.solbelia.ui.AboutClickListener;
import app.solbelia.ui.FeedbackClickListener;
import app.solbelia.ui.LogoutClickListener;
import app.solbelia.ui.MemberClickListener;
import app.solbelia.ui.NetworkCheckClickListener;
import app.solbelia.ui.QuestionClickListener;
import app.solbelia.ui.UserLoginClickListener;
import app.solbelia.ui.VideoClickListener;
import app.solbelia.ui.WebsiteClickListener;

public class UserFragment extends BaseFragment {
    public TextView accountText;
    public TextView actionText;
    public View logoutButton;
    public View manageButton;
    public TextView loginHintText;
    public TextView vipStatusText;
    public TextView vipExpiryText;
    public TextView vipActionText;
    public View rootView;

    @Override
    public final String getPageName() {
        return "主画面";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = View.inflate(getActivity(), R.layout.fragment_user, null);
        this.accountText = (TextView) this.rootView.findViewById(R.id.account);
        this.actionText = (TextView) this.rootView.findViewById(R.id.action);
        this.loginHintText = (TextView) this.rootView.findViewById(R.id.login_hint);
        this.vipStatusText = (TextView) this.rootView.findViewById(R.id.vip_status);
        this.vipExpiryText = (TextView) this.rootView.findViewById(R.id.vip_expiry);
        this.vipActionText = (TextView) this.rootView.findViewById(R.id.vip_action);
        TextView versionText = (TextView) this.rootView.findViewById(R.id.version);
        versionText.setText("SolbeLia 3.0.28");
        this.rootView.findViewById(R.id.toBecomeVip).setOnClickListener(new MemberClickListener(this));
        this.logoutButton = this.rootView.findViewById(R.id.logout);
        this.logoutButton.setOnClickListener(new LogoutClickListener(this));
        this.manageButton = this.rootView.findViewById(R.id.resetpayment);
        // The manage button uses mode 0, while one shared mode-1 instance below serves both the
        // account row and the edit row.
        this.manageButton.setOnClickListener(new UserLoginClickListener(this, 0));
        UserLoginClickListener editListener = new UserLoginClickListener(this, 1);
        this.rootView.findViewById(R.id.account_user).setOnClickListener(editListener);
        this.rootView.findViewById(R.id.edit_user).setOnClickListener(editListener);
        this.rootView.findViewById(R.id.userFb).setOnClickListener(new FeedbackClickListener(this));
        this.rootView.findViewById(R.id.setting).setOnClickListener(new AboutClickListener(this));
        this.rootView.findViewById(R.id.website).setOnClickListener(new WebsiteClickListener(this));
        this.rootView.findViewById(R.id.userQuestion).setOnClickListener(new VideoClickListener(this));
        this.rootView.findViewById(R.id.questionClickId).setOnClickListener(new QuestionClickListener(this));
        View checkView = this.rootView.findViewById(R.id.checkId);
        this.rootView.findViewById(R.id.checkIcon);
        checkView.setOnClickListener(new NetworkCheckClickListener(this));
        // The speed-test row shows the speed test page in the main container.
        this.rootView.findViewById(R.id.speedTestId).setOnClickListener(v -> ((MainActivity) getActivity()).showFragment(new TestSpeedFragment()));
        // Help opens as a separate activity, not as a fragment in the main container.
        this.rootView.findViewById(R.id.helpId).setOnClickListener(v -> startActivity(new Intent(getActivity(), HelpActivity.class)));
        runOnMainThread();
        return this.rootView;
    }

    @Override
    public final void onMainThreadRun() {
        String vipExpiryDate;
        // getActivity is null once the fragment is detached, so a late refresh returns without
        // touching the views.
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        // accountText is null until onCreateView runs, and the other views are assigned in that
        // same method, so this one check guards all of them.
        if (this.accountText != null) {
            SharedPreferences prefs = EntitlementManager.prefs(activity);
            String token = prefs.getString("token", null);
            // The presence of a token in EntitlementManager's preferences alone decides the
            // logged-in state; the account id shown comes from the separately opened ENTITLEMENT
            // file.
            if (token != null) {
                SharedPreferences account = activity.getApplicationContext().getSharedPreferences("ENTITLEMENT", 0);
                String accountId = account.getString("accountId", null);
                this.accountText.setText(accountId);
                this.actionText.setText(R.string.account_logged_in);
                this.loginHintText.setText(R.string.login_hint_logged_in);
                // Logout and manage appear only for a logged-in user and are otherwise GONE, so
                // they take no layout space.
                this.logoutButton.setVisibility(View.VISIBLE);
                this.manageButton.setVisibility(View.VISIBLE);
            } else {
                this.accountText.setText(R.string.not_logged_in);
                this.actionText.setText(R.string.tap_to_login);
                this.loginHintText.setText(R.string.login_hint_logged_out);
                this.logoutButton.setVisibility(View.GONE);
                this.manageButton.setVisibility(View.GONE);
            }
            SharedPreferences account2 = activity.getApplicationContext().getSharedPreferences("ENTITLEMENT", 0);
            boolean isLifetime = account2.getBoolean("lifetime", false);
            // The stored lifetime flag is checked first and wins; the three branches show lifetime
            // membership, dated VIP membership, or no membership.
            if (isLifetime) {
                this.vipStatusText.setText(R.string.lifetime_member);
                this.vipExpiryText.setText(R.string.expiry_never);
                this.vipActionText.setText(R.string.action_lifetime);
            } else if (EntitlementManager.hasLifetimeAccess(activity)) {
                // Expiry is stored in seconds
                long expiryTime = EntitlementManager.prefs(activity).getLong("vipExpiry", 0L) * 1000L;
                // A missing vipExpiry reads as 0 and so formats as the epoch start; Locale.US
                // keeps the year-month-day digits ASCII.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String expiryDate = dateFormat.format(new Date(expiryTime));
                this.vipStatusText.setText(R.string.member_vip);
                this.vipExpiryText.setText(getString(R.string.expires_on, expiryDate));
                this.vipActionText.setText(R.string.member_renew);
            } else {
                this.vipStatusText.setText(R.string.vip_none);
                vipExpiryDate = getString(R.string.member_not_vip_expiry);
                this.vipExpiryText.setText(vipExpiryDate);
                this.vipActionText.setText(R.string.vip_open);
            }
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after every result, whatever the requestCode or resultCode.
        runOnMainThread();
        Log.d("UserFragment", "onActivityResult update: ");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing on each resume picks up preference changes made while the page was not
        // visible.
        runOnMainThread();
    }
}
