/*
 * Checks Azure configurations against Bean Validation constraints and checks the current
 * Confluence user's rights over a tag. The read and write checks validate against a marker group
 * and throw ConstraintViolationException when any constraint fails, and delete reuses the write
 * check. The tag check takes the user bound to the current thread, lets Confluence administrators
 * through, and then decides by level: space administration rights for a space, or key equality for
 * a personal tag.
 */
package com.velnezo.confluence.azure.validator;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.azure.component.ValidationConfiguration;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.validation.ValidationGroups;
import com.velnezo.model.User;
import com.velnezo.v2.validation.ValidationHelper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AzureValidationHelper implements ValidationHelper<AzureConfiguration> {

    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;

    @Inject
    public AzureValidationHelper(
        @ComponentImport PermissionManager permissionManager,
        @ComponentImport SpaceManager spaceManager) {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public void checkWritePermissions(AzureConfiguration target) {
        // Only constraints in the Write group are checked here; default-group constraints are left
        // to validate.
        Set<ConstraintViolation<AzureConfiguration>> violations =
            ValidationConfiguration.getValidator().validate(target, ValidationGroups.Write.class);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }

    @Override
    public void checkReadPermissions(AzureConfiguration target) {
        Set<ConstraintViolation<AzureConfiguration>> violations =
            ValidationConfiguration.getValidator().validate(target, ValidationGroups.Read.class);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }

    @Override
    public void checkDeletePermissions(AzureConfiguration target) {
        // Deleting is held to exactly the constraints required for writing.
        checkWritePermissions(target);
    }

    @Override
    public User getCurrentUser() {
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // With no authenticated user on this thread, an empty User is returned instead of null.
        return Optional.ofNullable(confluenceUser).map(u -> {
            return new User(u, u.getKey().getStringValue(), u.getFullName());
        }).orElse(new User());
    }

    @Override
    public boolean hasReadPermissions(AzureConfiguration configuration, User user) {
        return ValidationConfiguration.getValidator().validate(configuration, ValidationGroups.Read.class).isEmpty();
    }

    @Override
    public void validate(AzureConfiguration target) {
        // Default-group and Write-group violations go into one insertion-ordered set, so a single
        // exception reports both kinds.
        Set<ConstraintViolation<AzureConfiguration>> violations = new LinkedHashSet<>(
            ValidationConfiguration.getValidator().validate(target));
        violations.addAll(ValidationConfiguration.getValidator().validate(target, ValidationGroups.Write.class));
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }

    public boolean isGlobalAdmin(User user) {
        return permissionManager.isConfluenceAdministrator((com.atlassian.user.User) user.getUser());
    }

    @Override
    public boolean hasTagPermission(String tag, String level) {
        final User user = getCurrentUser();
        // Administrators are accepted before the tag or level is looked at, so they pass even with
        // a blank tag or an unknown level.
        if (isGlobalAdmin(user)) {
            return true;
        }

        if (StringUtils.isBlank(tag)) {
            return false;
        }

        if (AzureConfiguration.Level.SPACE.toString().equals(level)) {
            // At SPACE level the tag is taken as a space key; if no space matches, the code falls
            // through to the final false.
            final Space space = spaceManager.getSpace(tag);
            if (space != null) {
                return permissionManager.hasPermission((com.atlassian.user.User) user.getUser(), Permission.ADMINISTER,
                    space);
            }
        } else if (AzureConfiguration.Level.PERSONAL.toString().equals(level)) {
            // At PERSONAL level the tag must equal the current user's key string: a tag "abc"
            // grants only the user whose key is "abc".
            return user.getUserKey().equals(tag);
        }

        // Any other level value, including null, is denied.
        return false;
    }

}
