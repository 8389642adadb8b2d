/*
 * Decides whether the current Confluence user may act on a tag at a given configuration level, and
 * builds the User wrapper from the request thread's authenticated user. hasTagPermission calls
 * getCurrentUser and isGlobalAdmin itself, so it needs no user argument. Bean validation comes
 * from the static ValidationConfiguration validator rather than an injected one.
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
import com.velnezo.model.User;
import com.velnezo.v2.validation.AbstractRecordValidator;

import jakarta.validation.Validator;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AzureRecordValidator extends AbstractRecordValidator {

    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;

    @Inject
    public AzureRecordValidator(
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport SpaceManager spaceManager) {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    protected Validator getValidator() {
        return ValidationConfiguration.getValidator();
    }

    public User getCurrentUser() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // Without an authenticated user this returns an empty User instead of null; otherwise the
        // User carries the user key and full name.
        return Optional.ofNullable(confluenceUser)
                .map(u -> new User(u, u.getKey().getStringValue(), u.getFullName()))
                .orElse(new User());
    }

    public boolean isGlobalAdmin(User user) {
        // Only the Confluence administrator check is made here, not the system administrator one.
        return permissionManager.isConfluenceAdministrator((com.atlassian.user.User) user.getUser());
    }

    public boolean hasTagPermission(String tag, String level) {
        User user = getCurrentUser();

        // Admins pass before the tag is examined, so they succeed even with a blank tag or an
        // unknown level.
        if (isGlobalAdmin(user)) {
            return true;
        }

        if (StringUtils.isBlank(tag)) {
            return false;
        }

        // At the space level the tag is a space key. With tag DEV, a non-admin passes only if
        // space DEV exists and they hold ADMINISTER on it; a missing space falls through to false.
        if (AzureConfiguration.Level.SPACE.toString().equals(level)) {
            Space space = spaceManager.getSpace(tag);
            if (space != null) {
                return permissionManager.hasPermission((com.atlassian.user.User) user.getUser(), Permission.ADMINISTER, space);
            }
        } else if (AzureConfiguration.Level.PERSONAL.toString().equals(level)) {
            // At the personal level the tag must equal the current user's key exactly.
            return user.getUserKey().equals(tag);
        }

        return false;
    }

}
