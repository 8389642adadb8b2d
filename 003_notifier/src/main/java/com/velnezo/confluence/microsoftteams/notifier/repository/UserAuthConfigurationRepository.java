/*
 * Stores UserAuthConfiguration objects as UserAuthEntity rows through the cached plugin repository
 * base; both types come from the shared com.velnezo packages rather than this plugin's own, and
 * the class only wires them together.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.UserAuthEntity;
import com.velnezo.ao.impl.AbstractCachedPluginRepository;
import com.velnezo.model.UserAuthConfiguration;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class UserAuthConfigurationRepository extends AbstractCachedPluginRepository<UserAuthConfiguration, UserAuthEntity> {
    /**
     * Along with the host services, the base receives UserAuthEntity.class, which fixes the
     * ActiveObjects entity type used for every row this repository reads or writes.
     */
    @Inject
    public UserAuthConfigurationRepository(
            @ComponentImport final ActiveObjects activeObjects,
            @ComponentImport final CacheManager cacheManager,
            @ComponentImport final TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, UserAuthEntity.class, transactionTemplate );
    }

}
