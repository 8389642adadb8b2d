/*
 * Binds the cached plugin-setting repository base to ConfluenceGlobalSettings and registers it as
 * a Spring component, so the stored global settings can be injected wherever they are read or
 * saved.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsRepository extends AbstractCachedPluginSettingRepository<ConfluenceGlobalSettings> {

    /**
     * Hands ActiveObjects, the cache manager and the transaction template to the base unchanged;
     * the class declares no fields and no other members.
     */
    @Inject
    public GlobalSettingsRepository(
            final @ComponentImport ActiveObjects activeObjects,
            final @ComponentImport CacheManager cacheManager,
            final @ComponentImport TransactionTemplate transactionTemplate
    ) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
