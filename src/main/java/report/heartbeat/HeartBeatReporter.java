/*
 * Runs a periodic online heartbeat for one key at a time. startReport posts MSG_ONLINE to a
 * private HandlerThread, and handleMessage hands each ONLINE or TICK message to a cached thread
 * pool as a ReportTask. Each task's reply is kept per key in reportResults and decides whether the
 * next beat is a TICK or a retried ONLINE, both delayed by the interval plus up to a minute of
 * jitter. stopReport nulls reportKey and removes pending ticks and online messages, and posts a
 * final MSG_OFFLINE only if a tick is pending and a reply is stored. Most methods first offer
 * their arguments to RedirectDispatcher under a numeric id, and return the dispatcher's value
 * instead of running their body when the result is handled.
 */
package report.heartbeat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.game.sdk.core.antiaddiction.UserInfoProvider;
import app.game.sdk.core.antiaddiction.manager.SdkManager;
import app.game.sdk.core.antiaddiction.model.AppInfo;
import app.game.sdk.core.common.Logger;
import app.game.sdk.core.redirect.ChangeRedirect;
import app.game.sdk.core.redirect.RedirectDispatcher;
import app.game.sdk.core.redirect.RedirectResult;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the Handler.Callback for both workHandler and mainHandler, but in this class messages
 * are only sent to workHandler.
 */
public class HeartBeatReporter implements Handler.Callback, ReportController {
    /**
     * Passed to every dispatch call of the outer class; each nested task class has its own static
     * field of the same name.
     */
    public static ChangeRedirect changeRedirect;
    public static final String TAG = "HeartBeatReporter";
    public static final int MSG_OFFLINE = 0;
    public static final int MSG_ONLINE = 1;
    public static final int MSG_TICK = 2;
    /**
     * 5 minutes, or 300000 ms, which is the base wait between beats.
     */
    public static final int DEFAULT_INTERVAL_MILLIS = 5 * 60 * 1000;
    public static final int MAX_INTERVAL_MILLIS = 10 * 60 * 1000;
    /**
     * Exclusive bound on the random extra delay, so at the default interval a beat waits between
     * 300000 and 359999 ms.
     */
    public static final int JITTER_BOUND_MILLIS = 60 * 1000;
    /**
     * Static and mutable, so a change affects the next delay scheduled by every instance.
     */
    public static int reportIntervalMillis = DEFAULT_INTERVAL_MILLIS;
    private Context context;
    private Random random = new Random();
    /**
     * Runs the blocking network beats off the worker thread; a cached pool creates threads as
     * needed, so a slow beat does not hold back a later one.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Must be true before startReport or stopReport do anything.
     */
    public static boolean reportSwitch = false;
    // 当前上报的key，停止上报时为null
    private String reportKey;
    private HandlerThread workerThread;
    private Handler workHandler;
    /**
     * Holds the last successful reply per key. Its server timestamp and elapsed time feed the next
     * beat, and whether one is present decides if stopping sends an offline beat.
     */
    private final ConcurrentHashMap<String, ReportResult> reportResults = new ConcurrentHashMap<String, ReportResult>();
    private Handler mainHandler;

    /**
     * Keeps only the application context. The worker thread is started before workHandler is
     * built, because getLooper needs a started thread.
     */
    public HeartBeatReporter(Context context) {
        this.context = context.getApplicationContext();
        workerThread = new HandlerThread(this.getClass().getSimpleName());
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper(), this);
        mainHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Maps a reply to 0 when retCode is 0 and to 2 otherwise. ReportTask treats 2 as the result
     * that ends the tick chain, so a reply with retCode 5 returns 2 and no further tick is
     * scheduled.
     */
    private int evaluateResponse(ReportResult response) {
        Object[] objArr = new Object[1];
        objArr[0] = response;
        RedirectResult redirectResult = RedirectDispatcher.dispatch(objArr, this,
                changeRedirect, false, 455,
                new Class[]{ReportResult.class}, int.class);
        if (redirectResult.handled) {
            return ((Integer) redirectResult.value).intValue();
        }
        if (response.getRetCode() == 0) {
            return 0;
        }
        Logger.i(TAG, "heart beat got : " + response.getRetCode());
        return 2;
    }

