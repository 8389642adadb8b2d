package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class PermissionChecker implements ContentPermissionChecker {

    private final ContentPermissionManager contentPermissionManager;

    @Inject
    public PermissionChecker(@ComponentImport ContentPermissionManager contentPermissionManager) {
        this.contentPermissionManager = contentPermissionManager;
    }

    /*
    Checks the ContentPermissionSets for a ContentEntityObject.  If any of the sets contain an entry
    then we assume the content is restricted and return "true" for "anything found"
     */
    @Override
    public boolean doesContentHaveViewRestrictions(ContentEntityObject content) {
        // Only view restrictions are considered; edit restrictions alone never make this return
        // true.
        String permissionType = "View";
        List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(content, permissionType);
        // An empty list of sets yields false, meaning content with no view permission sets counts
        // as unrestricted.
        for (ContentPermissionSet permissionSet : permissionSets) {
            // A set that exists but holds no entries does not count as a restriction; only a
            // non-empty set does.
            if (!permissionSet.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
