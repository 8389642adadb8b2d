/*
 * Default validation helper: it reads each entity's ConfigurationLevel and checks admin rights per
 * space. isSourceAdmin requires global admin when no space is given, and the space ADMINISTER
 * permission otherwise. isGlobalLevel decides from the level field first and falls back to the
 * source-key list.
 */
package com.velnezo.confluence.microsoftteams.notifier.validators;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfigurationLevel;
import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.SourcePluginEntity;
import com.velnezo.model.User;

import jakarta.inject.Inject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GeneralConfluenceValidationHelper extends AbstractConfluenceValidationHelper {

    @Inject
    public GeneralConfluenceValidationHelper(@ComponentImport PermissionManager permissionManager,
                                             @ComponentImport SpaceManager spaceManager) {
        super(permissionManager, spaceManager);
    }

    @Override
    public boolean isSourceAdmin(Object space, User user) {
        // For a non-null space only the space ADMINISTER permission is checked; global admin
        // rights are consulted only when the space is null.
        ConfluenceUser confluenceUser = (ConfluenceUser) user.getUser();
        if (space == null && !permissionManager.isConfluenceAdministrator(confluenceUser)) {
            log.error("ConfluenceUser[key={}}] is not global admin", user.getDisplayName());
            return false;
        }

        if (space != null && !permissionManager.hasPermission(confluenceUser, Permission.ADMINISTER, space)) {
            log.error("ConfluenceUser[key=" + user.getDisplayName() + "] does not have permissions for reading from space {}", space);
            return false;
        }

        return true;
    }

    @Override
    public <T extends LevelPluginEntity> boolean isPersonalLevel(T entity) {
        // The cast expects the entity's level to be a ConfigurationLevel.
        ConfigurationLevel level = (ConfigurationLevel) entity.getLevel();
        return ConfigurationLevel.PERSONAL.equals(level);
    }

    @Override
    public boolean isGlobalLevel(Object configuration) {
        if (configuration instanceof LevelPluginEntity) {
            LevelPluginEntity entity = (LevelPluginEntity) configuration;
            ConfigurationLevel configurationLevel = (ConfigurationLevel) entity.getLevel();
            // A null level counts as global, the same as validateLevel, which turns missing levels
            // into GLOBAL.
            if (configurationLevel == null || ConfigurationLevel.GLOBAL.equals(configurationLevel)) {
                return true;
            }
            if (ConfigurationLevel.PERSONAL.equals(configurationLevel) || ConfigurationLevel.SPACE.equals(configurationLevel)) {
                return false;
            }
        }

        // Reached for objects that are not level entities or whose level is outside GLOBAL,
        // PERSONAL and SPACE. For example, ["DEV"] gives false, while [] or ["DEV", ALL_SPACES]
        // give true.
        if (configuration instanceof SourcePluginEntity) {
            SourcePluginEntity entity = (SourcePluginEntity) configuration;
            List<String> sourceKeys = entity.getSourceKeys();

            if (sourceKeys.isEmpty()) {
                return true;
            }

            return sourceKeys.stream().anyMatch(s -> getGlobalKey().equalsIgnoreCase(s));
        }

        // Objects carrying neither a level nor source keys count as global.
        return true;
    }
}
