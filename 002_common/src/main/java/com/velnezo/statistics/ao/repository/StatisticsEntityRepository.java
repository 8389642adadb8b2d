package com.velnezo.statistics.ao.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.impl.AbstractAnalyticsRepository;
import com.velnezo.model.AbstractPluginEntity;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The app-usage figures last collected, one row per plug-in (key the plug-in key, tag the host app).
 */
@Component
public class StatisticsEntityRepository extends AbstractAnalyticsRepository<StatisticsEntityRepository.AppStatistics> {

    @Inject
    public StatisticsEntityRepository(@ComponentImport ActiveObjects activeObjects,
                                      @ComponentImport CacheManager cacheManager,
                                      @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, transactionTemplate);
    }

    /**
     * key and tag mirror pluginKey and hostApp, so they are left out of the JSON. Unknown
     * properties are skipped when reading.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @EntityType("APP_STATISTICS")
    @JsonIgnoreProperties(value = {"key", "tag", "enabled", "lastModified"}, ignoreUnknown = true)
    public static class AppStatistics extends AbstractPluginEntity {
        private Date date;
        private String tenantId;
        private String hostApp;
        private String hostVersion;
        private String pluginKey;
        private String pluginVersion;
        private boolean licensed;
        /** Whether the figures may be sent on. */
        private boolean sendStatistics;
        /** Empty when collecting is off. */
        private List<EntityStatistics> entities = new ArrayList<>();

        @Override
        public String getKey() {
            // The key is the plugin key, so getByKey(pluginKey) finds this plugin's row.
            return pluginKey;
        }

        @Override
        public String getTag() {
            return hostApp;
        }
    }

    /**
     * The figures of one kind of configuration: how many there are, by rule type, and how often each
     * value of each statistics field occurs (each element of a list field counts).
     */
    @Data
    @NoArgsConstructor
    public static class EntityStatistics {
        private String name;
        private int count;
        /**
         * TreeMaps keep the names sorted, so the output order does not depend on the order of
         * counting.
         */
        private Map<String, Integer> ruleTypes = new TreeMap<>();
        private Map<String, Map<String, Integer>> fields = new TreeMap<>();

        public EntityStatistics(String name) {
            this.name = name;
        }
    }
}
