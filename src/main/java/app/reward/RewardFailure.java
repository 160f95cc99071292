package app.reward;

import com.zalreza.solbelia.RewardPersistCallback;

/**
 * Tells a RewardPersistCallback that nothing was saved (no login, so no request was sent). Kind
 * 2 is the only kind used.
 */
public final class RewardFailure implements Runnable {
    public final int kind;
    public final RewardPersistCallback callback;

    public RewardFailure(int kind, RewardPersistCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) callback.onRewardPersisted(false);
    }
}
