/*
 * Reports whether content has view restrictions. It reads the content's VIEW permission sets, and
 * any non-empty set counts as a restriction.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DefaultContentPermissionChecker implements ContentPermissionChecker {

    private final ContentPermissionManager contentPermissionManager;

    @Inject
    public DefaultContentPermissionChecker(@ComponentImport ContentPermissionManager contentPermissionManager) {
        this.contentPermissionManager = contentPermissionManager;
    }

    /**
     * Checks if content has restrictions for view
     *
     * @param content content
     * @return True if content have view restrictions
     */
    @Override
    public boolean doesContentHaveViewRestrictions(final ContentEntityObject content) {
        // Only VIEW sets are fetched. The loop returns at the first non-empty set, so no sets, or
        // only empty ones, give false. For example, an empty set followed by one holding a group
        // gives true.
        List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(content, ContentPermission.VIEW_PERMISSION);

        for (final ContentPermissionSet permissionSet : permissionSets) {
            if (!permissionSet.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
