/*
 * Combines two X509TrustManagers so that a chain passes when either accepts it. Both check methods
 * route through checkTrusted, which asks the fallback only after the primary throws
 * CertificateException. getAcceptedIssuers returns the primary's issuers followed by the
 * fallback's.
 */
package app.log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

public final class FallbackTrustManager implements X509TrustManager {

    public final X509TrustManager primaryTrustManager;
    public final X509TrustManager fallbackTrustManager;

    public FallbackTrustManager(X509TrustManager primary, X509TrustManager fallback) {
        this.primaryTrustManager = primary;
        this.fallbackTrustManager = fallback;
    }

    public final void checkTrusted(X509Certificate[] chain, String authType, boolean isServer) throws CertificateException {
        try {
            if (isServer) {
                this.primaryTrustManager.checkServerTrusted(chain, authType);
            } else {
                this.primaryTrustManager.checkClientTrusted(chain, authType);
            }
        } catch (CertificateException primaryError) {
            try {
                if (isServer) {
                    this.fallbackTrustManager.checkServerTrusted(chain, authType);
                } else {
                    this.fallbackTrustManager.checkClientTrusted(chain, authType);
                }
            } catch (CertificateException fallbackError) {
                // The primary's rejection is attached as suppressed, so both reasons appear in the
                // stack trace.
                fallbackError.addSuppressed(primaryError);
                throw fallbackError;
            }
        }
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, false);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, true);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] primary = this.primaryTrustManager.getAcceptedIssuers();
        X509Certificate[] fallback = this.fallbackTrustManager.getAcceptedIssuers();
        // With 3 primary and 2 fallback issuers the result has 5 entries, and the primary's fill
        // indices 0 to 2.
        X509Certificate[] result = Arrays.copyOf(primary, primary.length + fallback.length);
        System.arraycopy(fallback, 0, result, primary.length, fallback.length);
        return result;
    }

}
