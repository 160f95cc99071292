/*
 * Sizes an IV string to the cipher's block size.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Initialisation vectors for block ciphers.
 */
public abstract class CipherUtil {

    /**
     * The UTF-8 bytes of iv cut or zero-padded to the cipher's block size (8 for DESede).
     */
    public static byte[] ivBytes(Cipher cipher, String iv) {
        byte[] bytes = iv == null ? new byte[0] : iv.getBytes(StandardCharsets.UTF_8);
        // Arrays.copyOf truncates or zero-pads. For example, "abc" with block size 8 gives 3 bytes
        // followed by 5 zeros, and a multibyte character takes several of the bytes.
        return Arrays.copyOf(bytes, cipher.getBlockSize());
    }
}
