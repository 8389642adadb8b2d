/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.security;

/** One user or group that a restriction lets through. */
public class ContentPermission {
    public static final String VIEW_PERMISSION = "View";

    /**
     * This stub drops all three arguments; Confluence's permission keeps them.
     */
    public ContentPermission(String type, String userName, String groupName) {
    }
}
