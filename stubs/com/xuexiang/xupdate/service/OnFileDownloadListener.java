// Stand-in for the XUpdate library's OnFileDownloadListener (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.service;

import java.io.File;

/**
 * Progress of an apk download, delivered on the main thread.
 */
public interface OnFileDownloadListener {
    void onStart();

    /** progress is the fraction done (0..1), total the size in bytes (-1 if unknown). */
    void onProgress(float progress, long total);

    /** Returns true to install the downloaded apk. */
    boolean onCompleted(File file);

    void onError(Throwable throwable);
}
