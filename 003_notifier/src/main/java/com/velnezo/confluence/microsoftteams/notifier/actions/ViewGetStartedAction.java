/*
 * Backs the getting-started page. It offers the same permission and license getters as the global
 * configuration action but no base URL. execute always returns SUCCESS. isPermitted reports
 * whether the current user is a site administrator, and the two license methods forward to
 * LicenseManager on every call.
 */
package com.velnezo.confluence.microsoftteams.notifier.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager;

import java.util.List;

import javax.inject.Inject;

public class ViewGetStartedAction extends ConfluenceActionSupport {
    
    private final PermissionManager permissionManager;
    private final LicenseManager licenseManager;
     
    @Inject
    public ViewGetStartedAction(@ComponentImport PermissionManager permissionManager,
                                LicenseManager licenseManager) {
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
    }
    
    public boolean isPermitted() {
        // Uses the site administrator check, matching the global configuration screen rather than
        // any per-space permission.
        return permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }
    
    public boolean isLicenseValid(){
        return licenseManager.isLicensed();
    }  

    public List<LicenseManager.LicenseNotification> getLicenseNotifications(){
        return licenseManager.getLicenseNotifications();
    }
   
    @Override
    public String execute() {
        return SUCCESS;
    }
}
