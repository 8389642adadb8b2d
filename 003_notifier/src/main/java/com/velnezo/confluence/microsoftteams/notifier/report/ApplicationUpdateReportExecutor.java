/*
 * Runs the application update report on the shared executor workflow, wired to the update
 * configuration service, the URL configuration and ApplicationUpdateReportCreator. Payload data
 * comes from the single-argument getPayloadDataByConfiguration overload. After a run, every
 * product and plugin version in the collected payloads is written through AppVersionService before
 * the base postExecute step runs.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.velnezo.confluence.microsoftteams.notifier.model.ApplicationUpdateConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.services.AbstractReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.model.AppVersion;
import com.velnezo.model.VersionPayloadHolder;
import com.velnezo.report.AppVersionReportExecutor;
import com.velnezo.service.impl.AppVersionService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ApplicationUpdateReportExecutor
        extends AbstractReportExecutor<ApplicationUpdateConfiguration, VersionPayloadHolder>
        implements AppVersionReportExecutor<ApplicationUpdateConfiguration> {

    /**
     * Exposed through a Lombok getter, and saveVersions reaches the service through that getter.
     */
    @Getter
    protected final AppVersionService appVersionService;

    @Autowired
    public ApplicationUpdateReportExecutor(AbstractReportConfigurationService<ApplicationUpdateConfiguration> configurationService,
                                           UrlConfigurationServiceImpl urlConfigurationService,
                                           ApplicationUpdateReportCreator reportCreator,
                                           AppVersionService appVersionService) {
        super(configurationService, urlConfigurationService, reportCreator);
        this.appVersionService = appVersionService;
    }

    @Override
    protected VersionPayloadHolder getPayloadDataByConfiguration(ApplicationUpdateConfiguration configuration, Date date) {
        return getPayloadDataByConfiguration(configuration);
    }

    @Override
    protected void postExecute(Map<ApplicationUpdateConfiguration, VersionPayloadHolder> dataPerConfiguration,
                               List<ApplicationUpdateConfiguration> configurations,
                               List<ApplicationUpdateConfiguration> errorConfigurations) {
        // Versions are saved for every payload in the map, products before plugins. Only then does
        // the base postExecute run with the same three arguments.
        dataPerConfiguration.values().forEach(payloadHolder -> {
            saveVersions(payloadHolder.getProductVersions());
            saveVersions(payloadHolder.getPluginVersions());
        });
        super.postExecute(dataPerConfiguration,configurations, errorConfigurations);
    }

    /**
     * Null or empty lists are skipped. For each version, the record stored under the same key is
     * looked up; when one exists, its id is copied onto the version before saving, so the save
     * carries that stored id. If two payloads hold the same key, the second lookup finds the
     * record from the first save.
     */
    private void saveVersions(List<AppVersion> versions) {
        if (CollectionUtils.isEmpty(versions)) {
            return;
        }
        versions.forEach(version -> {
            AppVersion existingVersion = getAppVersionService().get(version.getKey());
            if (existingVersion != null) {
                version.setId(existingVersion.getId());
            }
            getAppVersionService().save(version);
        });
    }

    public Logger getLog() {
        return log;
    }

}
