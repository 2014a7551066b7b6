/*
 * Base64-encodes bytes as one line, since NO_WRAP adds no line breaks.
 */
package app.game.sdk.core.crypto;

import android.util.Base64;

public class Base64Util {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
