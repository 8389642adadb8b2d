/*
 * Serves the inherited statistics endpoints under /app/statistics, with JSON in and out. It
 * supplies the global administrator check that the base class declares, based on the current
 * user's permissions.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.velnezo.rest.AbstractStatisticsController;
import com.velnezo.statistics.service.StatisticsService;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/app/statistics")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
@Slf4j
public class ConfigurationStatisticsController extends AbstractStatisticsController {

    private final PermissionManager permissionManager;

    // Passes the statistics service to the base class and keeps the permission manager for the
    // administrator check.
    @Autowired
    public ConfigurationStatisticsController(StatisticsService statisticsService,
                                             PermissionManager permissionManager) {
        super(statisticsService);
        this.permissionManager = permissionManager;
    }

    // Allows the request when the current user is either a Confluence administrator or a system
    // administrator; anyone else gets a RuntimeException.
    @Override
    protected void checkGlobalAdminPermissions() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if(!permissionManager.isConfluenceAdministrator(confluenceUser) && !permissionManager.isSystemAdministrator(confluenceUser)) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }
}
