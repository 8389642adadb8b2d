/*
 * Space-level counterpart of the global configuration action. It runs as a SpaceAdminAction and
 * returns SUCCESS on every execute. Permission, license state and the absolute base URL are
 * exposed through getters, and each getter recomputes its value on every call. Only isPermitted
 * differs from the global action: it asks whether the current user holds ADMINISTER on the
 * inherited space field, rather than whether they administer the whole site.
 */
package com.velnezo.confluence.microsoftteams.notifier.actions;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager;

import java.util.List;

import javax.inject.Inject;

public class ViewConfigurationSpaceAction extends SpaceAdminAction {

    private final PermissionManager permissionManager;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final LicenseManager licenseManager;

    @Inject
    public ViewConfigurationSpaceAction(@ComponentImport PermissionManager permissionManager,
                                        LicenseManager licenseManager,
                                        @ComponentImport WebResourceUrlProvider webResourceUrlProvider) {
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    public boolean isPermitted() {
        // space is the field inherited from SpaceAdminAction. The check covers that one space
        // only, so administering a different space gives false.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space);
    }

    public boolean isLicenseValid(){
        return licenseManager.isLicensed();
    }

    public List<LicenseManager.LicenseNotification> getLicenseNotifications(){
        // This is the same LicenseManager list the global screen shows; nothing here filters it by
        // space.
        return licenseManager.getLicenseNotifications();
    }

    public String getHostBaseUrl() {
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    @Override
    public String execute() {
        // Returns SUCCESS whatever isPermitted or the license report; those results are exposed
        // only as getters.
        return SUCCESS;
    }
}
