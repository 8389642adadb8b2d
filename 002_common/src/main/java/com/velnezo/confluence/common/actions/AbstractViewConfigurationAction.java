package com.velnezo.confluence.common.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.utils.LinkDateTimeFormat;

import java.util.Arrays;
import java.util.List;

/**
 * Base for admin configuration pages; templates read the permission, license, base URL and format
 * getters.
 */
public abstract class AbstractViewConfigurationAction extends ConfluenceActionSupport {

    private final PermissionManager permissionManager;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final LicenseManager licenseManager;

    public AbstractViewConfigurationAction(@ComponentImport PermissionManager permissionManager,
                                           @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                           LicenseManager licenseManager) {
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    public boolean isPermitted() {
        // Only Confluence administrators are permitted; an anonymous user yields whatever the
        // permission manager returns for no user.
        return permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    public boolean isLicenseValid() {
        return licenseManager.isLicensed();
    }

    public String getHostBaseUrl() {
        // Absolute form so links built from it work outside the current page context.
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public List<LinkDateTimeFormat> getDateTimeFormats() {
        return Arrays.asList(LinkDateTimeFormat.values());
    }

    @Override
    public String execute() {
        return SUCCESS;
    }
}
