/*
 * Handles two account actions, chosen by kind. Kind 0 asks for confirmation before an account
 * deletion; any other kind opens the login screen unless the user is already logged in. Both paths
 * return early when the fragment has no host activity.
 */
package app.solbelia.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.ui.ToastUtils;
import app.ui.event.DialogActionListener;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.fragment.UserFragment;
import com.zalreza.solbelia.R;

public final class UserLoginClickListener implements View.OnClickListener {
    /**
     * Kind 0 selects the delete-account dialog; every other value selects the login path.
     */
    public final int kind;
    public final UserFragment fragment;

    public UserLoginClickListener(UserFragment userFragment, int kind) {
        this.kind = kind;
        this.fragment = userFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                UserFragment userFragment = this.fragment;
                if (userFragment.getActivity() == null) {
                    return;
                }
                // When the user is already logged in, a toast is shown instead of opening the
                // login screen a second time.
                if (EntitlementManager.isLoggedIn(userFragment.getActivity())) {
                    ToastUtils.showToast("\u5f53\u524d\u8d26\u53f7\u5df2\u767b\u5f55");
                    return;
                }
                // Request code 1 is what the fragment receives back together with the login
                // screen's result.
                userFragment.startActivityForResult(new Intent(userFragment.getActivity(), LoginActivity.class), 1);
                break;
            }
            case 0: {
                UserFragment userFragment = this.fragment;
                FragmentActivity fragmentActivity = userFragment.getActivity();
                if (fragmentActivity == null) {
                    return;
                }
                // The dialog is offered only when a token is stored in the entitlement
                // preferences. Without one, the click does nothing and shows no message.
                if (EntitlementManager.prefs(fragmentActivity).getString("token", null) == null) {
                    return;
                }
                // Cancel has no listener, so it only dismisses the dialog. The confirm button
                // delegates to a DialogActionListener built with the fragment, the activity and
                // kind 2.
                new AlertDialog.Builder(fragmentActivity).setTitle(R.string.delete_account_title).setMessage(R.string.delete_account_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete_account_confirm, new DialogActionListener(userFragment, fragmentActivity, 2)).show();
            }
        }
    }
}
