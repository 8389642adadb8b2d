/*
 * Binds the cached plugin-setting repository base to UrlConfiguration and publishes it under the
 * name "UrlConfigurationRepository", so components can inject it by name.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.UrlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("UrlConfigurationRepository")
public class UrlConfigurationRepository extends AbstractCachedPluginSettingRepository<UrlConfiguration> {
    @Inject
    public UrlConfigurationRepository(
            final @ComponentImport ActiveObjects activeObjects,
            final @ComponentImport CacheManager cacheManager,
            final @ComponentImport TransactionTemplate transactionTemplate
    ) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
