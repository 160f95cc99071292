/*
 * Extends XUpdate's default downloader so that cancelling a download it has started opens the
 * update tip screen.
 */
package app.update;

import android.content.Intent;

import com.zalreza.solbelia.util.update.UpdateTipDialog;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdateDownloader;
import com.xuexiang.xupdate.service.OnFileDownloadListener;

public final class TipDownloader extends DefaultUpdateDownloader {
    /**
     * Set when a download starts and cleared on the first cancel, so each started download shows
     * the tip at most once.
     */
    public boolean pendingUpdateTip;

    @Override
    public final void startDownload(UpdateEntity updateEntity, OnFileDownloadListener fileDownloadListener) {
        super.startDownload(updateEntity, fileDownloadListener);
        this.pendingUpdateTip = true;
    }

    @Override
    public final void cancelDownload() {
        super.cancelDownload();
        if (this.pendingUpdateTip) {
            this.pendingUpdateTip = false;
            // Open the update tip screen once a started download is cancelled
            Intent intent = new Intent(XUpdate.getContext(), UpdateTipDialog.class);
            intent.putExtra(UpdateTipDialog.KEY_CONTENT, "");
            // Starting an activity from a context that is not an activity requires a new task, and
            // XUpdate.getContext() is not an activity here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            XUpdate.getContext().startActivity(intent);
        }

    }
}
