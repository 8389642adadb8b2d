/*
 * Stores and reads one Azure DevOps configuration per Confluence user, using the user key as the
 * repository tag. Reads and deletes fall back to the current user when no key is given. A save
 * resolves the owner and checks that the caller is that user or a Confluence administrator. It
 * then validates against the global settings and merges the new object with any stored record
 * before handing it to the repository. The no-argument get used by macros returns the current
 * user's record without a permission check.
 */
package com.velnezo.confluence.azure.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.velnezo.confluence.azure.ao.AzureDevOpsConfigurationRepository;
import com.velnezo.confluence.azure.model.AzureDevOpsConfiguration;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.confluence.common.service.MacroConfigurationService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class AzureDevOpsPersonalConfigurationService
        implements MacroConfigurationService<AzureDevOpsConfiguration> {

    /**
     * Set from velnezo.dev.mode at construction, and false when the property is absent.
     */
    private boolean isDevMode = false;
    private final AzureDevOpsConfigurationRepository configurationRepository;
    private final PermissionManager permissionManager;
    private final AzureGlobalSettingsService globalSettingsService;

    @Autowired
    public AzureDevOpsPersonalConfigurationService(AzureDevOpsConfigurationRepository configurationRepository,
                                                   PermissionManager permissionManager,
                                                   AzureGlobalSettingsService globalSettingsService,
                                                   Environment environment) {
        this.configurationRepository = configurationRepository;
        this.permissionManager = permissionManager;

        isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);

        this.globalSettingsService = globalSettingsService;
    }

    /**
     * A blank or null key means the current user, so the permission check that follows always
     * passes for the caller's own record.
     */
    public AzureDevOpsConfiguration get(String userKey, boolean checkPermissions) {
        if (StringUtils.isBlank(userKey)) {
            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
            userKey = confluenceUser.getKey().getStringValue();
        }

        if (checkPermissions) {
            checkPermissions(userKey);
        }

        // When nothing is stored for the key, the result is a default marked PERSONAL. Callers
        // such as delete and save test getId() to tell a stored record from that default.
        AzureDevOpsConfiguration configuration = configurationRepository.getByTag(userKey)
                .stream()
                .findFirst()
                .orElse(getDefaultConfiguration());

        if (isDevMode && StringUtils.isBlank(configuration.getConfiguration().getOrganization())) {
            configuration.getConfiguration().setOrganization("ExampleOrganization");
        }

        return configuration;
    }

    public AzureDevOpsConfiguration delete(String userKey) {
        // Runs the ownership check, so a user can delete another user's configuration only as a
        // Confluence administrator.
        AzureDevOpsConfiguration saved = get(userKey, AbstractConfigurationService.CHECK_PERMISSIONS);

        //if saved configuration exists - delete it
        if (saved.getId() != null) {
            // Returns whatever the repository returns for the deleted record. The null below means
            // nothing was stored.
            return configurationRepository.delete(saved.getId());
        }
        //else - do nothing
        return null;
    }

    public AzureDevOpsConfiguration save(AzureDevOpsConfiguration configuration) {
        if (StringUtils.isBlank(configuration.getUserKey())) {
            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
            configuration.setUserKey(confluenceUser.getKey().getStringValue());
        }

        // Checked before validation, so a caller without rights gets the permission error rather
        // than a validation message.
        checkPermissions(configuration.getUserKey());

        validate(configuration);

        // Permissions were already checked above, so the lookup of the stored record skips them.
        AzureDevOpsConfiguration saved = get(configuration.getUserKey(), AbstractConfigurationService.DO_NOT_CHECK_PERMISSIONS);

        //In case we have saved configuration - update it
        if (saved.getId() != null) {
            // Copying the stored id means the object handed to the repository carries the id of
            // this user's existing record.
            configuration.setId(saved.getId());
        }

        // Runs after the id is copied and before saving, so a masked token is swapped for the
        // stored one. With no stored record, the token comes from the default object.
        processMask(configuration, saved);

        return configurationRepository.save(configuration);
    }

    protected void processMask(AzureDevOpsConfiguration newConfiguration, AzureDevOpsConfiguration existingConfiguration) {
        AzureDevOpsGlobalConfigurationService.doProcessMask(newConfiguration, existingConfiguration);
    }

    protected void validate(AzureDevOpsConfiguration configuration) {
        AzureGlobalSettings globalSettings = globalSettingsService.get(AbstractConfigurationService.DO_NOT_CHECK_PERMISSIONS);
        // Personal configurations can be switched off globally, and then every save that passed
        // the permission check fails here, whatever its content.
        if (!globalSettings.isAllowPersonal()) {
            throw new RuntimeException("Contact your administrator. Personal configurations are forbidden");
        }

        // Same field rules as the global service: a switch that is on requires a non-blank value
        // for its field.
        if (configuration.getConfiguration().isUseBaseUrl() &&
                StringUtils.isBlank(configuration.getConfiguration().getBaseUrl())) {
            throw new RuntimeException("Base URL must be specified");
        }

        if (configuration.getConfiguration().isUseOrganization() &&
                StringUtils.isBlank(configuration.getConfiguration().getOrganization())) {
            throw new RuntimeException("Organization must be specified");
        }

        // Set last, so only objects that passed every check are marked PERSONAL.
        configuration.setLevel(AzureDevOpsConfiguration.Level.PERSONAL);
    }

    public AzureDevOpsConfiguration getDefaultConfiguration() {
        AzureDevOpsConfiguration configuration = new AzureDevOpsConfiguration();
        configuration.setLevel(AzureDevOpsConfiguration.Level.PERSONAL);
        return configuration;
    }

    /**
     * Passes when the caller owns the key or is a Confluence administrator. For example, user A
     * saving with user B's key succeeds only if A is an administrator.
     */
    private void checkPermissions(String userKey) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!confluenceUser.getKey().getStringValue().equals(userKey) &&
                !permissionManager.isConfluenceAdministrator(confluenceUser)) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }

    @Override
    public AzureDevOpsConfiguration get() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // No permission check is needed because the key is the caller's own.
        return get(confluenceUser.getKey().getStringValue(), AbstractConfigurationService.DO_NOT_CHECK_PERMISSIONS);
    }
}
