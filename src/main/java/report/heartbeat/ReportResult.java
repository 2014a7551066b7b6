/*
 * Mutable holder for one reply, built with the package name and filled through setters; anything
 * never set stays 0 or false. Only retCode, the time fields and serverTimeStamp have getters, so
 * packageName, fuid, cached and limitType are written but never read here.
 */
package report.heartbeat;

/**
 * One heart beat reply, as ReportSender reads it.
 */
public class ReportResult {
    private String packageName;
    private long fuid;
    private boolean cached;
    private int retCode;
    private int limitType;
    // Monotonic milliseconds when the reply came back.
    private long elapsedMillis;
    private long leftMillis;
    /**
     * The reporter tests expect later beats to send this back as serviceTimeStamp, 1234 after the
     * OK reply.
     */
    private long serverTimeStamp;
    private long totalMillis;
    /**
     * In the sendReport test a reply with totalMillis 3600000 and leftMillis 600000 is expected to
     * give 3000000 here, total minus left.
     */
    private long usedMillis;

    public ReportResult(String packageName) {
        this.packageName = packageName;
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    public long getLeftMillis() {
        return leftMillis;
    }

    public void setLeftMillis(long leftMillis) {
        this.leftMillis = leftMillis;
    }

    public long getServerTimeStamp() {
        return serverTimeStamp;
    }

    public void setServerTimeStamp(long serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public void setTotalMillis(long totalMillis) {
        this.totalMillis = totalMillis;
    }

    public long getUsedMillis() {
        return usedMillis;
    }

    public void setUsedMillis(long usedMillis) {
        this.usedMillis = usedMillis;
    }
}
