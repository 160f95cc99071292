package app.ui.event;

import android.widget.RadioGroup;

import com.zalreza.solbelia.activity.FeedBackActivity;

/**
 * Keeps activity.topic in step with the radio selection, mapped through topicForRadioId.
 */
public final class FeedbackKindChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final FeedBackActivity activity;

    public FeedbackKindChangeListener(FeedBackActivity feedBackActivity) {
        this.activity = feedBackActivity;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        int i2 = FeedBackActivity.DEFAULT_FLAG;
        this.activity.topic = FeedBackActivity.topicForRadioId(i);
    }
}
