/*
 * Manages a single stored configuration entity: reads return the first stored row or a subclass
 * default, while save and delete require a Confluence administrator. Saving copies the stored
 * row's id onto the incoming entity so the repository updates that row, and lets the subclass
 * handle masked fields against the stored copy before persisting.
 */
package com.velnezo.confluence.common.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractConfigurationService<T extends PluginEntity> implements MacroConfigurationService<T> {

    public static final String TOKEN_MASK = "XXXXXXXXX";

    public static boolean CHECK_PERMISSIONS = true;
    public static boolean DO_NOT_CHECK_PERMISSIONS = false;

    protected final PluginSettingRepository<T> configurationRepository;

    protected final PermissionManager permissionManager;

    @Autowired
    public AbstractConfigurationService(PluginSettingRepository<T> configurationRepository,
                                        @ComponentImport PermissionManager permissionManager) {
        this.configurationRepository = configurationRepository;
        this.permissionManager = permissionManager;
    }

    @Override
    public T get() {
        return get(DO_NOT_CHECK_PERMISSIONS);
    }

    public T get(boolean checkPermissions) {
        if (checkPermissions) {
            checkAdminPermissions();
        }

        T configuration = configurationRepository.getAll().stream()
                .findFirst()
                .orElse(getDefaultConfiguration());

        return configuration;
    }

    public abstract T getDefaultConfiguration();

    public T delete() {
        checkAdminPermissions();

        T saved = get();

        // With a null id there is no stored row to remove, so null is returned instead of a
        // deleted entity.
        if (saved.getId() != null) {
            return configurationRepository.delete(saved.getId());
        }

        return null;
    }

    public T save(T entity) {
        checkAdminPermissions();

        validate(entity);

        // Read after validation, with no second permission check because get() skips it.
        T saved = get();
        if (saved.getId() != null) {
            entity.setId(saved.getId());
        }

        // Runs after the id is copied; the saved entity is the default one when nothing is stored
        // yet.
        processMask(entity, saved);

        return configurationRepository.save(entity);
    }

    protected abstract void processMask(T entity, T saved);

    /**
     * Does nothing by default; overrides can throw to reject the entity before anything is read or
     * written.
     */
    protected void validate(T configuration) {
    }

    protected void checkAdminPermissions() {
        // Takes the user bound to the current request thread, so the check depends on running
        // inside a request.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(confluenceUser)) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }
}
