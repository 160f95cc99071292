/*
 * One object serves three callback interfaces, and kind decides how target and state are read. For
 * kinds 5 and 6, target is the tab fragment, context a FragmentActivity and state an AtomicBoolean
 * that marks a reward earned while signed out. For kind 8, target is the outbox key and state the
 * IncidentRecord. An ad runs onRewardEarned, then a close or error callback, and for a signed-in
 * user onRewardPersisted when the server answers; each path ends in finishAd. The casts follow
 * kind, so a callback reaching an object of the wrong kind throws ClassCastException.
 */
package app.upload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.RewardPersistCallback;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.fragment.MainFragment;
import com.zalreza.solbelia.fragment.WifiFragment;

import app.aoa.IncidentRecord;
import app.aoa.ReconnectIncidentStore;
import app.rewardad.RewardCallback;

/**
 * Result callbacks chosen by kind. Kinds 5 and 6 follow a rewarded ad shown from the home tab
 * (target MainFragment) or the Wi-Fi tab (target WifiFragment): the reward is requested from the
 * account server, never granted locally, and the tab's connecting flag is reset when the ad ends.
 * Kind 8 receives the upload result of one reconnect-incident record (target its outbox key,
 * state the record).
 */
public final class UploadCallback implements app.log.UploadCallback, RewardCallback, RewardPersistCallback {
    public final Object target;
    public final Context context;
    public final Object state;
    public final int kind;

    public UploadCallback(Object target, Context context, Object state, int kind) {
        this.target = target;
        this.context = context;
        this.state = state;
        this.kind = kind;
    }

    /**
     * Kind 8: the key is released; an uploaded record leaves the outbox and the next entries of
     * its incident go out, a failed one is retried later.
     */
    @Override
    public void onUploadFinished(String result, boolean success) {
        String key = (String) target;
        synchronized (ReconnectIncidentStore.lock) {
            // Released under the store's lock before either branch runs, so the key is no longer
            // in flight when uploadPending or scheduleRetry looks at the outbox.
            ReconnectIncidentStore.inFlightKeys.remove(key);
        }
        if (success) {
            // Removed before uploadPending runs, so that call works from an outbox that no longer
            // holds this record.
            ReconnectIncidentStore.removeRecord(context, (IncidentRecord) state);
            ReconnectIncidentStore.uploadPending(context);
        } else {
            ReconnectIncidentStore.scheduleRetry(context);
        }
    }

    /**
     * Signed in: the reward is requested now. Signed out: the flag is set so closing the ad opens
     * the login screen, which requests the reward after login.
     */
    @Override
    public void onRewardEarned() {
        FragmentActivity activity = (FragmentActivity) context;
        if (EntitlementManager.getToken(activity) != null) {
            // this is passed as the RewardPersistCallback, so the server's answer arrives in
            // onRewardPersisted.
            EntitlementManager.instance.requestReward(activity, this);
            return;
        }
        ((AtomicBoolean) state).set(true);
        Log.i("SolbeLiaRewardTrace", "reward earned; screen=" + screen() + "; action=wait_for_close_then_login");
    }

    @Override
    public void onClosedAfterReward() {
        // finishAd runs before the flag check, so the tab is reset whether or not the login screen
        // follows.
        finishAd();
        // compareAndSet tests and clears the flag in one step, so a repeated close callback cannot
        // open the login screen twice.
        if (!((AtomicBoolean) state).compareAndSet(true, false)) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) context;
        Log.i("SolbeLiaRewardTrace", "rewarded ad closed; screen=" + screen() + "; action=open_login");
        // The toast shows even when the activity is finishing; only the start of the login screen
        // is skipped then.
        Toast.makeText(activity, activity.getString(R.string.reward_complete_login), Toast.LENGTH_SHORT).show();
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            // This extra tells LoginActivity to request the reward once login succeeds.
            intent.putExtra("com.zalreza.solbelia.extra.REWARD_AFTER_LOGIN", true);
            activity.startActivity(intent);
        }
    }

    /**
     * A close without reward and an error both clear the signed-out flag before the tab reset, so
     * no later close can open the login screen.
     */
    @Override
    public void onClosedWithoutReward() {
        ((AtomicBoolean) state).set(false);
        finishAd();
        FragmentActivity activity = (FragmentActivity) context;
        Toast.makeText(activity, activity.getString(R.string.reward_unavailable), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String message) {
        ((AtomicBoolean) state).set(false);
        finishAd();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The server's answer to the reward request: the tab shows the new balance either way. */
    @Override
    public void onRewardPersisted(boolean persisted) {
        FragmentActivity activity = (FragmentActivity) context;
        Log.i("SolbeLiaRewardTrace", "reward request answered; screen=" + screen() + "; ok=" + persisted);
        Toast.makeText(activity, activity.getString(persisted ? R.string.vip_activated : R.string.vip_save_failed),
                Toast.LENGTH_SHORT).show();
        // Resets the tab again after the server's answer, which can come after the close callback
        // has already run finishAd.
        finishAd();
    }

    /** Clears the tab's connecting flag and redraws it, if the tab is still attached. */
    public void finishAd() {
        // Kind 5 is the home tab and every other kind is taken as the Wi-Fi tab, so a kind-8
        // object would fail this cast.
        if (kind == 5) {
            MainFragment fragment = (MainFragment) target;
            fragment.connecting = false;
            // The connecting flag is cleared even on a detached fragment; only the redraw needs an
            // attached view.
            if (isShown(fragment)) {
                fragment.refreshAll();
            }
        } else {
            WifiFragment fragment = (WifiFragment) target;
            fragment.connecting = false;
            if (isShown(fragment)) {
                fragment.updateInfoText();
            }
        }
    }

    public static boolean isShown(Fragment fragment) {
        return fragment.isAdded() && fragment.getView() != null;
    }

    /**
     * Label for the trace log lines: "home" for kind 5, "wifi" for anything else.
     */
    public String screen() {
        return kind == 5 ? "home" : "wifi";
    }
}
