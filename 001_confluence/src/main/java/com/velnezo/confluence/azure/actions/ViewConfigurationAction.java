/*
 * Thin page action that receives the permission manager, web-resource URL provider and license
 * manager from the container and hands all three to the shared AbstractViewConfigurationAction.
 * The action adds no behaviour of its own, so every getter and execute path it exposes comes from
 * that base class.
 */
package com.velnezo.confluence.azure.actions;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.actions.AbstractViewConfigurationAction;

import jakarta.inject.Inject;

public class ViewConfigurationAction extends AbstractViewConfigurationAction {
    @Inject
    public ViewConfigurationAction(@ComponentImport PermissionManager permissionManager,
                                    @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                    LicenseManager licenseManager) {
        super(permissionManager, webResourceUrlProvider, licenseManager);
    }
}
