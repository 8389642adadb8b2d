/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    boolean isConfluenceAdministrator(User user);

    boolean isSystemAdministrator(User user);

    boolean hasPermission(User user, Permission permission, Object target);
}
