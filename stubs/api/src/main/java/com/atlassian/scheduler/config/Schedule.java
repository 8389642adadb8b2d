/* Stand-in for Confluence's API, called members only. */
package com.atlassian.scheduler.config;

public final class Schedule {
    private final CronScheduleInfo cronScheduleInfo;

    private Schedule(CronScheduleInfo cronScheduleInfo) {
        this.cronScheduleInfo = cronScheduleInfo;
    }

    /** A Quartz-style cron expression, seconds first, such as "0 0/15 * ? * * *". */
    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(new CronScheduleInfo(cronExpression));
    }

    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }
}
