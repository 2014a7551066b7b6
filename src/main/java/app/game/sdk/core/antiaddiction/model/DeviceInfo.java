/*
 * Holds five device strings fixed at construction with no checks, so any may be null. The reporter
 * tests set imei and expect it back in each beat under the key imei.
 */
package app.game.sdk.core.antiaddiction.model;

public class DeviceInfo {
    private String imei;
    private String imsi;
    private String oaid;
    private String deviceNo;
    private String ua;

    public DeviceInfo(String imei, String imsi, String oaid, String deviceNo, String ua) {
        this.imei = imei;
        this.imsi = imsi;
        this.oaid = oaid;
        this.deviceNo = deviceNo;
        this.ua = ua;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getOaid() {
        return oaid;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getUa() {
        return ua;
    }
}
