/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobId getJobId();
}
