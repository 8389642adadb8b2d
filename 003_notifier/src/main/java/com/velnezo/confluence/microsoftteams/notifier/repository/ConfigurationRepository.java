/*
 * Binds the cached plugin-setting repository base to the Configuration model and publishes it
 * under an explicit bean name, so every storage and cache operation comes from the base.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("ConfigurationRepository")
public class ConfigurationRepository extends AbstractCachedPluginSettingRepository<Configuration> {
    /**
     * Forwards ActiveObjects, the cache manager and the transaction template to the base in that
     * order; the constructor does nothing else.
     */
    @Inject
    public ConfigurationRepository(
            final @ComponentImport ActiveObjects activeObjects,
            final @ComponentImport CacheManager cacheManager,
            final @ComponentImport TransactionTemplate transactionTemplate
    ) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