    /**
     * Blocks on ReportSender and passes key as its packageName argument. Account, device and app
     * info are fetched at call time, so any of them may be null.
     */
    private ReportResult sendHeartBeat(int reportType, ReportResult last, String key,
            boolean lastOne) {
        Object[] objArr = new Object[4];
        objArr[0] = Integer.valueOf(reportType);
        objArr[1] = last;
        objArr[2] = key;
        objArr[3] = Byte.valueOf(lastOne ? (byte) 1 : (byte) 0);
        RedirectResult redirectResult = RedirectDispatcher.dispatch(objArr, this,
                changeRedirect, false, 460,
                new Class[]{Integer.TYPE, ReportResult.class, String.class, Boolean.TYPE},
                ReportResult.class);
        if (redirectResult.handled) {
            return (ReportResult) redirectResult.value;
        }
        Logger.e(TAG, "heartBeat: " + reportType + "  " + key);
        // Account, device and app info are read fresh on every beat. deltaTime is the time since
        // the last reply, on the monotonic clock that ReportSender stamps it with.
        long deltaTime = last != null ? System.nanoTime() / 1000000 - last.getElapsedMillis() : 0;
        return ReportSender.sendReport(context, last, UserInfoProvider.getUserAccount(),
                UserInfoProvider.getDeviceInfo(), SdkManager.getInstance().getAppInfo(), key,
                deltaTime);
    }

    /**
     * 上报在线状态，此处可能阻塞
     */
    public class ReportTask implements Runnable {
        /**
         * Used only by this task's own dispatch call.
         */
        public static ChangeRedirect changeRedirect;
        private String reportKey;
        private int reportType;

        public ReportTask(String key, int reportType) {
            this.reportKey = key;
            this.reportType = reportType;
        }

        /**
         * Runs on an executor thread. Without device info it returns without rescheduling, which
         * silently ends the heartbeat chain for this key.
         */
        @Override
        public void run() {
            if (RedirectDispatcher.dispatch(new Object[0], this,
                    changeRedirect, false, 465, new Class[0], Void.TYPE).handled) {
                return;
            }
            if (UserInfoProvider.getDeviceInfo() == null) {
                return;
            }
            Logger.d(HeartBeatReporter.TAG, reportKey + " send report");
            ReportResult lastReport = reportResults.get(reportKey);
            ReportResult currentReport = HeartBeatReporter.requestHeartBeat(HeartBeatReporter.this,
                    reportType, lastReport, reportKey, false);
            // When a reply arrived it is stored so the next beat can use its timestamps, and
            // ticking continues unless dispatchResult returns 2.
            if (currentReport != null) {
                reportResults.put(reportKey, currentReport);
                if (dispatchResult(HeartBeatReporter.this, currentReport) != 2) {
                    scheduleNextTick(HeartBeatReporter.this, reportKey);
                }
            } else {
                // When there is no reply (failed request or non-200 HTTP), a stored reply with
                // retCode 200 keeps the ticks going and anything else retries with a delayed
                // ONLINE. The stored reply is dropped either way, so the next beat is sent with no
                // last reply and a deltaTime of 0.
                ReportResult result = reportResults.get(reportKey);
                if ((result != null) && (result.getRetCode() == 200)) {
                    scheduleNextTick(HeartBeatReporter.this, reportKey);
                } else {
                    scheduleNextOnline(HeartBeatReporter.this, reportKey);
                }
                reportResults.remove(reportKey);
            }
        }
    }

    /**
     * Sends the final MSG_OFFLINE beat for a key; its reply is discarded and nothing is
     * rescheduled.
     */
    public class OfflineReportTask implements Runnable {
        public static ChangeRedirect changeRedirect;
        private String reportKey;
        private boolean sendLast;

