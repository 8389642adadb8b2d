package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.v2.model.BasePersistenceEntity;
import com.velnezo.v2.model.IdModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the rows of a TYPE once and serves reads from memory until the next write through it. The
 * rows, not the models, are kept, so every read gives fresh models that callers may change. Like
 * the settings repositories, the cache is this repository's own, so the CacheManager is not needed.
 */
public abstract class AbstractCachedPluginRepository<E extends PluginSettingEntity> extends AbstractPluginRepository<E> {

    private final Map<String, List<BasePersistenceEntity>> rowsByType = new ConcurrentHashMap<>();

    public AbstractCachedPluginRepository(ActiveObjects activeObjects, CacheManager cacheManager,
                                         TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }

    @Override
    protected List<BasePersistenceEntity> findRows(String type) {
        return rowsByType.computeIfAbsent(type, super::findRows);
    }

    @Override
    public <T extends IdModel> T save(T model) {
        try {
            return super.save(model);
        } finally {
            rowsByType.clear();
        }
    }

    @Override
    public void delete(Integer id) {
        try {
            super.delete(id);
        } finally {
            rowsByType.clear();
        }
    }
}
