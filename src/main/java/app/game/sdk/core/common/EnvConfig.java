package app.game.sdk.core.common;

/**
 * The host app sets debug to pick the staging server and key.
 */
public class EnvConfig {
    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        EnvConfig.debug = debug;
    }
}
