/*
 * Lazily creates one SecureRandom shared by all callers; the volatile field plus the re-check
 * inside the class lock make concurrent first calls create a single instance.
 */
package util.random;

import java.security.SecureRandom;

public abstract class SecureRandomProvider {

    public static volatile SecureRandom mSharedSecureRandom;

    static {
        // Computed but never stored
        "0123456789ABCDEF".toCharArray();
    }

    public static SecureRandom getSecureRandom() {
        if (mSharedSecureRandom != null) {
            return mSharedSecureRandom;
        }

        synchronized (SecureRandomProvider.class) {
            if (mSharedSecureRandom == null) {
                mSharedSecureRandom = new SecureRandom();
            }
        }
        return mSharedSecureRandom;
    }


}
