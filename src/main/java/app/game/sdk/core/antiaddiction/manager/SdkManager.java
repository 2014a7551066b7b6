/*
 * Keeps the app info and session on one instance created when the class loads and reached through
 * getInstance; both start null until login sets them, while the version string never changes.
 */
package app.game.sdk.core.antiaddiction.manager;

import app.game.sdk.core.antiaddiction.model.AppInfo;

/**
 * Holds what the SDK's login sets: the app's info and the session.
 */
public class SdkManager {
    private static final String SDK_VERSION = "1.0.0";
    private static final SdkManager INSTANCE = new SdkManager();
    private AppInfo appInfo;
    private String session;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public String getSession() {
        return session;
    }

    /**
     * The reporter tests expect a null session to keep startReport from sending.
     */
    public void setSession(String session) {
        this.session = session;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
