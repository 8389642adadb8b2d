package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginEntity;

/**
 * Store of the app's analytics records (such as its usage figures), one JSON row each.
 */
public abstract class AbstractAnalyticsRepository<T extends PluginEntity> extends AbstractCachedPluginSettingRepository<T> {

    /**
     * Analytics records share the plug-in setting table. The TYPE from each model's EntityType
     * keeps them apart.
     */
    protected AbstractAnalyticsRepository(ActiveObjects activeObjects, CacheManager cacheManager,
                                          TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
