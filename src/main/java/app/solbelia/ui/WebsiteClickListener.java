/*
 * Opens a fixed website address through UpdateHelper when the view is clicked, using the
 * fragment's current host activity as the context.
 */
package app.solbelia.ui;

import android.view.View;

import app.ui.UpdateHelper;

import com.zalreza.solbelia.fragment.UserFragment;

public final class WebsiteClickListener implements View.OnClickListener {
    public final UserFragment fragment;

    public WebsiteClickListener(UserFragment userFragment) {
        this.fragment = userFragment;
    }

    @Override
    public void onClick(View view) {
        UpdateHelper.openWebUrl(this.fragment.getActivity(), "https://www.vendor.example/");
    }
}
