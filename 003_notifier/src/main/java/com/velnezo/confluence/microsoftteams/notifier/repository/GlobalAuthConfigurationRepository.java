/*
 * Binds the cached plugin-setting repository base to GlobalAuthConfiguration, a model taken from
 * the shared com.velnezo.model package rather than this plugin's own model package, and registers
 * it as a Spring component.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.model.GlobalAuthConfiguration;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class GlobalAuthConfigurationRepository extends AbstractCachedPluginSettingRepository<GlobalAuthConfiguration> {
    /**
     * Forwards the three imported host services to the base in the order the base constructor
     * expects; nothing else is set up here.
     */
    @Inject
    public GlobalAuthConfigurationRepository(
            @ComponentImport final ActiveObjects activeObjects,
            @ComponentImport final CacheManager cacheManager,
            @ComponentImport final TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
