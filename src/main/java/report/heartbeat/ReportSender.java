/*
 * Builds one signed heartbeat request from the previous reply and the account, device and app
 * data, and posts it as form parameter p to the report URL. An HTTP 200 JSON body becomes a new
 * ReportResult stamped with the monotonic time of receipt. A missing or non-200 response, or a
 * JSON or encoding error, yields null, which callers treat as a failed beat. Both methods first
 * offer their arguments to RedirectDispatcher and return its value when the result is handled.
 */
package report.heartbeat;

import android.content.Context;

import app.game.sdk.base.channel.ChannelUtil;
import app.game.sdk.core.antiaddiction.manager.SdkManager;
import app.game.sdk.core.antiaddiction.model.AppInfo;
import app.game.sdk.core.antiaddiction.model.DeviceInfo;
import app.game.sdk.core.antiaddiction.model.UserAccount;
import app.game.sdk.core.common.EnvConfig;
import app.game.sdk.core.common.Logger;
import app.game.sdk.core.crypto.Base64Util;
import app.game.sdk.core.crypto.CryptoUtil;
import app.game.sdk.core.http.HttpClient;
import app.game.sdk.core.http.HttpResponse;
import app.game.sdk.core.redirect.ChangeRedirect;
import app.game.sdk.core.redirect.RedirectDispatcher;
import app.game.sdk.core.redirect.RedirectResult;

import com.xiaomi.gamecenter.sdk.request.QHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportSender {
    public static ChangeRedirect changeRedirect;

    /**
     * Each null model skips its block of fields. With no account, fuid stays 0, and that 0 also
     * goes into the signed string.
     */
    public static ReportResult sendReport(Context context, ReportResult lastResult,
            UserAccount userAccount, DeviceInfo deviceInfo, AppInfo appInfo, String packageName,
            long deltaTime) {
        Object[] objArr = new Object[7];
        objArr[0] = context;
        objArr[1] = lastResult;
        objArr[2] = userAccount;
        objArr[3] = deviceInfo;
        objArr[4] = appInfo;
        objArr[5] = packageName;
        objArr[6] = Long.valueOf(deltaTime);
        RedirectResult redirectResult = RedirectDispatcher.dispatch(objArr, null,
                changeRedirect, true, 467,
                new Class[]{Context.class,ReportResult.class, UserAccount.class,
                                DeviceInfo.class, AppInfo.class, String.class, Long.TYPE},
                ReportResult.class);
        if (redirectResult.handled) {
            return (ReportResult) redirectResult.value;
        }
        JSONObject jo = new JSONObject();
        try {
            long fuid = 0;
            // Echoes back the server time from the previous reply, or 0 when there is none,
            // alongside deltaTime.
            jo.put("serviceTimeStamp", lastResult != null ? lastResult.getServerTimeStamp() : 0);
            jo.put("deltaTime", deltaTime);
            jo.put("packageName", packageName);

            if (userAccount != null) {
                // getFuid must parse as a long.
                fuid = Long.parseLong(userAccount.getFuid());
                jo.put("fuid", fuid);
                jo.put("openSession", userAccount.getOpenSession());
                jo.put("openId", userAccount.getOpenId());
                jo.put("pi", userAccount.getPi());
                jo.put("visitor", userAccount.isVisitor() ? 1 : 0);
            }

            if (deviceInfo != null) {
                jo.put("imei",deviceInfo.getImei());
                jo.put("imsi",deviceInfo.getImsi());
                jo.put("oaid", deviceInfo.getOaid());
                jo.put("deviceNo",deviceInfo.getDeviceNo());
                jo.put("ua",deviceInfo.getUa());
            }

            if (appInfo != null) {
                jo.put("devAppId",appInfo.getDevAppId());
                jo.put("isForceRealName",appInfo.isForceRealName());
                jo.put("channel", ChannelUtil.getChannel(context));
                jo.put("isSingleSdk",appInfo.isSingleSdk());
            }

            jo.put("sdkVersion", SdkManager.getInstance().getSdkVersion());
            long currentTime = System.currentTimeMillis();
            jo.put("clientTimeStamp", currentTime);
            // The signed text is plain concatenation, so field order matters. For example,
            // deltaTime 0, key pkg, fuid 7 and time 1000 give 0pkg71000.
            String sourceStr = deltaTime + packageName + fuid + currentTime;

            // The key bytes depend on EnvConfig.isDebug, so debug and release builds produce
            // different signatures.
            byte[] encryptedBytes = CryptoUtil.encrypt(sourceStr,
                    (EnvConfig.isDebug() ? "<staging-sign-key>" : "<sign-key>")
                            .getBytes(StandardCharsets.UTF_8));
            String encrypted = Base64Util.encode(encryptedBytes);
            // The Base64 text is URL-encoded because the body is sent as form text and Base64 can
            // contain +, / and =.
            encrypted = URLEncoder.encode(encrypted, "utf-8");
            jo.put("sign", encrypted);

            // JSONObject's toString gives compact JSON, which is appended after p= without further
            // encoding.
            String params = "p=" + jo;
            Logger.d("AntiSDK", "report params for " + packageName);

            QHttpRequest request = QHttpRequest.create(getReportUrl(),
                    QHttpRequest.RequestMethod.POST, params.getBytes("UTF-8"), null, true);
            HttpResponse response = new HttpClient().execute(request, false);
            if (response != null && response.getStatusCode() == 200) {
                // new String uses the platform default charset, which is UTF-8 on Android.
                String json = new String(response.getBody());
                Logger.d("AntiSDK", "report response : " + json);
                JSONObject object = new JSONObject(json);
                ReportResult result = new ReportResult(packageName);
                result.setFuid(fuid);
                result.setCached(false);
                // optInt and optLong return 0 for missing fields, so a reply without retCode reads
                // as 0, which evaluateResponse treats as success.
                result.setRetCode(object.optInt("retCode"));
                result.setLimitType(object.optInt("limitType"));
                // Monotonic milliseconds, the same clock HeartBeatReporter uses to compute the
                // next deltaTime.
                result.setElapsedMillis(System.nanoTime() / 1000000);
                result.setLeftMillis(object.optLong("leftMillis"));
                result.setServerTimeStamp(object.optLong("serverTimeStamp"));
                result.setTotalMillis(object.optLong("totalMillis"));
                // Derived rather than read: totalMillis 3600000 and leftMillis 600000 give
                // usedMillis 3000000.
                result.setUsedMillis(result.getTotalMillis() - result.getLeftMillis());
                return result;
            }
        } catch (JSONException | UnsupportedEncodingException ignored) {
        }
        return null;
    }

    /**
     * Picks the staging or production endpoint by EnvConfig.isDebug, unless the dispatcher
     * supplies a URL.
     */
    private static String getReportUrl() {
        RedirectResult redirectResult = RedirectDispatcher.dispatch(new Object[0], null,
                changeRedirect, true, 468, new Class[0], String.class);
        if (redirectResult.handled) {
            return (String) redirectResult.value;
        }

        return EnvConfig.isDebug()
                ? "http://heartbeat-staging.example/anti-addiction/timeReportV2"
                : "https://heartbeat.example/anti-addiction/timeReportV2";
    }
}
