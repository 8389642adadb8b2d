/*
 * Supplies the two Confluence-specific pieces used by the inherited configuration audit logic: the
 * name recorded for the acting user and an administrator check. Both read the user from the
 * current thread's authentication context.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.ao.AuditRepository;
import com.velnezo.confluence.microsoftteams.notifier.components.ConfluenceSettingsManager;
import com.velnezo.service.impl.AbstractConfigurationAuditService;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceConfigurationAuditService extends AbstractConfigurationAuditService {

    private final PermissionManager permissionManager;

    @Inject
    protected ConfluenceConfigurationAuditService(AuditRepository auditRepository, ConfluenceSettingsManager settingsManager,
                                                  @ComponentImport PermissionManager permissionManager) {
        super(auditRepository, settingsManager);
        this.permissionManager = permissionManager;
    }

    protected String getUser() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Requests with no authenticated user are recorded as "Unknown" rather than null.
        return user == null ? "Unknown" : user.getName();
    }

    @Override
    protected void hasUserAdminPermissions() {
        // Only Confluence administrators pass; everyone else, including a request with no user,
        // gets a RuntimeException.
        if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }
}
