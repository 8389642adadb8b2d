/*
 * Backs the global configuration screen and holds no state of its own beyond three injected
 * services. execute returns SUCCESS on every request. Permission, license and base-URL information
 * is reported only through getters, and each getter works its value out again on every call.
 * isPermitted asks whether the current user administers the whole site, and the two license
 * methods pass straight through to LicenseManager.
 */
package com.velnezo.confluence.microsoftteams.notifier.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager;

import java.util.List;

import javax.inject.Inject;

public class ViewConfigurationAction extends ConfluenceActionSupport {
    
    private final PermissionManager permissionManager;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final LicenseManager licenseManager;
     
    @Inject
    public ViewConfigurationAction(@ComponentImport PermissionManager permissionManager,
                                          @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                          LicenseManager licenseManager) {
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }
    
    public boolean isPermitted() {
        // This is a site-wide administrator check, not a per-space one.
        // ViewConfigurationSpaceAction instead checks ADMINISTER on a single space.
        return permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }
    
    public boolean isLicenseValid(){
        return licenseManager.isLicensed();
    }    

    public List<LicenseManager.LicenseNotification> getLicenseNotifications(){
        return licenseManager.getLicenseNotifications();
    }

    public String getHostBaseUrl() {
        // ABSOLUTE asks for the full base URL, including scheme and host, rather than a path
        // relative to the web context.
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    @Override
    public String execute() {
        // This method does no checks of its own. Permission and license state are exposed only
        // through isPermitted and isLicenseValid.
        return SUCCESS;
    }
}
