/*
 * Holds three values fixed at construction with no setters, so changing one means building a new
 * AppInfo and passing it to SdkManager.setAppInfo; a null devAppId is accepted.
 */
package app.game.sdk.core.antiaddiction.model;

public class AppInfo {
    private String devAppId;
    private boolean forceRealName;
    private boolean singleSdk;

    public AppInfo(String devAppId, boolean forceRealName, boolean singleSdk) {
        this.devAppId = devAppId;
        this.forceRealName = forceRealName;
        this.singleSdk = singleSdk;
    }

    public String getDevAppId() {
        return devAppId;
    }

    public boolean isForceRealName() {
        return forceRealName;
    }

    public boolean isSingleSdk() {
        return singleSdk;
    }
}
