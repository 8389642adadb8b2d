/*
 * Manages the single Azure DevOps configuration that applies to all spaces, built on the shared
 * configuration base class. A read looks up the record stored under the all-spaces tag and falls
 * back to a fresh default. The overridden hooks carry a masked access token over from the stored
 * record and reject incomplete connection settings before marking the object as global. The
 * personal service calls the static mask helper too, so both levels handle the token mask the same
 * way.
 */
package com.velnezo.confluence.azure.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.azure.ao.AzureDevOpsConfigurationRepository;
import com.velnezo.confluence.azure.model.AzureDevOpsConfiguration;
import com.velnezo.confluence.common.service.AbstractConfigurationService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class AzureDevOpsGlobalConfigurationService extends AbstractConfigurationService<AzureDevOpsConfiguration> {
    /**
     * Read once from the velnezo.dev.mode property at construction, and false when the property is
     * absent.
     */
    private boolean isDevMode = false;

    @Autowired
    public AzureDevOpsGlobalConfigurationService(AzureDevOpsConfigurationRepository configurationRepository,
                                                 @ComponentImport PermissionManager permissionManager, Environment environment) {
        super(configurationRepository, permissionManager);

        isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
    }


    @Override
    public AzureDevOpsConfiguration get(boolean checkPermissions) {
        if (checkPermissions) {
            checkAdminPermissions();
        }

        // orElse evaluates its argument eagerly, so a default object is built on every call even
        // when a stored record exists. If several records share the tag, only the first one the
        // repository returns is used.
        AzureDevOpsConfiguration configuration = configurationRepository.getByTag(AzureDevOpsConfiguration.ALL_SPACES)
                .stream()
                .findFirst()
                .orElse(getDefaultConfiguration());

        // In dev mode a blank organization is filled in on the returned object, so dev-mode
        // callers do not receive an empty organization.
        if (isDevMode && StringUtils.isBlank(configuration.getConfiguration().getOrganization())) {
            configuration.getConfiguration().setOrganization("ExampleOrganization");
        }

        return configuration;
    }

    @Override
    public AzureDevOpsConfiguration getDefaultConfiguration() {
        return new AzureDevOpsConfiguration();
    }

    @Override
    protected void processMask(AzureDevOpsConfiguration newConfiguration, AzureDevOpsConfiguration existingConfiguration) {
        doProcessMask(newConfiguration, existingConfiguration);
    }

    protected static void doProcessMask(AzureDevOpsConfiguration newConfiguration, AzureDevOpsConfiguration existingConfiguration) {
        // A token equal to the mask is replaced by the stored token, so the mask text itself is
        // not kept as the token.
        if (TOKEN_MASK.equals(newConfiguration.getConfiguration().getPersonalAccessToken())) {
            newConfiguration.getConfiguration().setPersonalAccessToken(existingConfiguration.getConfiguration().getPersonalAccessToken());
        }
    }

    @Override
    protected void validate(AzureDevOpsConfiguration configuration) {
        // Each switch demands its field only when it is on. For example, useBaseUrl true with a
        // base URL of "   " fails, while useBaseUrl false with an empty URL passes.
        if (configuration.getConfiguration().isUseBaseUrl() &&
                StringUtils.isBlank(configuration.getConfiguration().getBaseUrl())) {
            throw new RuntimeException("Base URL must be specified");
        }

        if (configuration.getConfiguration().isUseOrganization() &&
                StringUtils.isBlank(configuration.getConfiguration().getOrganization())) {
            throw new RuntimeException("Organization must be specified");
        }

        // The level is set only after both checks pass, so a rejected object keeps its incoming
        // level.
        configuration.setLevel(AzureDevOpsConfiguration.Level.GLOBAL);
    }
}
