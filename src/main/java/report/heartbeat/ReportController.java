/*
 * Lets a host start reporting under a key, stop it, and shut the reporter down.
 */
package report.heartbeat;

public interface ReportController {
    void startReport(String key);

    void stopReport(boolean upload);

    void shutdown();
}
