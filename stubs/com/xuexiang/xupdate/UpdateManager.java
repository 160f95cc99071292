// Stand-in for the XUpdate library's UpdateManager (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.xuexiang.xupdate.entity.PromptEntity;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.IUpdateProxy;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdateDownloader;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdatePrompter;
import com.xuexiang.xupdate.service.OnFileDownloadListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One update check: GET the update description from the update URL through the app's http
 * service, parse it, and show the prompter if it names a newer version. Every failure, including
 * "no new version", goes to XUpdate's failure listener. One check runs at a time.
 *
 * The update description is a JSON object:
 * {"Code":0, "Msg":"", "UpdateStatus":1, "VersionCode":2, "VersionName":"1.1",
 *  "ModifyContent":"...", "DownloadUrl":"http://.../app.apk", "ApkSize":2048}
 * Code 0 = a valid answer (else Msg tells why); UpdateStatus 0 = no update offered, 1 = optional
 * update, 2 = forced update; VersionCode is compared with the installed versionCode; ApkSize is in KB.
 */
public class UpdateManager implements IUpdateProxy {
    private static final AtomicBoolean CHECKING = new AtomicBoolean();

    private final Context context;
    private final String updateUrl;
    private final Map<String, Object> params;
    private final DefaultUpdatePrompter prompter;
    private final PromptEntity promptEntity;

    UpdateManager(Builder builder) {
        this.context = builder.context;
        this.updateUrl = builder.updateUrl;
        this.params = builder.params;
        this.prompter = builder.prompter == null ? new DefaultUpdatePrompter() : builder.prompter;
        this.promptEntity = builder.promptEntity;
    }

    /** Starts the check. */
    public void update() {
        IUpdateHttpService service = XUpdate.getHttpService();
        if (service == null || TextUtils.isEmpty(updateUrl)) {
            XUpdate.onUpdateError(new UpdateError(UpdateError.CHECK_NO_CONFIG, "未设置更新地址或网络服务"));
            return;
        }
        if (!CHECKING.compareAndSet(false, true)) {
            XUpdate.onUpdateError(new UpdateError(UpdateError.CHECK_UPDATING, "正在检查更新"));
            return;
        }
        try {
            service.asyncGet(updateUrl, params, new IUpdateHttpService.Callback() {
                @Override
                public void onSuccess(String result) {
                    XUpdate.runOnMain(() -> onResult(result));
                }

                @Override
                public void onError(Throwable throwable) {
                    CHECKING.set(false);
                    XUpdate.onUpdateError(new UpdateError(UpdateError.CHECK_NET_REQUEST, "查询更新失败：" + throwable));
                }
            });
        } catch (RuntimeException e) {
            CHECKING.set(false);
            XUpdate.onUpdateError(new UpdateError(UpdateError.CHECK_NET_REQUEST, "查询更新失败：" + e));
        }
    }

    private void onResult(String json) {
        CHECKING.set(false);
        UpdateEntity entity;
        try {
            entity = parse(json, installedVersionCode(context));
        } catch (JSONException | RuntimeException e) {
            XUpdate.onUpdateError(new UpdateError(UpdateError.CHECK_PARSE, "更新信息解析失败：" + e.getMessage()));
            return;
        }
        if (!entity.isHasUpdate()) {
            XUpdate.onUpdateError(new UpdateError(UpdateError.CHECK_NO_NEW_VERSION, "已经是最新版本"));
            return;
        }
        prompter.showPrompt(entity, this, promptEntity);
    }

    /** Parses the update description (format in the class comment) against the installed version. */
    public static UpdateEntity parse(String json, long installedVersionCode) throws JSONException {
        JSONObject o = new JSONObject(json);
        if (o.optInt("Code", 0) != 0) {
            throw new JSONException("Code=" + o.optInt("Code") + " " + o.optString("Msg"));
        }
        int status = o.optInt("UpdateStatus", 0);
        int versionCode = o.getInt("VersionCode");
        return new UpdateEntity()
                .setHasUpdate(status != 0 && versionCode > installedVersionCode)
                .setForce(status == 2)
                .setVersionCode(versionCode)
                .setVersionName(o.optString("VersionName", ""))
                .setUpdateContent(o.optString("ModifyContent", ""))
                .setDownloadUrl(o.optString("DownloadUrl", ""))
                .setSize(o.optLong("ApkSize", 0));
    }

    @SuppressWarnings("deprecation")
    private static long installedVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void startDownload(UpdateEntity entity, OnFileDownloadListener listener) {
        DefaultUpdateDownloader downloader = XUpdate.get().downloader;
        downloader.startDownload(entity, listener);
    }

    @Override
    public void cancelDownload() {
        XUpdate.get().downloader.cancelDownload();
    }

    /** Settings of one check. */
    public static class Builder {
        final Context context;
        String updateUrl;
        final Map<String, Object> params = new TreeMap<>();
        DefaultUpdatePrompter prompter;
        final PromptEntity promptEntity = new PromptEntity();

        Builder(Context context) {
            this.context = context;
            synchronized (XUpdate.get().params) {
                params.putAll(XUpdate.get().params);
            }
        }

        public Builder updateUrl(String url) {
            this.updateUrl = url;
            return this;
        }

        public Builder param(String key, Object value) {
            params.put(key, value);
            return this;
        }

        /** The prompter that shows a found update (DefaultUpdatePrompter when not set). */
        public Builder updatePrompter(DefaultUpdatePrompter updatePrompter) {
            this.prompter = updatePrompter;
            return this;
        }

        public UpdateManager build() {
            return new UpdateManager(this);
        }

        public void update() {
            build().update();
        }
    }
}
