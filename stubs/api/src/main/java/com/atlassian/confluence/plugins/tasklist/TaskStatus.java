/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.plugins.tasklist;

public enum TaskStatus {
    CHECKED,
    UNCHECKED
}
