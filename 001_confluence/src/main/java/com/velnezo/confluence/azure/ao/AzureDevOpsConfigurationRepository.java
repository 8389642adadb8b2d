/*
 * Spring component that provides the repository for AzureDevOpsConfiguration entities. All storage
 * and caching behaviour comes from the generic base class; this class only fixes the type
 * parameter and forwards the host services.
 */
package com.velnezo.confluence.azure.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.confluence.azure.model.AzureDevOpsConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureDevOpsConfigurationRepository extends AbstractCachedPluginSettingRepository<AzureDevOpsConfiguration> {

    @Autowired
    public AzureDevOpsConfigurationRepository(
            @ComponentImport final ActiveObjects activeObjects,
            @ComponentImport final CacheManager cacheManager,
            @ComponentImport final TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
