package com.velnezo.report;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.inject.Inject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * The scheduled job: each report executor sends its due reports; one failing executor does not
 * stop the others.
 */
@Slf4j
@Component
public class ScheduledReportJobRunner implements JobRunner {
    private final List<ScheduledReportExecutor> executors;

    @Inject
    public ScheduledReportJobRunner(List<ScheduledReportExecutor> executors) {
        this.executors = executors;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        log.debug("Running the scheduled reports, job {}", request.getJobId());
        // Runs the executors in list order; a failure is logged and the rest still run.
        executors.forEach(executor -> {
            try {
                executor.executeReports();
            } catch (Exception e) {
                log.error("Reports of " + executor.getClass().getSimpleName() + " failed", e);
            }
        });
        // Always success, even when every executor failed, so the scheduler sees no failure.
        return JobRunnerResponse.success();
    }
}
