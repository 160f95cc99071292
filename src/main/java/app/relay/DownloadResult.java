package app.relay;

/**
 * What a finished download of the offline pay-page package reports: the SHA-256 (hex) the
 * downloaded zip must have.
 */
public final class DownloadResult {
    public final String sha256;

    public DownloadResult(String sha256) {
        this.sha256 = sha256;
    }
}
