// Stand-in for the XUpdate library's IUpdateProxy (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.proxy;

import android.content.Context;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.service.OnFileDownloadListener;

/**
 * What a prompter may do with the update it shows: start or cancel the download.
 */
public interface IUpdateProxy {
    /** The context the check was started with (the screen the prompt is shown on). */
    Context getContext();

    void startDownload(UpdateEntity entity, OnFileDownloadListener listener);

    void cancelDownload();
}
