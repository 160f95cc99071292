/*
 * Closes the member screen when its back view is clicked, returning to the screen below it in the
 * task.
 */
package app.ui.event;

import android.view.View;

import com.zalreza.solbelia.activity.MemberActivity;

public final class MemberBackListener implements View.OnClickListener {
    private final MemberActivity activity;

    public MemberBackListener(MemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.finish();
    }
}
