package example;

import app.game.sdk.core.antiaddiction.UserInfoProvider;
import app.game.sdk.core.antiaddiction.manager.SdkManager;
import app.game.sdk.core.antiaddiction.model.AppInfo;
import app.game.sdk.core.antiaddiction.model.DeviceInfo;
import app.game.sdk.core.antiaddiction.model.UserAccount;
import app.game.sdk.core.redirect.ChangeRedirect;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import report.heartbeat.HeartBeatReporter;
import report.heartbeat.ReportSender;

/**
 * Drives the library as a host app would, against the heart-beat stand-in in stubs/ (start it
 * first; see README). Robolectric is the Android host, and its clock stands in for the minutes
 * that pass: the library's package is instrumented so that its clock reads follow it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "report.heartbeat")
public class HeartBeatExample {
    private static final int GET_REPORT_URL = 468;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "http://127.0.0.1:8080/anti-addiction/timeReportV2");
        String pkg = System.getProperty("pkg", "com.example.game");
        int minutes = Integer.getInteger("minutes", 30);

        // What the SDK's login fills in.
        SdkManager.getInstance().setAppInfo(new AppInfo("example-app", true, false));
        SdkManager.getInstance().setSession("example-session");
        UserInfoProvider.setUserAccount(new UserAccount(System.getProperty("fuid", "1001"),
                "open-session", "open-id", "pi", false));
        UserInfoProvider.setDeviceInfo(
                new DeviceInfo("imei", "imsi", "oaid", "device-no", "example-ua"));
        // Points the beats at this machine.
        ReportSender.changeRedirect = new ChangeRedirect() {
            @Override
            public boolean isSupport(int methodId) {
                return methodId == GET_REPORT_URL;
            }

            @Override
            public Object accessDispatch(int methodId, Object[] args, Object target) {
                return url;
            }
        };

        HeartBeatReporter reporter = new HeartBeatReporter(RuntimeEnvironment.getApplication());
        HeartBeatReporter.reportSwitch = true;
        reporter.startReport(pkg);
        for (int minute = 0; minute < minutes; minute++) {
            // Lets a beat's request finish before the clock runs on.
            Thread.sleep(200);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        }
        Thread.sleep(200);
        reporter.stopReport(true);
        Thread.sleep(500);
        reporter.shutdown();
    }
}
