/*
 * Opens the About screen when the view is tapped. It launches an explicit intent from the fragment
 * that owns this listener.
 */
package app.solbelia.ui;

import android.content.Intent;
import android.view.View;

import com.zalreza.solbelia.activity.AboutActivity;
import com.zalreza.solbelia.fragment.UserFragment;

public final class AboutClickListener implements View.OnClickListener {
    public final UserFragment fragment;

    public AboutClickListener(UserFragment userFragment) {
        this.fragment = userFragment;
    }

    @Override
    public void onClick(View view) {
        UserFragment userFragment = this.fragment;
        // The host activity is read at click time, not at construction, so the intent uses
        // whatever activity the fragment is attached to at that moment.
        userFragment.startActivity(new Intent(userFragment.getActivity(), AboutActivity.class));
    }
}
