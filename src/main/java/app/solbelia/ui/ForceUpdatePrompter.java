/*
 * Adjusts the update library's default prompt for forced updates. The update text is wrapped in
 * the update_content_force string, and DelayedAction kind 5 is posted to run 60 seconds later on
 * the calling thread's looper. Every update, forced or not, is then shown by the default prompter.
 */
package app.solbelia.ui;

import android.os.Handler;

import com.zalreza.solbelia.R;
import com.xuexiang.xupdate.entity.PromptEntity;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateProxy;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdatePrompter;

import tasks.DelayedAction;

public final class ForceUpdatePrompter extends DefaultUpdatePrompter {
    public final MainFragmentReceiver receiver;
    public ForceUpdatePrompter(MainFragmentReceiver receiver) {
        super();
        this.receiver = receiver;
    }
    @Override
    public final void showPrompt(UpdateEntity entity, IUpdateProxy proxy, PromptEntity promptEntity) {
        if (entity.isForce()) {
            entity.setUpdateContent(receiver.fragment.getString(R.string.update_content_force, entity.getUpdateContent()));
            new Handler().postDelayed(new DelayedAction(5, this), 60000L);
        }
        super.showPrompt(entity, proxy, promptEntity);
    }
}
