/*
 * Upgrade step for model version 1. It creates or updates the plugin setting table, then copies
 * every configuration read from the configuration manager into it. Each entry is wrapped in a new
 * Configuration and written with savePluginSetting.
 */
package com.velnezo.confluence.microsoftteams.notifier.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.velnezo.ao.AbstractUpgradeTask;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.confluence.microsoftteams.notifier.configuration.ConfigurationManager;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UpgradeTask1 extends AbstractUpgradeTask {

    private final ConfigurationManager configurationManager;

    @Inject
    public UpgradeTask1(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public ModelVersion getModelVersion() {
        // Ties this task to model version "1".
        return ModelVersion.valueOf("1");
    }

    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        // The table must match PluginSettingEntity before any rows are written below.
        activeObjects.migrate(PluginSettingEntity.class);
        configurationManager.readConfiguration().getConfigurations().forEach(config -> {
            savePluginSetting(new Configuration(config), activeObjects);
        });
    }
}
