/*
 * Receives one rewarded ad request's outcome: reward, close or error.
 */
package app.rewardad;

public interface RewardCallback {
    void onRewardEarned();

    void onClosedAfterReward();

    void onClosedWithoutReward();

    void onError(String message);
}
