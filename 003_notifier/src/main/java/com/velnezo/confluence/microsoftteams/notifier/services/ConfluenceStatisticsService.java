/*
 * Adapts the shared statistics service to this Confluence plugin. Global settings decide whether
 * statistics are collected and whether they are sent. Configurations of a requested class are read
 * through the settings manager, and every rule type is reduced to GLOBAL or SPACE. The host app
 * and plugin key identify where the data comes from.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.component.TenantIdProvider;
import com.velnezo.confluence.microsoftteams.notifier.components.ConfluenceSettingsManager;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository;
import com.velnezo.statistics.service.AbstractStatisticsService;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConfluenceStatisticsService extends AbstractStatisticsService {

    private final ConfluenceSettingsManager settingsManager;

    @Autowired
    public ConfluenceStatisticsService(StatisticsEntityRepository statisticsEntityRepository,
                                       PluginAccessor pluginAccessor,
                                       ApplicationProperties applicationProperties,
                                       PluginLicenseManager pluginLicenseManager,
                                       TenantIdProvider tenantIdProvider,
                                       ConfluenceSettingsManager settingsManager) {
        super(statisticsEntityRepository, pluginAccessor, applicationProperties, pluginLicenseManager, tenantIdProvider);
        this.settingsManager = settingsManager;
    }

    @Override
    protected boolean isCollectStatistics() {
        // Fetched from the settings manager on every call, not kept in a field, so the flag
        // reflects the current global settings.
        return settingsManager.getGlobalSettings().isAnalyticsEnabled();
    }

    @Override
    protected boolean isSendStatistics() {
        return settingsManager.getGlobalSettings().isSendStatistics();
    }

    @Override
    protected <T> List<T> getAllEntities(Class<T> clazz) {
        // Every configuration of the requested class is loaded through the settings manager, not
        // through a repository.
        return settingsManager.getConfigurations(clazz);
    }

    @Override
    protected String[] getPackagesToScan() {
        // Handed to the inherited statistics logic as the package holding the model classes.
        return new String[]{"com.velnezo.confluence.microsoftteams.notifier.model"};
    }

    @Override
    protected String getRuleType(@NonNull Object obj) {
        String value = super.getRuleType(obj);
        // Blank, the exact string "GLOBAL", or either space marker in any case gives GLOBAL;
        // anything else, such as the space key "DEV", gives SPACE.
        if (StringUtils.isBlank(value)
                || "GLOBAL".equals(value)
                || Configuration.NO_SPACES.equalsIgnoreCase(value)
                || Configuration.ALL_SPACES.equalsIgnoreCase(value)) {
            return "GLOBAL";
        }
        return "SPACE";
    }

    @Override
    protected String getHostApp() {
        return "confluence";
    }

    @Override
    protected String getPluginKey() {
        return "confluence-microsoft-teams-connector";
    }
}