        public OfflineReportTask(String key, boolean lastOne) {
            this.reportKey = key;
            this.sendLast = lastOne;
        }

        @Override
        public void run() {
            if (RedirectDispatcher.dispatch(new Object[0], this,
                    changeRedirect, false, 466, new Class[0], Void.TYPE).handled) {
                return;
            }
            if (UserInfoProvider.getDeviceInfo() == null) {
                return;
            }
            ReportResult lastReport = reportResults.get(reportKey);
            // The reply is removed before sending, so the key's state is gone even if the offline
            // beat fails.
            reportResults.remove(reportKey);
            HeartBeatReporter.requestHeartBeat(HeartBeatReporter.this, MSG_OFFLINE, lastReport,
                    reportKey, sendLast);
        }
    }

    /**
     * Static route from ReportTask to evaluateResponse, with its own dispatcher id 462 checked
     * first.
     */
    public static int dispatchResult(HeartBeatReporter reporter, ReportResult result) {
        Object[] objArr = new Object[2];
        objArr[0] = reporter;
        objArr[1] = result;
        RedirectResult redirectResult = RedirectDispatcher.dispatch(objArr, null,
                changeRedirect, true, 462,
                new Class[]{HeartBeatReporter.class, ReportResult.class}, int.class);
        if (redirectResult.handled) {
            return ((Integer) redirectResult.value).intValue();
        }
        return reporter.evaluateResponse(result);
    }

    /**
     * Static route from the tasks to sendHeartBeat. It may block on the network and returns null
     * when no 200 reply was parsed.
     */
    public static ReportResult requestHeartBeat(HeartBeatReporter reporter, int reportType,
            ReportResult last, String key, boolean lastOne) {
        Object[] objArr = new Object[5];
        objArr[0] = reporter;
        objArr[1] = Integer.valueOf(reportType);
        objArr[2] = last;
        objArr[3] = key;
        objArr[4] = Byte.valueOf(lastOne ? (byte) 1 : (byte) 0);
        RedirectResult redirectResult = RedirectDispatcher.dispatch(objArr, null,
                changeRedirect, true, 461,
                new Class[]{HeartBeatReporter.class, Integer.TYPE, ReportResult.class,
                                String.class, Boolean.TYPE},
                ReportResult.class);
        if (redirectResult.handled) {
            return (ReportResult) redirectResult.value;
        }
        return reporter.sendHeartBeat(reportType, last, key, lastOne);
    }

    /**
     * Returns the live map itself, so writes by a caller change what the tasks read.
     */
    public static ConcurrentHashMap getReports(HeartBeatReporter reporter) {
        return reporter.reportResults;
    }

    /**
     * Static route from ReportTask to scheduleTick.
     */
    public static void scheduleNextTick(HeartBeatReporter reporter, String key) {
        Object[] objArr = new Object[2];
        objArr[0] = reporter;
        objArr[1] = key;
        RedirectResult redirectResult = RedirectDispatcher.dispatch(objArr, null,
                changeRedirect, true, 463,
                new Class[]{HeartBeatReporter.class, String.class}, Void.TYPE);
        if (redirectResult.handled) {
            return;
        }
        reporter.scheduleTick(key);
    }

    /**
     * Keeps at most one pending tick: any queued MSG_TICK is removed first, whatever key it
     * carried.
     */
    private void postTickDelayed(String key, long delay) {
        Object[] objArr = new Object[2];
        objArr[0] = key;
        objArr[1] = Long.valueOf(delay);
        if (RedirectDispatcher.dispatch(objArr, this, changeRedirect,
                false, 459, new Class[]{String.class, Long.TYPE},
                Void.TYPE).handled) {
            return;
        }
        workHandler.removeMessages(MSG_TICK);
        Message msg = workHandler.obtainMessage(MSG_TICK);
        msg.obj = key;
        workHandler.sendMessageDelayed(msg, delay);
        Logger.d(TAG, key + " heartBeat after " + delay);
    }

