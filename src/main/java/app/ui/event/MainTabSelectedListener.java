package app.ui.event;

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
        // Positions 0 to 2 map to the main, wifi and user pages, and other positions do nothing.
        // Each selection builds a new fragment.
        int position = tab.getPosition();
        MainActivity a = this.activity;
        if (position == 0) {
            a.titleBar.setVisibility(0);
            a.showFragment(new MainFragment());
        } else if (position == 1) {
            a.titleBar.setVisibility(0);
            a.showFragment(new WifiFragment());
        } else if (position == 2) {
            // 8 is GONE, so the title bar is hidden only on the user tab. The other tabs pass 0,
            // which is VISIBLE.
            a.titleBar.setVisibility(8);
            a.showFragment(new UserFragment());
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }
}
