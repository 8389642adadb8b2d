/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermissionSet;
import java.util.List;

public interface ContentPermissionManager {
    /** The permission sets of the given type ("View", "Edit") on the content; empty when it is not restricted. */
    List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String permissionType);
}
