/*
 * Stores HistoricalStatisticsData as HistoricalStatisticsEntity rows through the cached plugin
 * repository base, changing one step: the parameter map the base builds from a data object gets an
 * extra CONFIGURATION_ID entry taken from that object.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractCachedPluginRepository;
import com.velnezo.confluence.microsoftteams.notifier.ao.entity.HistoricalStatisticsEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.HistoricalStatisticsData;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class HistoricalStatisticsRepository extends AbstractCachedPluginRepository<HistoricalStatisticsData, HistoricalStatisticsEntity> {

    /**
     * Besides the host services, the base receives HistoricalStatisticsEntity.class so it knows
     * which ActiveObjects entity type this repository works on.
     */
    @Inject
    public HistoricalStatisticsRepository(
            final @ComponentImport ActiveObjects activeObjects,
            final @ComponentImport CacheManager cacheManager,
            final @ComponentImport TransactionTemplate transactionTemplate
    ) {
        super(activeObjects, cacheManager, HistoricalStatisticsEntity.class, transactionTemplate);
    }

    /**
     * Builds the base's parameter map first and then adds one entry; any IOException from the base
     * propagates to the caller unchanged.
     */
    @Override
    protected Map<String, Object> createParams(HistoricalStatisticsData entity) throws IOException {
        // The base map must be mutable for the put below to work; an immutable map would throw
        // UnsupportedOperationException.
        Map<String, java.lang.Object> params = super.createParams(entity);
        // Because put runs after the base builds the map, this value replaces any CONFIGURATION_ID
        // the base set; for example, a data object with configurationId 7 yields the base's
        // entries plus CONFIGURATION_ID=7.
        params.put("CONFIGURATION_ID", entity.getConfigurationId());
        return params;
    }
}
