/*
 * Builds the list of Azure DevOps configurations a macro should try for the current user. It reads
 * the global settings and pushes their cache limits into the REST client. It then adds the user's
 * personal configuration when personal ones are allowed and a stored one has a token. It adds the
 * global configuration unless fallback is off and a personal one was added. When a personal entry
 * is present, it comes before the global one.
 */
package com.velnezo.confluence.azure.service;

import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.AzureDevOpsConfiguration;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.confluence.common.service.MacroConfigurationService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelegateAzureDevOpsConfigurationService
        implements MacroConfigurationService<AzureConfigurationsHolder> {
    private static final Logger log = LoggerFactory.getLogger(DelegateAzureDevOpsConfigurationService.class);

    private final AzureDevOpsPersonalConfigurationService personalConfigurationService;
    private final AzureDevOpsGlobalConfigurationService globalConfigurationService;
    private final AzureGlobalSettingsService globalSettingsService;
    private final CacheableAzureRestClient azureRestClient;

    @Autowired
    public DelegateAzureDevOpsConfigurationService(AzureDevOpsPersonalConfigurationService personalConfigurationService,
                                                   AzureDevOpsGlobalConfigurationService globalConfigurationService,
                                                   AzureGlobalSettingsService globalSettingsService,
                                                   CacheableAzureRestClient azureRestClient) {
        this.personalConfigurationService = personalConfigurationService;
        this.globalConfigurationService = globalConfigurationService;
        this.globalSettingsService = globalSettingsService;
        this.azureRestClient = azureRestClient;
    }

    @Override
    public AzureConfigurationsHolder get() {
        AzureGlobalSettings globalSettings = globalSettingsService.get(AbstractConfigurationService.DO_NOT_CHECK_PERMISSIONS);
        AzureConfigurationsHolder configurationsHolder = new AzureConfigurationsHolder();
        // Called on every get, so changes to the cache settings reach the REST client the next
        // time configurations are resolved.
        azureRestClient.updateCacheConfiguration(globalSettings.getCacheMaxEntries(), globalSettings.getCacheExpirationInSeconds());
        log.debug("Personal tokens allowed: '{}', fallback: '{}'", globalSettings.isAllowPersonal(),
                globalSettings.isFallback());

        //check if we allowed to use personal configurations
        boolean personalSet = false;
        if (globalSettings.isAllowPersonal()) {
            //Adding personal configuration
            AzureDevOpsConfiguration configuration = personalConfigurationService.get();
            // A personal entry counts only if it is stored (non-null id) and has a non-blank
            // token. A saved record with an empty token is ignored, and the global one stays in
            // use.
            personalSet = configuration.getId() != null && StringUtils.isNotBlank(configuration.getConfiguration().getPersonalAccessToken());
            if (personalSet) {
                configurationsHolder.getConfigurations().add(configuration);
            }

            log.debug("Personal configuration is defined {}", personalSet);
        }

        //add global configuration unless a personal one is set and fallback is disabled
        if (!personalSet || globalSettings.isFallback()) {
            log.debug("Global configuration is added");
            configurationsHolder.getConfigurations().add(globalConfigurationService.get());
        } else {
            log.debug("Global configuration is not added");
        }

        // The holder always has one or two entries, because at least one branch above adds a
        // configuration.
        return configurationsHolder;
    }
}
