/*
 * Spring component, also exported as a service, that gives the inherited scheduled-report manager
 * its job id, job runner key and cron expression. The constructor passes the scheduler service,
 * the job runner and every CallBackReportService bean to the superclass, and takes the cron from
 * the Spring environment. onStart then calls the inherited init once the host application reports
 * that it has started.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.velnezo.report.AbstractScheduledReportManager;
import com.velnezo.report.ScheduledReportJobRunner;
import com.velnezo.service.CallBackReportService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Creates and schedules plugin jobs
 */
@ExportAsService
@Component
@Slf4j
public class ScheduledReportManager extends AbstractScheduledReportManager implements CallBackReportService.OperationCallback, LifecycleAware {

    /**
     * Both keys are built from a fixed prefix plus the simple class name, so renaming this class
     * changes the job id and runner key handed to the superclass.
     */
    public static final JobId JOB_ID = JobId.of(
            "com.velnezo.confluence.microsoftteams" + "-microsoft-teams-notifier-" + ScheduledReportManager.class.getSimpleName());
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(
            "confluence-microsoft-teams-notifier-" + ScheduledReportManager.class.getSimpleName());

    /**
     * This is a seven-field cron with seconds first, firing at second 0 of minutes 0, 15, 30 and
     * 45 of every hour. The constructor always overwrites this field, so the default that takes
     * effect is the one passed to getProperty.
     */
    private String cronExpression = "0 0/15 * ? * * *"; //run every 15 minutes

    @Autowired
    public ScheduledReportManager(@ComponentImport SchedulerService schedulerService,
                                  ScheduledReportJobRunner scheduledReportJobRunner,
                                  List<CallBackReportService> callBackReportServices,
                                  Environment environment) {
        super(schedulerService, scheduledReportJobRunner, callBackReportServices);
        // The property "velnezo.report.cron" overrides the schedule; without it the
        // default 15-minute cron is used.
        cronExpression = environment.getProperty("velnezo.report.cron", "0 0/15 * ? * * *");
    }

    @Override
    protected String getCronExpression() {
        return this.cronExpression;
    }

    @Override
    protected JobId getJobId() {
        return JOB_ID;
    }

    @Override
    protected JobRunnerKey getJobRunnerKey() {
        return JOB_RUNNER_KEY;
    }

    @Override
    public void onStart() {
        init();
    }

    @Override
    public void onStop() {
    }

}
