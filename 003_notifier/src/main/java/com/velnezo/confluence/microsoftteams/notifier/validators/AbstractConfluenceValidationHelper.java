/*
 * Confluence base for validation helpers. It finds the current user on the request thread, checks
 * global admin rights through PermissionManager, and normalises a configuration's level, owner and
 * space keys. validateLevel makes PERSONAL entities owned by and addressed to the current user,
 * pins SPACE entities to their single space key, and turns every other level into GLOBAL keyed by
 * ALL_SPACES. isSourceLevel decides whether a configuration applies to a space key by combining
 * the subclass-defined isGlobalLevel and isPersonalLevel with ownership and key matching.
 */
package com.velnezo.confluence.microsoftteams.notifier.validators;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.component.AbstractValidationHelper;
import com.velnezo.component.ValidationHelper;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfigurationLevel;
import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.SourcePluginEntity;
import com.velnezo.model.User;
import com.velnezo.model.UserPluginEntity;
import com.velnezo.service.DestinationValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class AbstractConfluenceValidationHelper extends AbstractValidationHelper implements ValidationHelper {

    @Setter
    @Getter
    protected DestinationValidator destinationValidator;
    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;

    public AbstractConfluenceValidationHelper(@ComponentImport PermissionManager permissionManager,
                                              @ComponentImport SpaceManager spaceManager) {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public User getCurrentUser() {
        // With no authenticated user an empty User is returned rather than null, so callers can
        // always call methods on the result.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        return Optional.ofNullable(confluenceUser)
            .map(u -> new User(u, u.getKey().getStringValue(), u.getFullName()))
            .orElse(new User());
    }

    @Override
    public boolean isGlobalAdmin(User user) {
        // The cast expects the User to wrap a ConfluenceUser, which is what getCurrentUser builds.
        return permissionManager.isConfluenceAdministrator((ConfluenceUser) user.getUser());
    }

    /**
     * Mutates the entity in place. It throws IllegalArgumentException when a SPACE entity has no
     * key or lists other keys, and leaves entities without a level untouched.
     */
    public void validateLevel(PluginEntity entity) {
        if (!(entity instanceof LevelPluginEntity)) {
            log.debug("Configuration is not designed for levels: {}", entity);
            return;
        }

        @SuppressWarnings("unchecked")
        LevelPluginEntity<ConfigurationLevel> configuration = (LevelPluginEntity<ConfigurationLevel>) entity;

        if (ConfigurationLevel.PERSONAL.equals(configuration.getLevel())) {
            User user = getCurrentUser();
            String userKey = configuration.getOwner().getUserKey();

            // An existing owner is kept and only a blank owner is replaced, but the users list is
            // always reset to just the current user.
            if (StringUtils.isBlank(userKey)) {
                configuration.setOwner(user);
            }

            if (configuration instanceof UserPluginEntity) {
                ((UserPluginEntity) configuration).setUsers(Arrays.asList(user));
            }
        } else if (ConfigurationLevel.SPACE.equals(configuration.getLevel())) {
            if (StringUtils.isEmpty(configuration.getSourceKey())) {
                throw new IllegalArgumentException("Space key is not set");
            }
            if (configuration instanceof SourcePluginEntity) {
                SourcePluginEntity sourceConfiguration = (SourcePluginEntity) configuration;

                // Exact, case-sensitive comparison: with sourceKey "DEV", source keys
                // ["DEV","OPS"] fail here.
                if (sourceConfiguration.getSourceKeys().stream().anyMatch(s -> !configuration.getSourceKey().equals(s))) {
                    throw new IllegalArgumentException("Space level configuration can not contain other space keys");
                }

                // Once the previous check passes, every key equals sourceKey, so this rejects a
                // space-level entity whose own key is the global key in any case.
                if (sourceConfiguration.getSourceKeys().stream().anyMatch(s -> s.equalsIgnoreCase(getGlobalKey()))) {
                    throw new IllegalArgumentException("Configuration should not contain Global space key");
                }

                // Collapses the list to the single key, so an empty list becomes [sourceKey].
                sourceConfiguration.setSourceKeys(Arrays.asList(configuration.getSourceKey()));
            }

        } else {
            // A null level or any level other than PERSONAL and SPACE becomes GLOBAL.
            configuration.setLevel(ConfigurationLevel.GLOBAL);

            if (configuration instanceof SourcePluginEntity) {
                SourcePluginEntity sourceConfiguration = (SourcePluginEntity) configuration;
                List<String> spaceKeys = sourceConfiguration.getSourceKeys();

                sourceConfiguration.setSourceKeys(spaceKeys);
            }

            // Global configurations always carry ALL_SPACES as their source key, while their
            // source-key list is kept as it is.
            configuration.setSourceKey(getGlobalKey());
        }
    }

    /**
     * This key marks global scope. It is Configuration.ALL_SPACES, which MessageAuditUtil and
     * SpaceUtils use as well.
     */
    public String getGlobalKey() {
        return Configuration.ALL_SPACES;
    }

    @Override
    public Space getSourceByKey(String spaceKey) {
        Space space = null;
        try {
            // A lookup exception is logged and gives null, the same result as an unknown key.
            space = spaceManager.getSpace(spaceKey);
        } catch (Exception e) {
            log.error("Space is not found by key: {}", spaceKey);
        }
        return space;
    }

    public <T extends LevelPluginEntity> boolean isOwner(T entity, User user) {
        // True only when both user keys are present and equal; a null user, a null entity or an
        // owner without a key gives false.
        String expectedUserKey = Optional.ofNullable(user).map(User::getUserKey).orElse(null);
        String targetUserKey = Optional.ofNullable(entity).map(LevelPluginEntity::getOwner).map(User::getUserKey).orElse(null);

        return (expectedUserKey != null & targetUserKey != null) && expectedUserKey.equals(targetUserKey);
    }

    /**
     * A blank key matches every configuration, and ALL_SPACES or NO_SPACES match only
     * configurations the subclass counts as global. For "DEV", a global configuration matches if
     * its source keys are empty or contain ALL_SPACES or "DEV". A PERSONAL one matches the same
     * way, but only for its owner. A SPACE one matches when its sourceKey is exactly "DEV".
     */
    public <T extends LevelPluginEntity> boolean isSourceLevel(T configuration, String spaceKey) {
        if (StringUtils.isBlank(spaceKey)) {
            return true;
        }

        if (isGlobalSourceKey(spaceKey)) {
            return isGlobalLevel(configuration);
        }

        return ((isGlobalLevel(configuration) || (isPersonalLevel(configuration) && isOwner(configuration, getCurrentUser()))) && isSourceMatched(configuration, spaceKey))
            || (ConfigurationLevel.SPACE.equals(configuration.getLevel()) && (spaceKey.equals(configuration.getSourceKey())));
    }

    private <T extends LevelPluginEntity> boolean isSourceMatched(T configuration, String spaceKey) {
        if (configuration instanceof SourcePluginEntity) {
            SourcePluginEntity entity = (SourcePluginEntity) configuration;
            List<String> sourceKeys = entity.getSourceKeys();

            // An empty source list means every space.
            if (sourceKeys.isEmpty()) {
                return true;
            }

            return sourceKeys.stream()
                .anyMatch(s -> getGlobalKey().equalsIgnoreCase(s) || spaceKey.equals(s));

        }

        // Entities without a source list never match here, so in isSourceLevel they can only match
        // through the SPACE branch.
        return false;
    }

    public boolean isGlobalSourceKey(String sourceKey) {
        return getGlobalKey().equalsIgnoreCase(sourceKey) || Configuration.NO_SPACES.equalsIgnoreCase(sourceKey);
    }

}
