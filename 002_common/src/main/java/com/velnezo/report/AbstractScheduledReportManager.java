package com.velnezo.report;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.velnezo.model.ScheduledPluginEntity;
import com.velnezo.service.CallBackReportService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the report job with the host's scheduler: the job runner is registered on init, and the
 * cron job is scheduled once a report configuration exists (counted on init, or saved later).
 */
@Slf4j
public abstract class AbstractScheduledReportManager implements CallBackReportService.OperationCallback {
    protected final SchedulerService schedulerService;
    private final ScheduledReportJobRunner jobRunner;
    private final List<CallBackReportService> callBackReportServices;
    /**
     * Both flags change only inside synchronized methods, under this object's lock.
     */
    private boolean jobRunnerRegistered;
    private boolean jobScheduled;

    protected AbstractScheduledReportManager(SchedulerService schedulerService, ScheduledReportJobRunner jobRunner,
                                             List<CallBackReportService> callBackReportServices) {
        this.schedulerService = schedulerService;
        this.jobRunner = jobRunner;
        this.callBackReportServices = callBackReportServices;
    }

    protected abstract String getCronExpression();

    protected abstract JobId getJobId();

    protected abstract JobRunnerKey getJobRunnerKey();

    public void init() {
        registerJobRunner();
        // Each service reports its current count at once, so the job may be scheduled during init.
        callBackReportServices.forEach(service -> service.addCallBack(this));
    }

    /** Registers the job runner and schedules the job unless they are already. */
    public synchronized void startIfNeeded() {
        // Registers again if unregisterJobRunner ran since, so the job is not scheduled without a
        // runner.
        registerJobRunner();
        if (jobScheduled) {
            return;
        }
        try {
            schedulerService.scheduleJob(getJobId(), JobConfig.forJobRunnerKey(getJobRunnerKey())
                    .withSchedule(Schedule.forCronExpression(getCronExpression()))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER));
            // Set only after scheduleJob succeeds; on failure it stays false, so the next save or
            // positive count retries.
            jobScheduled = true;
            log.info("Report job {} scheduled: {}", getJobId(), getCronExpression());
        } catch (SchedulerServiceException e) {
            log.error("Can't schedule the report job " + getJobId(), e);
        }
    }

    public synchronized void unscheduleJob() {
        schedulerService.unscheduleJob(getJobId());
        // Cleared so that the next save or positive count schedules the job again.
        jobScheduled = false;
    }

    public synchronized void unregisterJobRunner() {
        schedulerService.unregisterJobRunner(getJobRunnerKey());
        jobRunnerRegistered = false;
    }

    @Override
    public void onSave(ScheduledPluginEntity configuration) {
        startIfNeeded();
    }

    @Override
    public void onCount(int count) {
        // A count of zero leaves the job unscheduled until a configuration is saved.
        if (count > 0) {
            startIfNeeded();
        }
    }

    private synchronized void registerJobRunner() {
        if (!jobRunnerRegistered) {
            schedulerService.registerJobRunner(getJobRunnerKey(), jobRunner);
            jobRunnerRegistered = true;
        }
    }
}
