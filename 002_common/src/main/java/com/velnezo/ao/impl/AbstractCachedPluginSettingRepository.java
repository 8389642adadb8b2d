package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.PluginSettingEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads the rows of its type once and serves reads from memory until the next write through it.
 * The rows, not the models, are kept, so every read gives fresh models that callers may change.
 * The cache is this repository's own (one node), so the CacheManager is not needed.
 */
public abstract class AbstractCachedPluginSettingRepository<T extends PluginEntity> extends AbstractPluginSettingRepository<T> {

    private Map<Integer, Row> rows;

    protected AbstractCachedPluginSettingRepository(ActiveObjects activeObjects, CacheManager cacheManager,
                                                    TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }

    @Override
    public List<T> getAll() {
        return rows().entrySet().stream()
                .map(e -> toModel(e.getKey(), e.getValue().content()))
                .collect(Collectors.toList());
    }

    @Override
    public T get(Integer id) {
        Row row = rows().get(id);
        return row == null ? null : toModel(id, row.content());
    }

    @Override
    public T getByKey(String key) {
        return rows().entrySet().stream()
                .filter(e -> key != null && key.equals(e.getValue().key()))
                .map(e -> toModel(e.getKey(), e.getValue().content()))
                .findFirst().orElse(null);
    }

    @Override
    public List<T> getByTag(String tag) {
        return rows().entrySet().stream()
                .filter(e -> tag != null && tag.equals(e.getValue().tag()))
                .map(e -> toModel(e.getKey(), e.getValue().content()))
                .collect(Collectors.toList());
    }

    @Override
    public int count() {
        return rows().size();
    }

    @Override
    public T save(T model) {
        try {
            return super.save(model);
        } finally {
            clear();
        }
    }

    @Override
    public T delete(Integer id) {
        try {
            return super.delete(id);
        } finally {
            clear();
        }
    }

    @Override
    public int deleteAll() {
        try {
            return super.deleteAll();
        } finally {
            clear();
        }
    }

    private synchronized Map<Integer, Row> rows() {
        if (rows == null) {
            Map<Integer, Row> loaded = new LinkedHashMap<>();
            for (PluginSettingEntity row : find("TYPE = ?", getEntityType())) {
                loaded.put(row.getID(), new Row(row.getKey(), row.getTag(), row.getContent()));
            }
            rows = loaded;
        }
        return rows;
    }

    private synchronized void clear() {
        rows = null;
    }

    private record Row(String key, String tag, String content) {
    }
}
