/*
 * Thin page action that receives the permission manager and license manager from the container and
 * passes both to AbstractViewGetStartedAction. Everything the action does comes from that base
 * class.
 */
package com.velnezo.confluence.azure.actions;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.common.LicenseManager;
import com.velnezo.confluence.common.actions.AbstractViewGetStartedAction;

import jakarta.inject.Inject;

public class ViewGetStartedAction extends AbstractViewGetStartedAction {
    @Inject
    public ViewGetStartedAction(@ComponentImport PermissionManager permissionManager,
                                    LicenseManager licenseManager) {
        super(permissionManager, licenseManager);
    }
}
