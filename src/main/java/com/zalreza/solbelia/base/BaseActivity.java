/*
 * Base activity that applies AppTheme after super.onCreate and adds edge-to-edge window styling
 * from WindowStyler. The styling runs after each of the three setContentView overloads has set the
 * content, and is skipped for SplashActivity, which sets its own fullscreen window flags. Two of
 * the overloads are final, so subclasses cannot bypass the styling through them.
 */
package com.zalreza.solbelia.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.SplashActivity;

import app.ui.WindowStyler;

public class BaseActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTheme(R.style.AppTheme);
    }

    @Override
    public final void setContentView(int resId) {
        super.setContentView(resId);
        // Styling runs after super.setContentView so it applies to the content that was just
        // installed.
        if (!(this instanceof SplashActivity)) {
            WindowStyler.applyEdgeToEdgeStyle(this);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (!(this instanceof SplashActivity)) {
            WindowStyler.applyEdgeToEdgeStyle(this);
        }
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        if (!(this instanceof SplashActivity)) {
            WindowStyler.applyEdgeToEdgeStyle(this);
        }
    }
}
