/*
 * Receives an SDK init result; null means the SDK is ready.
 */
package app.rewardad;

public interface SdkErrorCallback {
    void onFailure(Exception exception);
}