    /**
     * clearKey gates only the offline step. Unless the dispatcher handles the call, pending ticks
     * and online messages are removed and reportKey is nulled.
     */
    private void clearReport(boolean sendLastMsg, boolean clearKey) {
        if (RedirectDispatcher.dispatch(new Object[]{
                        Byte.valueOf(sendLastMsg ? (byte) 1 : (byte) 0),
                        Byte.valueOf(clearKey ? (byte) 1 : (byte) 0)}, this,
                changeRedirect, false, 452,
                new Class[]{Boolean.TYPE, Boolean.TYPE}, Void.TYPE).handled) {
            return;
        }
        if (clearKey) {
            // A tick is pending only between beats. While an ONLINE is waiting or a beat is
            // running, none is pending, so no offline beat is posted and the stored reply is left
            // in place.
            if (!TextUtils.isEmpty(reportKey)
                    && workHandler.hasMessages(MSG_TICK)) {
                String msg = "";
                ReportResult pendingResult = reportResults.get(reportKey);
                if (pendingResult != null) {
                    Message lastMessage = workHandler.obtainMessage(MSG_OFFLINE);
                    lastMessage.arg1 = sendLastMsg ? 1 : 0;
                    lastMessage.obj = reportKey;
                    // Posted before the ticks and online messages are removed below. Those
                    // removals skip MSG_OFFLINE, and handleMessage does not check reportKey for
                    // it, so it still runs after reportKey is nulled.
                    lastMessage.sendToTarget();
                    msg = " send HEART_BEAT_OFFLINE";
                } else {
                    // No stored reply means no beat succeeded for this key, so nothing is
                    // announced as offline.
                    reportResults.remove(reportKey);
                    msg = "no success report, do not send last";
                }
                Logger.i(TAG, msg);
            }
        }
        workHandler.removeMessages(MSG_TICK);
        workHandler.removeMessages(MSG_ONLINE);
        reportKey = null;
    }

    /**
     * Static route from ReportTask to the delayed ONLINE retry.
     */
    public static void scheduleNextOnline(HeartBeatReporter reporter, String key) {
        Object[] objArr = new Object[2];
        objArr[0] = reporter;
        objArr[1] = key;
        RedirectResult redirectResult = RedirectDispatcher.dispatch(objArr, null,
                changeRedirect, true, 464,
                new Class[]{HeartBeatReporter.class, String.class}, Void.TYPE);
        if (redirectResult.handled) {
            return;
        }
        reporter.postOnlineDelayed(key);
    }

    /**
     * Sends ONLINE with no delay and replaces any queued ONLINE, so two quick startReport calls
     * post only one.
     */
    private void postOnline(String key) {
        if (RedirectDispatcher.dispatch(new Object[]{key}, this,
                changeRedirect, false, 456, new Class[]{String.class},
                Void.TYPE).handled) {
            return;
        }
        workHandler.removeMessages(MSG_ONLINE);
        Message msg = workHandler.obtainMessage(MSG_ONLINE);
        msg.obj = key;
        workHandler.sendMessage(msg);
        Logger.d(TAG, key + " report online ");
    }

    private void postOnlineDelayed(String key) {
        if (RedirectDispatcher.dispatch(new Object[]{key}, this,
                changeRedirect, false, 457, new Class[]{String.class},
                Void.TYPE).handled) {
            return;
        }
        // With the default interval, if nextInt(60000) returns 12345, the delay is 312345 ms.
        int delay = reportIntervalMillis + random.nextInt(JITTER_BOUND_MILLIS);
        workHandler.removeMessages(MSG_ONLINE);
        Message msg = workHandler.obtainMessage(MSG_ONLINE);
        msg.obj = key;
        workHandler.sendMessageDelayed(msg, delay);
        Logger.d(TAG, key + " report online delay " + delay);
    }

