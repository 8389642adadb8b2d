package com.velnezo.service.impl;

import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.service.OperationListener;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * The app's single settings row; the defaults until one is saved. With checkPermissions only
 * administrators may read or save it.
 */
@Slf4j
public abstract class AbstractGlobalSettingsService<T extends AbstractGlobalSettings> {

    protected final PluginSettingRepository<T> repository;
    protected final List<OperationListener> operationListeners;

    protected AbstractGlobalSettingsService(PluginSettingRepository<T> repository, List<OperationListener> operationListeners) {
        this.repository = repository;
        this.operationListeners = operationListeners;
    }

    public T get(boolean checkPermissions) {
        if (checkPermissions) {
            hasUserAdminPermissions();
        }
        // The first row wins. With no row stored the defaults are returned, not saved.
        return repository.getAll().stream().findFirst().orElseGet(this::getDefaultSettings);
    }

    /** Replaces the stored settings with the given ones, keeping what merge keeps. */
    public T save(T settings, boolean checkPermissions) {
        if (checkPermissions) {
            hasUserAdminPermissions();
        }
        // Reads with get(false), as the permission was already checked above. With no row stored,
        // the incoming settings take the defaults' id.
        merge(get(false), settings);
        T saved = repository.save(settings);
        log.info("Global settings saved by {}", getUser());
        // Here the listener list must not be null.
        operationListeners.forEach(listener -> listener.onSave(saved));
        return saved;
    }

    protected abstract T getDefaultSettings();

    /** Carries over from the stored settings what the incoming ones must keep: the row. */
    protected void merge(T existing, T incoming) {
        incoming.setId(existing.getId());
    }

    /** Name of the current user. */
    protected abstract String getUser();

    /** Throws unless the current user may change the settings. */
    protected abstract void hasUserAdminPermissions();
}
