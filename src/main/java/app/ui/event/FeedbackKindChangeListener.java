/*
 * Keeps the feedback screen's topic in step with the checked radio button. On each change,
 * topicForRadioId maps the new button id to a topic string.
 */
package app.ui.event;

import android.widget.RadioGroup;

import com.zalreza.solbelia.activity.FeedBackActivity;

public final class FeedbackKindChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final FeedBackActivity activity;

    public FeedbackKindChangeListener(FeedBackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        this.activity.topic = FeedBackActivity.topicForRadioId(checkedId);
    }
}