    private void scheduleTick(String key) {
        if (RedirectDispatcher.dispatch(new Object[]{key}, this,
                changeRedirect, false, 458, new Class[]{String.class},
                Void.TYPE).handled) {
            return;
        }
        // Uses the same interval-plus-jitter delay as a retried ONLINE.
        postTickDelayed(key, reportIntervalMillis + random.nextInt(JITTER_BOUND_MILLIS));
    }

    /**
     * Drops queued messages on both handlers and quits the worker looper. executor.shutdown lets
     * running beats finish but refuses new tasks.
     */
    @Override
    public void shutdown() {
        if (RedirectDispatcher.dispatch(new Object[0], this,
                changeRedirect, false, 453, new Class[0], Void.TYPE).handled) {
            return;
        }
        workHandler.removeCallbacksAndMessages(null);
        workerThread.quit();
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    /**
     * Requires the switch, app info with a dev app id, and a session. If any check fails, it
     * returns without changing reportKey or posting anything.
     */
    @Override
    public void startReport(String key) {
        if (RedirectDispatcher.dispatch(new Object[]{key}, this,
                changeRedirect, false, 450, new Class[]{String.class},
                Void.TYPE).handled) {
            return;
        }
        if (!reportSwitch) {
            Logger.i(TAG, "stopReport: REPORT_SWITCH not opened " + reportSwitch);
            return;
        }
        AppInfo appInfo = SdkManager.getInstance().getAppInfo();
        if ((appInfo == null) || (appInfo.getDevAppId() == null)) {
            return;
        }
        if (SdkManager.getInstance().getSession() == null) {
            return;
        }
        // Set before posting, because handleMessage drops ONLINE and TICK while reportKey is
        // empty.
        reportKey = key;

        Logger.i(TAG, key + " startReport");
        // 上线通知
        postOnline(key);
    }

    /**
     * upload becomes clearReport's sendLastMsg and travels in arg1 of the offline message to
     * OfflineReportTask.
     */
    @Override
    public void stopReport(boolean upload) {
        if (RedirectDispatcher.dispatch(
                new Object[]{Byte.valueOf(upload ? (byte) 1 : (byte) 0)}, this, changeRedirect,
                false, 451, new Class[]{Boolean.TYPE}, Void.TYPE).handled) {
            return;
        }
        if (!reportSwitch) {
            Logger.i(TAG, "stopReport: REPORT_SWITCH not opened " + reportSwitch);
            return;
        }
        if (SdkManager.getInstance().getSession() == null) {
            return;
        }
        Logger.i(TAG, reportKey + " stopReport");
        clearReport(upload, true);
    }

    /**
     * Runs on the worker thread and only hands work to the executor, so network calls do not block
     * the looper. msg.obj is the key the message was posted with, which can differ from the
     * current reportKey.
     */
    @Override
    public boolean handleMessage(Message msg) {
        RedirectResult redirectResult = RedirectDispatcher.dispatch(new Object[]{msg}, this,
                changeRedirect, false, 454, new Class[]{Message.class},
                Boolean.TYPE);
        if (redirectResult.handled) {
            return ((Boolean) redirectResult.value).booleanValue();
        }
        String key = (String) msg.obj;
        switch (msg.what) {
            case MSG_ONLINE:
                if (TextUtils.isEmpty(reportKey)) {
                    return true;
                }
                Logger.i(TAG, key + " send online message!");
                // 执行上报
                executor.execute(new ReportTask(key, MSG_ONLINE));
                break;
            case MSG_TICK:
                if (TextUtils.isEmpty(reportKey)) {
                    return true;
                }
                Logger.i(TAG, key + " send tick message!");
                executor.execute(new ReportTask(key, MSG_TICK));
                break;
            case MSG_OFFLINE:
                Logger.i(TAG, key + " send offline message!");
                // An arg1 of 1 marks the offline beat as the last one.
                executor.execute(new OfflineReportTask(key, msg.arg1 == 1));
                break;
        }
        // Returning true marks every message as consumed, including unknown what codes.
        return true;
    }
}
