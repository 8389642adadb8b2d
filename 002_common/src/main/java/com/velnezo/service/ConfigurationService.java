package com.velnezo.service;

import com.velnezo.ao.entity.PluginEntity;

import java.util.List;

/**
 * Reads and writes one kind of configuration; with checkPermissions the current user's rights are
 * checked (reads return only what the user may see).
 */
public interface ConfigurationService<T extends PluginEntity> {

    List<T> getAll(boolean checkPermissions);

    List<T> getByTag(String tag, boolean checkPermissions);

    T get(Integer id, boolean checkPermissions);

    T getByKey(String key, boolean checkPermissions);

    T save(T entity, boolean checkPermissions);

    /**
     * Returns the removed configuration. The repository-backed services throw
     * IllegalArgumentException for an id that is not stored.
     */
    T delete(Integer id, boolean checkPermissions);
}
