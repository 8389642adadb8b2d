package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.confluence.common.component.AbstractConfluenceUserSurveyManager;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralRecordValidator;
import com.velnezo.v2.ao.impl.UserSurveyRepository;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The notifier's survey data; also the installation's tenant id provider (statistics).
 */
@Component
public class UserSurveyManager extends AbstractConfluenceUserSurveyManager {

    private static final String PLUGIN_SETTINGS_KEY = "microsoft.teams.plugin.settings";
    private static final String CLIENT_KEY = "microsoft.teams.client.key";

    @Inject
    public UserSurveyManager(@ComponentImport ApplicationProperties applicationProperties,
                             @ComponentImport PluginLicenseManager pluginLicenseManager,
                             @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                             @ComponentImport PluginAccessor pluginAccessor,
                             UserSurveyRepository userSurveyRepository,
                             GeneralRecordValidator recordValidator,
                             @ComponentImport UserAccessor userAccessor) {
        super(applicationProperties, pluginLicenseManager, pluginSettingsFactory, pluginAccessor, userSurveyRepository, recordValidator, userAccessor);
    }

    /**
     * The base class is given CLIENT_KEY as the tenant key and PLUGIN_SETTINGS_KEY as the settings
     * key, both fixed strings. Changing either makes the base class look under a different key.
     */
    @Override
    protected String getTenantKey() {
        return CLIENT_KEY;
    }

    @Override
    protected String getPluginSettingsKey() {
        return PLUGIN_SETTINGS_KEY;
    }

    @Override
    protected String getPluginKey() {
        return "confluence-microsoft-teams-connector";
    }
}
