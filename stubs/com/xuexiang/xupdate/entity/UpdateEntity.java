// Stand-in for the XUpdate library's UpdateEntity (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.entity;

/**
 * One published version, as parsed from the update description (see UpdateManager.parse).
 */
public class UpdateEntity {
    private boolean hasUpdate;
    private boolean force;
    private int versionCode;
    private String versionName = "";
    private String updateContent = "";
    private String downloadUrl = "";
    private long size;

    /** True when the version is newer than the installed one and the server offers it. */
    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public UpdateEntity setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
        return this;
    }

    /** A forced update cannot be put off. */
    public boolean isForce() {
        return force;
    }

    public UpdateEntity setForce(boolean force) {
        this.force = force;
        return this;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public UpdateEntity setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public String getVersionName() {
        return versionName;
    }

    public UpdateEntity setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public UpdateEntity setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public UpdateEntity setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    /** Apk size in KB (0 if unknown). */
    public long getSize() {
        return size;
    }

    public UpdateEntity setSize(long size) {
        this.size = size;
        return this;
    }
}
