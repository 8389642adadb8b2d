package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginSettingEntity;

/**
 * The v2 repository the plug-ins' repositories extend. Rows are read from the host's ActiveObjects, which is in the
 * same process, so the CacheManager is not needed.
 */
public abstract class AbstractCachedPluginRepository<E extends PluginSettingEntity> extends AbstractPluginRepository<E> {

    /**
     * The parent resolves E from the subclass's type argument, so a subclass must name its entity
     * class.
     */
    public AbstractCachedPluginRepository(ActiveObjects activeObjects, CacheManager cacheManager,
                                         TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
