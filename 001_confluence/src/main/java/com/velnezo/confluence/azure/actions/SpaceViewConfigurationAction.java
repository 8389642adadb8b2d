/*
 * Backs a space-administration page that lists the configurations saved for one space. The space
 * comes from the SpaceAdminAction base and is shared by isPermitted and getConfigurations.
 * isPermitted checks the caller's right to administer that space, and getConfigurations queries by
 * the space key at SPACE level. The license and base-URL getters serve the view, and execute
 * always returns SUCCESS.
 */
package com.velnezo.confluence.azure.actions;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.service.AzureConfigurationService;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.model.ConfigurationLevel;

import java.util.List;

public class SpaceViewConfigurationAction extends SpaceAdminAction {

    private final PermissionManager                 permissionManager;
    private final WebResourceUrlProvider            webResourceUrlProvider;
    private final LicenseManager                    licenseManager;
    private final AzureConfigurationService         configurationService;

    public SpaceViewConfigurationAction(@ComponentImport PermissionManager permissionManager,
                                    @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                    LicenseManager licenseManager,
                                    AzureConfigurationService configurationService) {
        this.permissionManager = permissionManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.licenseManager = licenseManager;
        this.configurationService = configurationService;
    }

    public boolean isPermitted() {
        // Checks ADMINISTER against the action's own space rather than globally, so a space admin
        // passes here without being a site admin.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space);
    }

    public List<AzureConfiguration> getConfigurations() {
        // The space key is the tag that AzureConfigurationConverter.getTag writes for SPACE-level
        // configurations, so the lookup returns exactly this space's rows.
        return this.configurationService.getByTag(space.getKey(), ConfigurationLevel.SPACE.toString());
    }

    public boolean isLicenseValid() {
        return licenseManager.isLicensed();
    }

    public String getBaseUrl() {
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public String execute() {
        // Returns SUCCESS without loading anything; the template reads data and permission through
        // the getters.
        return SUCCESS;
    }
}
