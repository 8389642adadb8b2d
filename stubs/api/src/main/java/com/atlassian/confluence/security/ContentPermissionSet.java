/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.security;

import java.util.ArrayList;
import java.util.List;

public class ContentPermissionSet {
    private final List<ContentPermission> contentPermissions = new ArrayList<>();

    /**
     * The type is dropped here, unlike Confluence's set.
     */
    public ContentPermissionSet(String type) {
    }

    public void addContentPermission(ContentPermission permission) {
        contentPermissions.add(permission);
    }

    public boolean isEmpty() {
        return contentPermissions.isEmpty();
    }
}
