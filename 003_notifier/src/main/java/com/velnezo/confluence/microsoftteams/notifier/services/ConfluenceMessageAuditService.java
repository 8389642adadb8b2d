/*
 * Limits what the inherited message audit logic shows and who may see it. filterByUserPermissions
 * keeps only audits whose tag names a space the current user can administer.
 * hasUserAdminPermissions demands a Confluence administrator, and getLimit caps the count at 300
 * entries.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.model.MessageAudit;
import com.velnezo.service.impl.AbstractMessageAuditService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceMessageAuditService extends AbstractMessageAuditService {

    /**
     * Cap returned by getLimit for the number of message audits.
     */
    public static final int MESSAGE_COUNT = 300;
    private final PermissionManager permissionManager;
    private final SpaceManager spaceManager;

    @Inject
    public ConfluenceMessageAuditService(@ComponentImport PermissionManager permissionManager,
                                         @ComponentImport SpaceManager spaceManager,
                                         GlobalSettingsService globalSettingsService) {
        super(globalSettingsService);
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    @Override
    protected List<MessageAudit> filterByUserPermissions(Collection<MessageAudit> messageAudits) {
        // Per-call cache of the permission result for each tag, so each distinct tag costs one
        // space lookup and one check: 300 audits across 3 spaces means 3 checks. It is local, so
        // permission changes show up on the next call.
        Map<String, Boolean> spacesPermissions = new HashMap<>();
        // Read once on the calling thread, before the stream runs, and reused for every tag.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return messageAudits
                .stream()
                .filter(messageAudit -> spacesPermissions.computeIfAbsent(messageAudit.getTag(),
                        s -> {
                            // The audit tag is used as a space key; the boolean result is boxed
                            // and cached, so denied tags are not looked up again either.
                            Space space = spaceManager.getSpace(s);
                            return permissionManager.hasPermission(user, Permission.ADMINISTER, space);
                        }
                ))
                .collect(Collectors.toList());
    }

    @Override
    protected void hasUserAdminPermissions() {
        if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }

    @Override
    protected int getLimit() {
        return MESSAGE_COUNT;
    }
}
