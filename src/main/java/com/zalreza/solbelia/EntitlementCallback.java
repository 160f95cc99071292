/*
 * Turns an account result into feedback on the user page: it re-enables the manage button, picks a
 * toast text from the success flag and the error code, and then lets the fragment refresh itself.
 */
package com.zalreza.solbelia;

import androidx.fragment.app.FragmentActivity;

import app.ui.ToastUtils;

import com.zalreza.solbelia.fragment.UserFragment;

/**
 * Shows the outcome of an account request started from the user page. Kind 2, the only kind
 * used, is account deletion: the user page shows the (logged-out) state and a toast tells the
 * result; after a failure the delete button works again.
 */
public final class EntitlementCallback implements AccountCallback {
    public final UserFragment fragment;
    public final FragmentActivity activity;

    public EntitlementCallback(UserFragment fragment, FragmentActivity activity, int kind) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onAccountResult(String message, boolean success) {
        if (fragment.manageButton != null) fragment.manageButton.setEnabled(true);
        if (success) {
            ToastUtils.showToast(activity.getString(R.string.account_deletion_done));
        } else if ("network".equals(message)) {
            ToastUtils.showToast(activity.getString(R.string.error_network));
        } else {
            ToastUtils.showToast(activity.getString(R.string.account_deletion_failed));
        }
        // Runs last, so the page refreshes after the toast on success and on failure alike.
        fragment.runOnMainThread();
    }
}
