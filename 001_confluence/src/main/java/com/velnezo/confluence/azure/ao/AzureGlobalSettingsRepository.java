/*
 * Spring component that provides the repository for AzureGlobalSettings. Its behaviour is wholly
 * inherited from the generic cached base class; this class only binds the entity type and forwards
 * the injected services.
 */
package com.velnezo.confluence.azure.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureGlobalSettingsRepository extends AbstractCachedPluginSettingRepository<AzureGlobalSettings> {

    @Autowired
    public AzureGlobalSettingsRepository(
            @ComponentImport final ActiveObjects activeObjects,
            @ComponentImport final CacheManager cacheManager,
            @ComponentImport final TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
