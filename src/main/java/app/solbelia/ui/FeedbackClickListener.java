/*
 * Opens the feedback screen when the view is tapped. It starts an explicit intent from the
 * fragment that owns this listener.
 */
package app.solbelia.ui;

import android.content.Intent;
import android.view.View;

import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.fragment.UserFragment;

public final class FeedbackClickListener implements View.OnClickListener {
    public final UserFragment fragment;

    public FeedbackClickListener(UserFragment userFragment) {
        this.fragment = userFragment;
    }

    @Override
    public void onClick(View view) {
        UserFragment userFragment = this.fragment;
        // The fragment's current host activity is read on each click and used as the intent's
        // Context.
        userFragment.startActivity(new Intent(userFragment.getActivity(), FeedBackActivity.class));
    }
}
