/*
 * Rewrites the JSON content of stored configurations and task reminder reports into the model
 * version 4 shape. For each row it parses the content twice with the inherited objectMapper: once
 * as a raw map to read legacy fields, and once as the typed model. It then copies the legacy
 * values across and saves the reserialized result. Configurations are converted before reports,
 * but the two passes share no state.
 */
package com.velnezo.confluence.microsoftteams.notifier.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.velnezo.ao.AbstractUpgradeTask;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.ao.entity.ReportEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.NotificationFilters;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTask4 extends AbstractUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(UpgradeTask4.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        // Both tables are synced in one call before either pass queries them.
        activeObjects.migrate(PluginSettingEntity.class, ReportEntity.class);
        migrateConfigurations(activeObjects);

        migrateReports(activeObjects);
    }

    private void migrateReports(ActiveObjects activeObjects) {
        ReportEntity[] reports = activeObjects.find(ReportEntity.class, Query.select()
                .where("TYPE = ?", "task-reminder-report"));
        if (reports == null) {
            log.info("Reports, Nothing to migrate for version 4");
            return;
        }
        for (final ReportEntity report : reports) {
            try {
                log.info("Report configuration {} for migration", report.getID());
                // The raw map exposes the legacy userKey field, while the typed parse below
                // supplies everything else.
                Map map = objectMapper.readValue(report.getContent(), Map.class);

                String userKey = (String) map.get("userKey");

                TaskReminderReportConfiguration dto = objectMapper.readValue(report.getContent(), TaskReminderReportConfiguration.class);
                // Only a non-blank key sets the owner: content with "userKey":"abc" gets owner
                // User("abc"), while a missing, empty or whitespace key leaves whatever owner the
                // typed parse produced.
                if(StringUtils.isNotBlank(userKey)) {
                    dto.setOwner(new User(userKey));
                }

                report.setContent(objectMapper.writeValueAsString(dto));
                report.save();
            } catch (Exception ex) {
                log.error("Can't migrate report configuration " + report.getContent(), ex);
            }
        }
    }

    private void migrateConfigurations(ActiveObjects activeObjects) {
        PluginSettingEntity[] pluginSettings = activeObjects.find(PluginSettingEntity.class, Query.select()
                .where("TYPE = ?", "CONFIGURATION"));

        if (pluginSettings == null) {
            log.info("Configurations, Nothing to migrate for version 4");
            return;
        }
        for (final PluginSettingEntity pluginSetting : pluginSettings) {
            try {
                log.info("Configuration {} for migration", pluginSetting.getID());
                Map map = objectMapper.readValue(pluginSetting.getContent(), Map.class);

                String webhookUrl = (String) map.get("webhookUrl");
                Integer webhookUrlId = (Integer) map.get("webhookUrlId");

                Configuration dto = objectMapper.readValue(pluginSetting.getContent(), Configuration.class);
                // The legacy tag value becomes the space key; when tag is absent this sets null.
                dto.setSpaceKey((String) map.get("tag"));

                BaseDestination destination = new BaseDestination();
                destination.setUrl(webhookUrl);
                destination.setUrlId(webhookUrlId);
                // A stored URL ID takes precedence: {"webhookUrlId":7} gives urlId 7 with useUrl
                // false, while a URL with no ID gives useUrl true.
                destination.setUseUrl(webhookUrlId == null);
                // Destinations are replaced only when at least one legacy webhook key exists;
                // otherwise the deserialized destinations stay.
                if (map.containsKey("webhookUrl") || map.containsKey("webhookUrlId")) dto.setDestinations(Collections.singletonList(destination));

                // The filter conversion runs only when the typed model has both a configuration
                // and a filters object to write into.
                if(dto.getConfiguration() != null && dto.getConfiguration().getFilters() != null) {
                    NotificationFilters filters = dto.getConfiguration().getFilters();

                    // Old filters stored plain user keys; convert them to User objects
                    Map filtersMap = (Map) Optional.ofNullable(map.get("configuration"))
                            .map(o -> ((Map) o).get("filters"))
                            .orElse(new HashMap<>());

                    // A missing configuration or filters object in the raw map falls back to an
                    // empty map, so both key lists then come out empty.
                    List<String> includeUserKeys = (List<String>) Optional.ofNullable(filtersMap.get("includeUserKeys")).orElse(new ArrayList<>());
                    List<String> excludeUserKeys = (List<String>) Optional.ofNullable(filtersMap.get("excludeUserKeys")).orElse(new ArrayList<>());

                    // The user lists are always overwritten: includeUserKeys ["a","b"] yields
                    // [User("a"), User("b")], and an absent key yields an empty list rather than
                    // keeping the parsed value.
                    filters.setIncludeUsers(includeUserKeys.stream().map(s -> new User(s)).collect(Collectors.toList()));
                    filters.setExcludeUsers(excludeUserKeys.stream().map(s -> new User(s)).collect(Collectors.toList()));
                }

                pluginSetting.setContent(objectMapper.writeValueAsString(dto));
                pluginSetting.save();
            } catch (Exception ex) {
                log.error("Can't migrate configuration " + pluginSetting.getContent(), ex);
            }
        }
    }

}
