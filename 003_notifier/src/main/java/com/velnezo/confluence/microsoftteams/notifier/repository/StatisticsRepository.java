/*
 * Stores StatisticsData as StatisticsEntity rows through the cached plugin repository base, and
 * overrides key lookup only to run it inside a transaction from the transaction template.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginRepository;
import com.velnezo.confluence.microsoftteams.notifier.ao.entity.StatisticsEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class StatisticsRepository extends AbstractCachedPluginRepository<StatisticsData, StatisticsEntity> {

    /**
     * Passes StatisticsEntity.class along with the host services so the base knows which
     * ActiveObjects entity this repository maps to.
     */
    @Inject
    public StatisticsRepository(
            final @ComponentImport ActiveObjects activeObjects,
            final @ComponentImport CacheManager cacheManager,
            final @ComponentImport TransactionTemplate transactionTemplate
    ) {
        super(activeObjects, cacheManager, StatisticsEntity.class, transactionTemplate);
    }

    /**
     * Wraps the base lookup in transactionTemplate.execute, so the read runs inside a SAL
     * transaction and its result, including any null, is returned as is.
     */
    @Override
    public StatisticsData getByKey(String key) {
        // StatisticsRepository.super calls the base implementation; calling getByKey here directly
        // would reach this override again and recurse without end.
        return transactionTemplate.execute(() -> StatisticsRepository.super.getByKey(key));
    }
}
