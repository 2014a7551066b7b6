/*
 * Checks the heart-beat reporter against a local HttpServer that records each posted beat and
 * answers with whatever status and body the test has set. setUp fills the login state the reporter
 * reads and points ReportSender's URL redirect at this server. Tests wait on beats through a
 * blocking queue, watch the reporter's private work handler for queued messages, and move
 * Robolectric's clock to release delayed ones.
 */
package report.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import app.game.sdk.core.antiaddiction.UserInfoProvider;
import app.game.sdk.core.antiaddiction.manager.SdkManager;
import app.game.sdk.core.antiaddiction.model.AppInfo;
import app.game.sdk.core.antiaddiction.model.DeviceInfo;
import app.game.sdk.core.antiaddiction.model.UserAccount;
import app.game.sdk.core.redirect.ChangeRedirect;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the reporter against a server on 127.0.0.1 that records each beat and answers what the
 * test sets. The library's package is instrumented so that its clock follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "report.heartbeat")
public class HeartBeatReporterTest {
    private static final String PKG = "com.example.game";
    private static final String OK = "{\"retCode\":0,\"serverTimeStamp\":1234}";

    /**
     * Filled on the server's thread and drained on the test thread, so a blocking queue hands
     * beats across.
     */
    private final BlockingQueue<String> beats = new LinkedBlockingQueue<>();
    /**
     * volatile because the test thread changes the reply while the server's handler thread reads
     * it.
     */
    private volatile int replyStatus = 200;
    private volatile String replyBody = OK;
    private HttpServer server;
    private String url;
    private HeartBeatReporter reporter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the URL uses the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyStatus, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
            // Drops the first two characters ahead of the JSON, and records the beat only once the
            // reply is written, so any beat a test sees has already been answered.
            beats.add(body.substring(2));
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/timeReportV2";
        // ReportSender's method id 468 is answered with this URL, so beats come here.
        ReportSender.changeRedirect = redirect(468, url);
        // Cleared each time because the redirect test sets this static field.
        HeartBeatReporter.changeRedirect = null;
        // Reopened each time because the gates test switches it off.
        HeartBeatReporter.reportSwitch = true;
        SdkManager.getInstance().setAppInfo(new AppInfo("app-1", true, false));
        SdkManager.getInstance().setSession("session");
        UserInfoProvider.setUserAccount(new UserAccount("7", "open-session", "open-1", "pi", false));
        UserInfoProvider.setDeviceInfo(new DeviceInfo("imei-1", "imsi", "oaid", "device", "ua"));
        reporter = new HeartBeatReporter(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        reporter.shutdown();
        server.stop(0);
    }

    @Test
    public void onlineBeatIsSignedAndARetCodeZeroReplyQueuesATick() throws Exception {
        reporter.startReport(PKG);
        JSONObject online = nextBeat();
        assertEquals(7, online.getLong("fuid"));
        assertEquals("open-1", online.getString("openId"));
        assertEquals("imei-1", online.getString("imei"));
        assertEquals("app-1", online.getString("devAppId"));
        // The first beat goes out before any reply, so the server time is 0.
        assertEquals(0, online.getLong("serviceTimeStamp"));
        // deltaTime is a long and PKG a String, so the sum is one string: deltaTime 0, fuid 7 and
        // clientTimeStamp 5000 give "0com.example.game75000".
        assertEquals(sign(online.getLong("deltaTime") + PKG + 7 + online.getLong("clientTimeStamp")),
                online.getString("sign"));

        awaitQueued(HeartBeatReporter.MSG_TICK);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        JSONObject tick = nextBeat();
        assertEquals(1234, tick.getLong("serviceTimeStamp"));
        assertTrue(tick.getLong("deltaTime") > 0);
    }

