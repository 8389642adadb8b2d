package com.velnezo.confluence.microsoftteams.notifier.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

class ViewActionsTest {

    private final PermissionManager permissionManager = mock(PermissionManager.class);
    private final PluginLicenseManager pluginLicenseManager = mock(PluginLicenseManager.class);
    private final LicenseManager licenseManager = new LicenseManager(pluginLicenseManager, environment());
    private final ConfluenceUser alice = mock(ConfluenceUser.class);

    private static Environment environment() {
        Environment environment = mock(Environment.class);
        when(environment.getProperty("velnezo.dev.mode", Boolean.class, false)).thenReturn(false);
        return environment;
    }

    @AfterEach
    void signOut() {
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void theSpacePageIsForTheSpaceAdministratorsOnly() {
        Space dev = mock(Space.class);
        Space ops = mock(Space.class);
        when(permissionManager.hasPermission(alice, Permission.ADMINISTER, dev)).thenReturn(true);
        ViewConfigurationSpaceAction action = new ViewConfigurationSpaceAction(permissionManager, licenseManager, mock(WebResourceUrlProvider.class));
        AuthenticatedUserThreadLocal.set(alice);

        action.setSpace(dev);
        assertTrue(action.isPermitted());
        action.setSpace(ops);
        assertFalse(action.isPermitted());
        assertFalse(new ViewGetStartedAction(permissionManager, licenseManager).isPermitted());
    }

    @Test
    void withoutALicenceThePagesSayItIsNotFound() {
        when(pluginLicenseManager.getLicense()).thenReturn(Option.none());
        ViewConfigurationAction action = new ViewConfigurationAction(permissionManager, mock(WebResourceUrlProvider.class), licenseManager);

        assertFalse(action.isLicenseValid());
        assertEquals(LicenseManager.NotificationType.ERROR, action.getLicenseNotifications().get(0).getType());
        assertTrue(action.getLicenseNotifications().get(0).getMessage().contains("is not found"));
    }
}
