/*
 * Runs on the main handler as one of three jobs chosen by mode. Mode 0 configures the SDK and
 * starts it with a SdkStartListener for its generation. Mode 1 fires after the init timeout and
 * aborts that generation, and the FontCallback constructor's mode forwards a code. Both SDK modes
 * act only if their generation is still the active attempt, so a task that outlives its attempt
 * does nothing.
 */
package app.rewardad;

import android.content.Context;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import app.util2.AdEventReporter;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.concurrent.TimeoutException;

/**
 * Mode 0 starts the SDK and mode 1 is the start timeout. Any other mode reports a font retrieval
 * failure to a FontCallback.
 */
public final class SdkInitTask implements Runnable {
    public final int mode;
    public final int generation;
    /**
     * Typed Object because it holds a Context for modes 0 and 1 and a FontCallback for the other
     * mode.
     */
    public final Object context;

    public SdkInitTask(int generation, int mode, Context context) {
        this.mode = mode;
        this.generation = generation;
        this.context = context;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                boolean active;
                int gen = generation;
                Context appContext = (Context) context;
                // Read under lock, so a start task queued for an aborted or finished attempt is
                // skipped.
                synchronized (SdkInitManager.lock) {
                    active = SdkInitManager.initializing && gen == SdkInitManager.generation;
                }
                if (!active) {
                    return;
                }
                try {
                    // The global settings are applied before the SDK is initialized and started.
                    GlobalSetting.setAgreePrivacyStrategy(true);
                    GlobalSetting.setChannel(9);
                    GlobalSetting.setEnableMediationTool(false);
                    GDTAdSdk.initWithoutStart(appContext, RewardAdManager.GDT_APP_ID);
                    GDTAdSdk.start(new SdkStartListener(appContext, gen));
                } catch (Exception exception) {
                    if (SdkInitManager.abortInit(exception, gen)) {
                        Log.e("TencentAdSdk", "Tencent ad SDK initialization failed", exception);
                        AdEventReporter.trackError(
                                appContext, "sdk", "init_failed", null,
                                exception.getClass().getSimpleName(), exception.getMessage());
                    }
                }
            }
            case 1 -> {
                TimeoutException timeoutException = new TimeoutException("Tencent ad SDK start timed out");
                // Returns false once start has succeeded or failed, since either clears
                // initializing, so a timeout after a finished start is ignored.
                if (SdkInitManager.abortInit(timeoutException, generation)) {
                    Log.w("TencentAdSdk", timeoutException.getMessage());
                    String timeoutDetail = timeoutException.getMessage();
                    AdEventReporter.trackError((Context) context, "sdk", "timeout", null,
                            "start_timeout", timeoutDetail);
                }
            }
            default -> ((ResourcesCompat.FontCallback) context).onFontRetrievalFailed(generation);
        }
    }

    /**
     * Builds a mode 2 task that passes gen as the failure reason to the callback.
     */
    public SdkInitTask(ResourcesCompat.FontCallback callback, int gen) {
        this.mode = 2;
        this.context = callback;
        this.generation = gen;
    }
}