    @Test
    public void nonZeroRetCodeEndsTheChainAndStopSendsNoOfflineBeat() throws Exception {
        // A nonzero retCode should leave no tick behind, and stopReport should then send no
        // offline beat even 11 minutes later.
        replyBody = "{\"retCode\":3}";
        reporter.startReport(PKG);
        nextBeat();
        // Waits until the reply is stored, so the no-beat checks follow its handling.
        awaitStored();
        assertNoBeat();
        reporter.stopReport(true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        assertNoBeat();
    }

    @Test
    public void failedRequestFallsBackToADelayedOnlineBeat() throws Exception {
        // A 500 reply should queue a delayed online message instead of a tick; the retry again
        // reports 0 as the server time.
        replyStatus = 500;
        reporter.startReport(PKG);
        nextBeat();
        awaitQueued(HeartBeatReporter.MSG_ONLINE);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        assertEquals(0, nextBeat().getLong("serviceTimeStamp"));
    }

    @Test
    public void stopWithATickPendingSendsOneOfflineBeatWithTheStoredResult() throws Exception {
        reporter.startReport(PKG);
        nextBeat();
        awaitQueued(HeartBeatReporter.MSG_TICK);
        // With a tick queued, stop should send one offline beat carrying the stored 1234; the
        // quiet 11 minutes after show the tick was dropped.
        reporter.stopReport(true);
        assertEquals(1234, nextBeat().getLong("serviceTimeStamp"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        assertNoBeat();
    }

    @Test
    public void gatesKeepStartReportFromSending() throws Exception {
        // Each call has one gate closed and the earlier ones reopened: switch off, null session,
        // null devAppId, null device info; none may send a beat.
        HeartBeatReporter.reportSwitch = false;
        reporter.startReport(PKG);
        HeartBeatReporter.reportSwitch = true;
        SdkManager.getInstance().setSession(null);
        reporter.startReport(PKG);
        SdkManager.getInstance().setSession("session");
        SdkManager.getInstance().setAppInfo(new AppInfo(null, true, false));
        reporter.startReport(PKG);
        SdkManager.getInstance().setAppInfo(new AppInfo("app-1", true, false));
        UserInfoProvider.setDeviceInfo(null);
        reporter.startReport(PKG);
        assertNoBeat();
    }

    @Test
    public void nothingGoesOutAfterShutdown() throws Exception {
        reporter.startReport(PKG);
        nextBeat();
        awaitQueued(HeartBeatReporter.MSG_TICK);
        // Shutdown with a tick queued must release nothing later.
        reporter.shutdown();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        assertNoBeat();
    }

    @Test
    public void sendReportReadsTheReplyAndGivesNullForANon200Reply() {
        replyBody = "{\"totalMillis\":3600000,\"leftMillis\":600000,\"serverTimeStamp\":99}";
        // The reply omits retCode, which reads back as 0; usedMillis should be 3600000 minus
        // 600000, that is 3000000.
        ReportResult result = ReportSender.sendReport(RuntimeEnvironment.getApplication(), null,
                null, null, null, PKG, 0);
        assertEquals(0, result.getRetCode());
        assertEquals(3000000, result.getUsedMillis());
        assertEquals(99, result.getServerTimeStamp());

        replyStatus = 404;
        assertNull(ReportSender.sendReport(RuntimeEnvironment.getApplication(), null, null, null,
                null, PKG, 0));
    }

    @Test
    public void redirectThatTakesEvaluateResponseReplacesItsResult() throws Exception {
        // evaluateResponse would give 0 for this reply; the redirect's 2 ends the chain.
        HeartBeatReporter.changeRedirect = redirect(455, 2);
        reporter.startReport(PKG);
        nextBeat();
        awaitStored();
        assertNoBeat();
        // No tick may be queued after the redirected 2, as after a nonzero retCode.
        assertFalse(workHandler().hasMessages(HeartBeatReporter.MSG_TICK));
    }

    /**
     * A patch that takes only the one method id and returns the value whatever the arguments.
     */
    private static ChangeRedirect redirect(int methodId, Object value) {
        return new ChangeRedirect() {
            @Override
            public boolean isSupport(int id) {
                return id == methodId;
            }

            @Override
            public Object accessDispatch(int id, Object[] args, Object target) {
                return value;
            }
        };
    }

    /**
     * Waits up to 10 seconds for the next recorded beat, then parses it.
     */
    private JSONObject nextBeat() throws Exception {
        String beat = beats.poll(10, TimeUnit.SECONDS);
        assertNotNull("no beat reached the server", beat);
        return new JSONObject(beat);
    }

    /**
     * Waits 300 ms; a beat arriving later than that goes unnoticed by this check.
     */
    private void assertNoBeat() throws InterruptedException {
        assertNull(beats.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Reads the reporter's private workHandler by reflection so tests can see queued messages.
     */
    private Handler workHandler() throws Exception {
        Field field = HeartBeatReporter.class.getDeclaredField("workHandler");
        field.setAccessible(true);
        return (Handler) field.get(reporter);
    }

    /**
     * Polls every 10 ms until a message with this what is queued, failing once its 10-second
     * deadline passes.
     */
    private void awaitQueued(int what) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!workHandler().hasMessages(what)) {
            assertTrue("message " + what + " was not queued", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Results are stored by package name; waits until PKG has one.
     */
    private void awaitStored() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!HeartBeatReporter.getReports(reporter).containsKey(PKG)) {
            assertTrue("no result was stored", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Recomputes the expected sign: HMAC-SHA1 under the key literal's UTF-8 bytes, padded Base64,
     * then URL-encoded, which turns '+', '/' and '=' into %2B, %2F and %3D.
     */
    private static String sign(String source) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("<sign-key>".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return URLEncoder.encode(Base64.getEncoder().encodeToString(
                mac.doFinal(source.getBytes(StandardCharsets.UTF_8))), "utf-8");
    }
}
