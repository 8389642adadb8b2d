/*
 * Backs a user-profile page that lists the signed-in user's personal configurations. The view
 * reads data through the getters: getConfigurations looks up rows tagged with the current user's
 * key at PERSONAL level, isLicenseValid reports the license state, and getBaseUrl gives an
 * absolute base URL for building links. execute does no work of its own.
 */
package com.velnezo.confluence.azure.actions;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.service.AzureConfigurationService;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.model.ConfigurationLevel;

import java.util.List;

public class PersonalViewConfigurationAction extends AbstractUserProfileAction {

    private final PermissionManager                 permissionManager;
    private final WebResourceUrlProvider            webResourceUrlProvider;
    private final LicenseManager                    licenseManager;
    private final AzureConfigurationService         configurationService;

    public PersonalViewConfigurationAction(@ComponentImport PermissionManager permissionManager,
                                    @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                    LicenseManager licenseManager,
                                    AzureConfigurationService configurationService) {
        this.permissionManager = permissionManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.licenseManager = licenseManager;
        this.configurationService = configurationService;
    }

    public List<AzureConfiguration> getConfigurations() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Uses the user key as the tag because AzureConfigurationConverter.getTag stores PERSONAL
        // configurations under that key, so only this user's rows match. The lookup expects an
        // authenticated user on the thread, since the key is read straight off the result of
        // get().
        return this.configurationService.getByTag(user.getKey().getStringValue(), ConfigurationLevel.PERSONAL.toString());
    }
    
    public boolean isLicenseValid() {
        return licenseManager.isLicensed();
    }

    public String getBaseUrl() {
        // ABSOLUTE mode yields a URL that includes scheme and host, so links built from it resolve
        // the same on any page that renders it.
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public String execute() {
        // Always succeeds; the data is pulled later by the template through the getters above.
        return SUCCESS;
    }
}
