package com.velnezo.confluence.common.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.common.LicenseManager;

/**
 * Base for the get-started page, exposing the same admin and license checks as the configuration
 * action.
 */
public abstract class AbstractViewGetStartedAction extends ConfluenceActionSupport {

    private final PermissionManager permissionManager;
    private final LicenseManager licenseManager;

    public AbstractViewGetStartedAction(@ComponentImport PermissionManager permissionManager,
                                        LicenseManager licenseManager) {
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
    }

    public boolean isPermitted() {
        return permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    public boolean isLicenseValid() {
        return licenseManager.isLicensed();
    }

    @Override
    public String execute() {
        return SUCCESS;
    }
}
