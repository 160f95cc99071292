/*
 * Runs once per process before any activity. onCreate wires up the static holders that other code
 * reads, configures XUI and XUpdate, and starts a daemon thread that recovers state left behind by
 * a killed process. It also starts analytics at once if the CONFIG flag "confirm" was saved on an
 * earlier run. initServices and setAgreed are the later entry points, and servicesStarted, guarded
 * by the instance lock, keeps the Umeng start from running twice.
 */
package com.zalreza.solbelia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.xuexiang.xui.XUI;
import com.xuexiang.xupdate.XUpdate;
import com.zalreza.solbelia.activity.MainActivity;

import app.analytics.UmengInitializer;
import app.aoa.ReconnectIncidentStore;
import app.connection.DisconnectTracker;
import app.core.ContextHolder;
import app.log.StartupTask;
import app.storage.EncryptedPrefs;
import app.ui.UpdateHelper;
import app.update.HttpUpdateService;
import app.update.TipDownloader;
import app.update.UpdateFailureHandler;

/**
 * The Application (manifest name .SolbeLiaApp). At process start it publishes itself to the
 * context holders, loads the first-use flags, sets up XUpdate with the app's own update transport
 * and closes what a killed process left open. Analytics start only after privacy consent.
 */
public class SolbeLiaApp extends Application {

    /**
     * The MainActivity that owns the main screen; a second MainActivity finishes when this is set.
     */
    public MainActivity foregroundActivity;
    /**
     * Set only by a successful Umeng start, and read and written only inside the synchronized
     * initServices.
     */
    public boolean servicesStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        // The holders are set before anything else, so code run by the later steps can already
        // reach the application.
        ContextHolder.set(this);
        EncryptedPrefs.app = this;
        // The flags are loaded before any activity can read them.
        AppGlobals.load(this);
        XUI.init(this);

        UpdateFailureHandler failureHandler = new UpdateFailureHandler();
        // The same handler is registered with XUpdate and published on UpdateHelper, so both share
        // one failure listener.
        UpdateHelper.failureHandler = failureHandler;
        // The installed version code is attached as a request parameter, and the app's own HTTP
        // service and downloader replace XUpdate's transport.
        XUpdate.get()
                .param("versionCode", installedVersionCode())
                .setIUpdateHttpService(new HttpUpdateService())
                .setIUpdateDownloader(new TipDownloader())
                .setOnUpdateFailureListener(failureHandler)
                .init(this);

        // Markers left by a process that died while connected are closed in order: the stale
        // connection first (it looks at the active incident), then the active incident, then the
        // process-exit outbox. These touch storage and the network, so they run off the main thread.
        Thread recovery = new Thread(() -> {
            try {
                DisconnectTracker.recoverStaleConnection(this);
                ReconnectIncidentStore.recordTerminalExit(this);
                new StartupTask(this, 0).run();
            } catch (Throwable t) {
                Log.e("SolbeLiaApp", "start-up recovery failed", t);
            }
        }, "startup-recovery");
        // A daemon thread does not keep the process alive; a failure in any recovery step is
        // logged and skips the steps after it.
        recovery.setDaemon(true);
        recovery.start();

        // Consent given on an earlier run: analytics may start now.
        if (getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getBoolean("confirm", false)) {
            initServices();
        }
    }

    /** The installed build's version code, sent with every update check (0 if unreadable). */
    @SuppressWarnings("deprecation")
    public long installedVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28 on; older releases only have the int
            // versionCode field.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    /**
     * Starts the services that need privacy consent (Umeng analytics). Safe to call repeatedly;
     * a failed Umeng start is retried on the next call.
     */
    public synchronized void initServices() {
        if (servicesStarted) {
            return;
        }
        servicesStarted = UmengInitializer.initUmeng(this);
    }

    /**
     * Records the user's answer to the privacy dialog. An agreement also starts the services that
     * were waiting for it.
     */
    public void setAgreed(boolean agreed) {
        SharedPreferences prefs = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        // apply writes in the background; the answer and its time are stored even when agreed is
        // false.
        prefs.edit()
                .putBoolean("privacy_agreed", agreed)
                .putLong("privacy_answered_at", System.currentTimeMillis())
                .apply();
        if (agreed) {
            initServices();
        }
    }
}
