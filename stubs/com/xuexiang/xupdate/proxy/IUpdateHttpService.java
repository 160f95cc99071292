// Stand-in for the XUpdate library's IUpdateHttpService (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.proxy;

import java.io.File;
import java.util.Map;

/**
 * The network engine the app hands to XUpdate: fetches the update description and downloads the apk.
 */
public interface IUpdateHttpService {
    void asyncGet(String url, Map<String, Object> params, Callback callback);

    void asyncPost(String url, Map<String, Object> params, Callback callback);

    void download(String url, String path, String fileName, DownloadCallback callback);

    void cancelDownload(String url);

    /** Result of a request. */
    interface Callback {
        void onSuccess(String result);

        void onError(Throwable throwable);
    }

    /** Progress of a download. */
    interface DownloadCallback {
        void onStart();

        void onProgress(float progress, long total);

        void onSuccess(File file);

        void onError(Throwable throwable);
    }
}
