/*
 * A single-method interface; EntitlementTask implements it alongside Runnable.
 */
package com.zalreza.solbelia;

/**
 * Told on the main thread whether the server took an account request (login, state refresh,
 * reward) and its answer was saved.
 */
public interface RewardPersistCallback {
    void onRewardPersisted(boolean persisted);
}
