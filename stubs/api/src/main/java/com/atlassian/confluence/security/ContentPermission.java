/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.security;

/** One user or group that a restriction lets through. */
public class ContentPermission {
    public static final String VIEW_PERMISSION = "View";

    private final String type;
    private final String userName;
    private final String groupName;

    public ContentPermission(String type, String userName, String groupName) {
        this.type = type;
        this.userName = userName;
        this.groupName = groupName;
    }
}
