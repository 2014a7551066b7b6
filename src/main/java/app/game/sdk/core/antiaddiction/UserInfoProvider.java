/*
 * Keeps the signed-in account and the device in static fields shared by the whole process; each
 * getter gives null until its setter runs, and each set replaces the earlier value.
 */
package app.game.sdk.core.antiaddiction;

import app.game.sdk.core.antiaddiction.model.DeviceInfo;
import app.game.sdk.core.antiaddiction.model.UserAccount;

/**
 * The signed-in account and the device, as the SDK's login fills them.
 */
public class UserInfoProvider {
    private static UserAccount userAccount;
    private static DeviceInfo deviceInfo;

    public static UserAccount getUserAccount() {
        return userAccount;
    }

    public static void setUserAccount(UserAccount userAccount) {
        UserInfoProvider.userAccount = userAccount;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Null is accepted and clears the device.
     */
    public static void setDeviceInfo(DeviceInfo deviceInfo) {
        UserInfoProvider.deviceInfo = deviceInfo;
    }
}
