package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.PluginSettingEntity;

/**
 * Keeps each model T as JSON in a {@link PluginSettingEntity} row, as {@link AbstractCachedPluginRepository} does
 * for any table. T is the type argument the concrete repository gives.
 */
public abstract class AbstractPluginSettingRepository<T extends PluginEntity>
        extends AbstractCachedPluginRepository<T, PluginSettingEntity> implements PluginSettingRepository<T> {

    protected AbstractPluginSettingRepository(ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        // Null goes in for the cache manager. The base constructor keeps only ActiveObjects, the
        // table class and the transaction template.
        super(activeObjects, null, PluginSettingEntity.class, transactionTemplate);
    }
}
