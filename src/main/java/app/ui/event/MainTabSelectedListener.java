/*
 * Swaps the main screen's content when a tab is chosen: position 0 shows the main fragment, 1 the
 * wifi fragment and 2 the user fragment. Any other position does nothing, and reselecting or
 * leaving a tab has no effect.
 */
package app.ui.event;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.fragment.MainFragment;
import com.zalreza.solbelia.fragment.UserFragment;
import com.zalreza.solbelia.fragment.WifiFragment;

public final class MainTabSelectedListener implements TabLayout.OnTabSelectedListener {
    private final MainActivity activity;

    public MainTabSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        MainActivity a = this.activity;
        // Tabs 0 and 1 set the title bar visible again because tab 2 hides it.
        if (position == 0) {
            a.titleBar.setVisibility(View.VISIBLE);
            // A new fragment is built on every selection, so each switch hands showFragment a
            // fresh instance.
            a.showFragment(new MainFragment());
        } else if (position == 1) {
            a.titleBar.setVisibility(View.VISIBLE);
            a.showFragment(new WifiFragment());
        } else if (position == 2) {
            // The title bar is hidden only on the user tab.
            a.titleBar.setVisibility(View.GONE);
            a.showFragment(new UserFragment());
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }
}
