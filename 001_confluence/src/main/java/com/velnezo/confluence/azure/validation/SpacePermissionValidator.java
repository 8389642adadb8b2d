/*
 * Bean Validation check for a space key field: it passes when the key is blank, or when the
 * current user administers the named space or is a Confluence administrator. isGlobalAdmin is also
 * used by LevelPermissionValidator.
 */
package com.velnezo.confluence.azure.validation;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class SpacePermissionValidator implements ConstraintValidator<SpacePermissionConstraint, String> {

    @ComponentImport
    @Inject
    private PermissionManager permissionManager;
    @ComponentImport
    @Inject
    private SpaceManager spaceManager;

    @Override
    public boolean isValid(String spaceKey, ConstraintValidatorContext context) {
        // A blank key passes this constraint, so an empty value is not rejected here.
        if (StringUtils.isBlank(spaceKey)) {
            return true;
        }

        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        Space space = spaceManager.getSpace(spaceKey);
        // A key with no matching space can only be accepted from a global administrator.
        if (space == null) {
            return isGlobalAdmin(permissionManager, confluenceUser);
        }

        // Users who are not space administrators still pass if they are Confluence administrators.
        if (!permissionManager.hasPermission(confluenceUser, Permission.ADMINISTER, space)) {
            return isGlobalAdmin(permissionManager, confluenceUser);
        }

        return true;
    }

    /**
     * Wraps the Confluence administrator check, so that both validators decide "global admin" in
     * the same way.
     */
    public static boolean isGlobalAdmin(PermissionManager permissionManager, ConfluenceUser confluenceUser) {
        return permissionManager.isConfluenceAdministrator(confluenceUser);
    }
}
