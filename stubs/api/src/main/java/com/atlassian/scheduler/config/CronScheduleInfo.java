/* Stand-in for Confluence's API, called members only. */
package com.atlassian.scheduler.config;

public final class CronScheduleInfo {
    private final String cronExpression;

    CronScheduleInfo(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() {
        return cronExpression;
    }
}
