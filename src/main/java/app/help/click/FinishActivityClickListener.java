/*
 * Click handler that closes the HelpActivity it was built with; unlike the other help listeners it
 * logs no analytics event.
 */
package app.help.click;

import android.view.View;

import com.zalreza.solbelia.help.HelpActivity;

public final class FinishActivityClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public FinishActivityClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        this.activity.finish();
    }
}
