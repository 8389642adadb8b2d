/*
 * Configures the shared Confluence user survey logic for the Azure DevOps app: the constructor
 * passes the injected Atlassian services, repository and validator to the base class, and the
 * three overrides give it the tenant key, settings key and plugin key it reads.
 */
package com.velnezo.confluence.azure.component;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.confluence.common.component.AbstractConfluenceUserSurveyManager;
import com.velnezo.confluence.common.validation.GeneralRecordValidator;
import com.velnezo.v2.ao.impl.UserSurveyRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AzureUserSurveyManager extends AbstractConfluenceUserSurveyManager {

    /**
     * Key under which the base class keeps this app's plugin settings.
     */
    private static final String PLUGIN_SETTINGS_KEY = "azure.plugin.settings";
    /**
     * Returned as the tenant key, so all survey data for this app is scoped under this one fixed
     * value.
     */
    private static final String CLIENT_KEY = "azure.client.key";

    @Autowired
    public AzureUserSurveyManager(@ComponentImport ApplicationProperties applicationProperties,
                                  @ComponentImport PluginLicenseManager pluginLicenseManager,
                                  @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                  @ComponentImport PluginAccessor pluginAccessor,
                                  UserSurveyRepository userSurveyRepository,
                                  GeneralRecordValidator recordValidator,
                                  @ComponentImport UserAccessor userAccessor) {
        super(applicationProperties, pluginLicenseManager, pluginSettingsFactory, pluginAccessor, userSurveyRepository, recordValidator, userAccessor);
    }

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
        // Plugin key passed to the base class for plugin lookups.
        return "azure-devops-confluence-integration";
    }

}
