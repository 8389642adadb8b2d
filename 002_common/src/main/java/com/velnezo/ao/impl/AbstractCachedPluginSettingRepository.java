package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginEntity;

/**
 * The settings repository the plug-ins' repositories extend. Rows are read from the host's ActiveObjects, which is in
 * the same process, so the CacheManager is not needed.
 */
public abstract class AbstractCachedPluginSettingRepository<T extends PluginEntity> extends AbstractPluginSettingRepository<T> {

    /**
     * Subclasses get the plug-in setting table. The TYPE of their model tells their rows apart
     * from other kinds.
     */
    protected AbstractCachedPluginSettingRepository(ActiveObjects activeObjects, CacheManager cacheManager,
                                                    TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
