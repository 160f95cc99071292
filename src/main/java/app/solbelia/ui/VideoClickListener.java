/*
 * Opens a video page through UpdateHelper. It prefers the URL from the global config and falls
 * back to a string resource when no config is set.
 */
package app.solbelia.ui;

import android.content.Context;
import android.view.View;

import app.ui.UpdateHelper;

import com.zalreza.solbelia.AppGlobals;
import com.zalreza.solbelia.fragment.UserFragment;
import com.zalreza.solbelia.info.Config;
import com.zalreza.solbelia.R;

public final class VideoClickListener implements View.OnClickListener {
    public final UserFragment fragment;

    public VideoClickListener(UserFragment userFragment) {
        this.fragment = userFragment;
    }

    @Override
    public void onClick(View view) {
        Context context = this.fragment.getActivity();
        Config config = AppGlobals.config;
        // When AppGlobals.config is null, the URL comes from the URL_OF_VIDEO string resource
        // instead. That fallback needs a non-null context, because getString is called on it.
        if (config != null) {
            UpdateHelper.openWebUrl(context, config.getVideoUrl());
            return;
        }
        UpdateHelper.openWebUrl(context, context.getString(R.string.URL_OF_VIDEO));
    }
}
