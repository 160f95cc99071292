// Stand-in for the XUpdate library's entry point (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.listener.OnUpdateFailureListener;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdateDownloader;

import java.util.Map;
import java.util.TreeMap;

/**
 * App-wide update settings: the app's http service, downloader, failure listener and the query
 * parameters of every check. newBuild starts one check (see UpdateManager).
 */
public final class XUpdate {
    private static final XUpdate INSTANCE = new XUpdate();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    volatile Context context;
    volatile IUpdateHttpService httpService;
    volatile DefaultUpdateDownloader downloader = new DefaultUpdateDownloader();
    volatile OnUpdateFailureListener failureListener;
    final Map<String, Object> params = new TreeMap<>();

    private XUpdate() {
    }

    public static XUpdate get() {
        return INSTANCE;
    }

    /** Keeps the application context. */
    public XUpdate init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    /** Adds a query parameter sent with every check. */
    public XUpdate param(String key, Object value) {
        synchronized (params) {
            params.put(key, value);
        }
        return this;
    }

    public XUpdate setIUpdateHttpService(IUpdateHttpService service) {
        this.httpService = service;
        return this;
    }

    public XUpdate setIUpdateDownloader(DefaultUpdateDownloader updateDownloader) {
        this.downloader = updateDownloader;
        return this;
    }

    public XUpdate setOnUpdateFailureListener(OnUpdateFailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    /** The application context (set by init or by the first newBuild). */
    public static Context getContext() {
        return INSTANCE.context;
    }

    /** The http service set by the app (null until set). */
    public static IUpdateHttpService getHttpService() {
        return INSTANCE.httpService;
    }

    public static UpdateManager.Builder newBuild(Context context) {
        if (INSTANCE.context == null) {
            INSTANCE.init(context);
        }
        return new UpdateManager.Builder(context);
    }

    /** Hands a failure to the app's listener on the main thread (or logs it when none is set). */
    public static void onUpdateError(UpdateError error) {
        runOnMain(() -> {
            OnUpdateFailureListener listener = INSTANCE.failureListener;
            if (listener != null) {
                listener.onFailure(error);
            } else {
                Log.w("XUpdate", "update failed: " + error.getCode() + " " + error.getMessage());
            }
        });
    }

    /** Runs the task now on the main thread, or posts it there. */
    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
