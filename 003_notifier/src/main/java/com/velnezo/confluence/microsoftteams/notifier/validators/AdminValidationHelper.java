/*
 * Validation helper for admin-only screens: every configuration counts as global and never
 * personal, and access depends only on Confluence administrator rights.
 */
package com.velnezo.confluence.microsoftteams.notifier.validators;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.User;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AdminValidationHelper extends AbstractConfluenceValidationHelper {

    @Inject
    public AdminValidationHelper(@ComponentImport PermissionManager permissionManager,
                                 @ComponentImport SpaceManager spaceManager) {
        super(permissionManager, spaceManager);
    }

    /**
     * The source argument is ignored, so only global administrators count as source admins.
     */
    @Override
    public boolean isSourceAdmin(Object source, User user) {
        return isGlobalAdmin(user);
    }

    @Override
    public <T extends LevelPluginEntity> boolean isPersonalLevel(T entity) {
        return false;
    }

    @Override
    public boolean isGlobalLevel(Object entity) {
        return true;
    }

    /**
     * A null loggedUser falls back to the thread's current user; the entity plays no part in the
     * check.
     */
    public boolean hasReadPermissions(Object entity, User loggedUser) {
        User user = loggedUser == null ? getCurrentUser() : loggedUser;
        return isGlobalAdmin(user);
    }

    /**
     * Writes and deletes need the same rights as reads, so both delegate to the inherited
     * checkReadPermissions.
     */
    public void checkWritePermissions(Object entity) {
        checkReadPermissions(entity);
    }

    public void checkDeletePermissions(Object entity) {
        checkReadPermissions(entity);
    }
}
