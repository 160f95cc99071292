/*
 * Declares a final RewardListener subtype that adds no members of its own.
 */
package app.net;

public final class PendingReward extends RewardListener {
}
