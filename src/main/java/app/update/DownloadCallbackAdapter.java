/*
 * Bridges the app's file-download callback to XUpdate's download callback, forwarding start,
 * progress, error and success events unchanged.
 */
package app.update;

import app.http.callback.FileDownloadCallback;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.io.File;

public final class DownloadCallbackAdapter extends FileDownloadCallback {
    public final IUpdateHttpService.DownloadCallback downloadCallback;

    /**
     * directory and fileName are fields inherited from FileDownloadCallback, filled here from the
     * values XUpdate passed to download.
     */
    public DownloadCallbackAdapter(String directory, String fileName, IUpdateHttpService.DownloadCallback callback) {
        this.downloadCallback = callback;
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    public final void onStart() {
        this.downloadCallback.onStart();
    }

    @Override
    public final void onError(Exception e) {
        this.downloadCallback.onError(e);
    }

    @Override
    public final void onProgress(float progress, long total) {
        this.downloadCallback.onProgress(progress, total);
    }

    @Override
    public final void onSuccess(Object response) {
        File file = (File) response;
        this.downloadCallback.onSuccess(file);
    }
}
