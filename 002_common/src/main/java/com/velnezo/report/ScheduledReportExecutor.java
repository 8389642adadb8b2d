package com.velnezo.report;

/**
 * Sends the reports of one kind that are due now; run by the scheduled job.
 */
public interface ScheduledReportExecutor {
    /**
     * Exceptions reach the job runner, which logs them and goes on.
     */
    void executeReports();
}
