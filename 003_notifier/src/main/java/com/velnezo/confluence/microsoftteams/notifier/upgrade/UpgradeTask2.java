/*
 * Renames the type of stored plugin settings from CONFIGURATIONDTO to CONFIGURATION as Active
 * Objects model version 2, leaving each row's content as it is. The upgrade syncs the entity's
 * table, loads every matching row and rewrites its type one row at a time.
 */
package com.velnezo.confluence.microsoftteams.notifier.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.velnezo.ao.AbstractUpgradeTask;
import com.velnezo.ao.entity.PluginSettingEntity;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpgradeTask2 extends AbstractUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(UpgradeTask2.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        // The table schema is brought up to date before the query, so the find below runs against
        // the current columns.
        activeObjects.migrate(PluginSettingEntity.class);

        PluginSettingEntity[] pluginSettings = activeObjects.find(PluginSettingEntity.class, Query.select()
                .where("TYPE = ?", "CONFIGURATIONDTO"));
        // A null result logs and ends the task; an empty array just runs no iterations.
        if (pluginSettings == null) {
            log.info("Nothing to migrate for version 2");
            return;
        }
        log.info("{} configurations for migration", pluginSettings.length);
        for (final PluginSettingEntity pluginSetting : pluginSettings) {
            try {
                pluginSetting.setType("CONFIGURATION");
                pluginSetting.save();
            } catch (Exception ex) {
                log.error("Can't migrate configuration " + pluginSetting.getContent(), ex);
            }
        }
    }

}
