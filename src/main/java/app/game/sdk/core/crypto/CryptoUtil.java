/*
 * Computes HMAC-SHA1 digests, turning any checked security failure into an unchecked
 * IllegalStateException so callers need no try block.
 */
package app.game.sdk.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final String ALGORITHM = "HmacSHA1";

    /**
     * Returns the HMAC-SHA1 of the source's UTF-8 bytes under the key.
     */
    public static byte[] encrypt(String source, byte[] key) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            // SHA-1 gives a 20-byte digest; a null source throws NullPointerException here.
            return mac.doFinal(source.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
