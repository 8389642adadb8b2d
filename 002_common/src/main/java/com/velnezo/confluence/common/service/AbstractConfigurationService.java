/*
 * Keeps a single plugin configuration entity, returning the first stored row or a default supplied
 * by the subclass. save and delete first require the current thread's user to be a Confluence
 * administrator. They then read the stored row to reuse or remove its id, and subclasses supply
 * the default, optional validation and the masking step that runs before each write.
 */
package com.velnezo.confluence.common.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;

import javax.inject.Inject;

public abstract class AbstractConfigurationService<T extends PluginEntity, K> implements MacroConfigurationService<T, K> {
    public static final String TOKEN_MASK = "XXXXXXXXX";

    public static boolean CHECK_PERMISSIONS = true;

    public static boolean DO_NOT_CHECK_PERMISSIONS = false;

    protected final PluginSettingRepository<T> configurationRepository;

    protected final PermissionManager permissionManager;

    @Inject
    public AbstractConfigurationService(PluginSettingRepository<T> configurationRepository,
                                        @ComponentImport PermissionManager permissionManager) {
        this.configurationRepository = configurationRepository;
        this.permissionManager = permissionManager;
    }

    @Override
    public T get(K searchParameters) {
        // Ignores searchParameters and never checks permissions.
        return get(DO_NOT_CHECK_PERMISSIONS);
    }

    public T get(boolean checkPermissions) {
        if (checkPermissions) {
            checkAdminPermissions();
        }
        // getDefaultConfiguration runs on every call, even when a row exists, since orElse
        // evaluates its argument eagerly; with several rows only the first one returned is used.
        return configurationRepository.getAll().stream().findFirst()
                .orElse(getDefaultConfiguration());
    }


    public abstract T getDefaultConfiguration();

    public T delete() {
        checkAdminPermissions();
        // get(null) resolves to get(K): the stored row or the default, with no second permission check.
        T saved = get(null);
        if (saved.getId() != null) {
            return configurationRepository.delete(saved.getId());
        }
        // Null means there was no stored row to delete.
        return null;
    }

    public T save(T entity) {
        checkAdminPermissions();
        validate(entity);
        T saved = get(null);
        // Copying the stored id makes the write overwrite that row instead of adding a second one.
        if (saved.getId() != null) {
            entity.setId(saved.getId());
        }
        // Runs after the id copy and before the write, so the subclass can adjust the entity using
        // the stored values.
        processMask(entity, saved);
        return configurationRepository.save(entity);
    }

    protected abstract void processMask(T entity, T saved);

    protected void validate(T configuration) {
    }


    protected void checkAdminPermissions() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(confluenceUser)) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }
}
