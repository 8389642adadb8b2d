/*
 * Persists AnalyticsModel records through the generic analytics repository base and exposes that
 * base as an injectable Spring bean; the class adds no methods, so every read and write it offers
 * comes from the base.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractAnalyticsRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.AnalyticsModel;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component("AnalyticsRepository")
public class AnalyticsRepository extends AbstractAnalyticsRepository<AnalyticsModel> {

    @Inject
    public AnalyticsRepository(
            final @ComponentImport ActiveObjects activeObjects,
            final @ComponentImport CacheManager cacheManager,
            final @ComponentImport TransactionTemplate transactionTemplate
    ) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
