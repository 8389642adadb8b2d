/*
 * Storage component for the plugin's setting entities. It passes ActiveObjects, the cache manager
 * and the transaction template to the generic AbstractCachedPluginRepository, typed on
 * PluginSettingEntity. It adds no methods, and it is registered as a Spring component so that
 * PluginDataMigrator can have it injected.
 */
package com.velnezo.confluence.azure.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.v2.ao.impl.AbstractCachedPluginRepository;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AzureRepository extends AbstractCachedPluginRepository<PluginSettingEntity> {

    @Inject
    public AzureRepository(@ComponentImport ActiveObjects ao,
                           @ComponentImport CacheManager cacheManager,
                           @ComponentImport TransactionTemplate transactionTemplate) {
        super(ao, cacheManager, transactionTemplate);
    }
}
