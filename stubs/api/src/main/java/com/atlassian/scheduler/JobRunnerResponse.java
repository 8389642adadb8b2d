/* Stand-in for Confluence's API, called members only. */
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private JobRunnerResponse() {
    }

    public static JobRunnerResponse success() {
        // No outcome or message here, unlike the scheduler's response.
        return new JobRunnerResponse();
    }
}
