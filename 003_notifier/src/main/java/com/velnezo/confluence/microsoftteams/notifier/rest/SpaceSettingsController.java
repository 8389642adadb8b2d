/*
 * Returns one space's notification settings to users who administer that space. The space is
 * resolved by key, and unknown spaces and users without space admin permission are rejected with
 * IllegalArgumentException. SpaceSettings is then built from the global settings: whether
 * notifications are allowed for the key, as decided by EventNotifierImpl.isAllowed, and the global
 * URL management value.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.components.EventNotifierImpl;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.SpaceSettings;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component( "SpaceSettingsController" )
@Path( "/space-settings" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
@Slf4j
@SuppressWarnings( "unused" )
public class SpaceSettingsController {

    private final GlobalSettingsService globalSettingsService;

    private final PermissionManager permissionManager;

    private final SpaceManager spaceManager;

    @Inject
    public SpaceSettingsController(GlobalSettingsService globalSettingsService, @ComponentImport PermissionManager permissionManager,
                                   @ComponentImport SpaceManager spaceManager) {
        this.globalSettingsService = globalSettingsService;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    @GET
    @Path( "/{spaceKey}" )
    @SuppressWarnings( "unused" )
    public SpaceSettings get( @PathParam( "spaceKey" ) String spaceKey ) {
        // The user comes from the request thread and is passed to the permission check below.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Space space = spaceManager.getSpace( spaceKey );
        // The space must exist before permission can be checked against it, so an unknown key
        // fails first.
        if ( space == null ) {
            throw new IllegalArgumentException( "Space is not found: " + spaceKey );
        }
        // ADMINISTER permission on the space is required; view permission alone is not enough.
        if ( !permissionManager.hasPermission( user, Permission.ADMINISTER, space ) ) {
            throw new IllegalArgumentException(
                    "ConfluenceUser[key=" + user.getName() + "] does not have permissions for operation" );
        }
        // No per-space record is read here: both returned values are derived from the global
        // settings object fetched on this line.
        ConfluenceGlobalSettings globalSettings = globalSettingsService.get(false);
        return new SpaceSettings( spaceKey, EventNotifierImpl.isAllowed( globalSettings, spaceKey ),
                globalSettings.getUrlManagement() );
    }
}
