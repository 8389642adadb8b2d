/*
 * Bean Validation check deciding whether the current Confluence user may save an Azure
 * configuration at its level. Global administrators pass at once. A personal configuration must
 * belong to the user's own key, and a space configuration needs ADMINISTER permission on an
 * existing space. The administrator test is shared with SpacePermissionValidator.
 */
package com.velnezo.confluence.azure.validation;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.common.model.ConfigurationLevel;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class LevelPermissionValidator implements ConstraintValidator<LevelPermissionConstraint, AzureConfiguration> {

    /**
     * The Confluence permission and space services are injected into the validator instance by the
     * host container.
     */
    @ComponentImport
    @Inject
    private PermissionManager permissionManager;
    @ComponentImport
    @Inject
    private SpaceManager spaceManager;

    @Override
    public boolean isValid(AzureConfiguration configuration, ConstraintValidatorContext context) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        if (SpacePermissionValidator.isGlobalAdmin(permissionManager, confluenceUser)) {
            return true;
        }

        // For personal configurations, the user's key string must equal the stored userKey
        // exactly.
        if (ConfigurationLevel.PERSONAL.equals(configuration.getLevel())) {
            return confluenceUser.getKey().getStringValue().equals(configuration.getUserKey());
        } else if (ConfigurationLevel.SPACE.equals(configuration.getLevel())) {
            if (StringUtils.isBlank(configuration.getSpaceKey())) {
                // A blank spaceKey is only logged here. The space lookup still runs, and when no
                // space is found the check falls through to false.
                log.warn("{} level configuration doesn't have a spaceKey", configuration.getLevel());
            }

            Space space = spaceManager.getSpace(configuration.getSpaceKey());
            if (space != null) {
                return permissionManager.hasPermission(confluenceUser, Permission.ADMINISTER, space);
            }
        }

        // This is reached by other levels, by a space that does not exist, and by a personal or
        // space check that did not return earlier.
        return false;
    }
}
