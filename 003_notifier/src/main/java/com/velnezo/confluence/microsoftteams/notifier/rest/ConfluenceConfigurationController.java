/*
 * Serves JSON REST endpoints under the configurations path for listing, saving and deleting
 * notification rules, testing a destination webhook URL, and listing the spaces and event types
 * the rule editor can offer. Each endpoint either reads the current user from the Confluence
 * thread-local or hands the request straight to an injected service, and no state is kept between
 * requests beyond the final service references. The space listing merges spaces resolved from the
 * repositories with space keys named in the global settings into one sorted map. The event-type
 * list grows with whichever optional plugins or modules are enabled when the request arrives.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.components.ComponentProvider;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.DecoratorSpace;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;
import com.velnezo.confluence.microsoftteams.notifier.services.ConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.util.SpaceUtils;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.UrlTestResponse;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Path( "configurations" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
@Slf4j
@Component
@SuppressWarnings( "unused" )
public class ConfluenceConfigurationController {

    private final ConfigurationServiceImpl configurationService;

    private final SpaceManager spaceManager;

    private final PermissionManager permissionManager;

    private final PluginAccessor pluginAccessor;

    private final GlobalSettingsService globalSettingsService;

    // Fetched once from the component provider at construction and passed to every SpaceUtils
    // built in getSpaces.
    private final List<PluginRepository<? extends PluginEntity>> repositories;

    // Assigned only in the constructor and used only by testWebhookUrl.
    private UrlConfigurationServiceImpl urlConfigurationService;

    @Inject
    public ConfluenceConfigurationController( ConfigurationServiceImpl configurationService, UrlConfigurationServiceImpl urlConfigurationService,
                                              GlobalSettingsService globalSettingsService, @ComponentImport SpaceManager spaceManager,
                                              @ComponentImport PermissionManager permissionManager,
                                              @ComponentImport PluginAccessor pluginAccessor,
                                              ComponentProvider componentProvider) {
        this.configurationService = configurationService;
        this.urlConfigurationService = urlConfigurationService;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.pluginAccessor = pluginAccessor;
        this.globalSettingsService = globalSettingsService;
        // The provider is asked once here, and every getSpaces call reuses this same list.
        this.repositories = componentProvider.getRepositories();
    }

    @GET
    @Path( "/spaces" )
    public List<DecoratorSpace> getSpaces( @QueryParam( "currentSpaceKey" ) String currentSpaceKey ) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        List<DecoratorSpace> spaces = new ArrayList<>();
        // Without a current space key, the reply covers every space gathered from the repositories
        // plus those named in the global allowed, ignored and view-restricted lists. With a key,
        // it holds at most that one space.
        if ( currentSpaceKey == null ) {
            // A TreeMap keeps entries sorted and unique by whatever key fillUpSpaces uses, so a
            // space named in several lists still yields a single entry.
            Map<String, DecoratorSpace> result = new TreeMap<>();
            SpaceUtils spaceUtils = new SpaceUtils( spaceManager, repositories );
            spaceUtils.fillUpSpaces( result );

            // Settings are read once, and their three key lists are merged into the same map after
            // the repository-derived spaces.
            ConfluenceGlobalSettings globalSettings = globalSettingsService.get( false );
            spaceUtils.fillUpSpaces( globalSettings.getAllowedKeys(), result );
            spaceUtils.fillUpSpaces( globalSettings.getIgnoredKeys(), result );
            spaceUtils.fillUpSpaces( globalSettings.getSpacesWhereAllowedNotificationsForViewRestrictedContent(), result );
            spaces.addAll( result.values() );
        } else {
            Space space = spaceManager.getSpace( currentSpaceKey );

            // A user without view permission on the requested space gets an empty list rather than
            // an error.
            if ( permissionManager.hasPermission( confluenceUser, Permission.VIEW, space ) ) {
                spaces.add( new DecoratorSpace( space ) );
            }
        }
        return spaces;
    }

    @GET
    @Path( "/event-types" )
    public Set<Map<String, String>> getSupportedEventTypes() {

        // These base event types are always offered in this order, and the LinkedHashSet built
        // below keeps that insertion order in the response.
        List<Source> supportedEventTypes = new ArrayList<>();
        supportedEventTypes.add( Source.PAGE_CREATED );
        supportedEventTypes.add( Source.PAGE_UPDATED );
        supportedEventTypes.add( Source.PAGE_DELETED );
        supportedEventTypes.add( Source.COMMENT_CREATED );
        supportedEventTypes.add( Source.COMMENT_UPDATED );
        supportedEventTypes.add( Source.BLOGPOST_CREATED );
        supportedEventTypes.add( Source.BLOGPOST_UPDATED );
        supportedEventTypes.add( Source.BLOGPOST_DELETED );
        supportedEventTypes.add( Source.ATTACHMENT_CREATED );
        supportedEventTypes.add( Source.ATTACHMENT_UPDATED );

        // Catching Throwable means a failure while probing this plugin only drops the three
        // calendar event types; the request still succeeds.
        try {
            if ( pluginAccessor.isPluginEnabled( "com.atlassian.confluence.extra.team-calendars" ) ) {
                supportedEventTypes.add( Source.CALENDAR_EVENT_CREATED );
                supportedEventTypes.add( Source.CALENDAR_EVENT_UPDATED );
                supportedEventTypes.add( Source.CALENDAR_EVENT_DELETED );
            }
        } catch ( Throwable e ) {
            log.debug( "Could not test Team Calendars plugin", e );
        }

        // When the whole plugin with this key is enabled, both answer and question events are
        // offered without checking modules. Otherwise each module is probed on its own, so one
        // type can be offered without the other.
        if ( pluginAccessor.isPluginEnabled( "com.elitesoftsp.confluence.tiny.question.answer.plugins" ) ) {
            supportedEventTypes.add( Source.ANSWER_CREATED );
            supportedEventTypes.add( Source.QUESTION_CREATED );
        } else {
            try {
                if ( pluginAccessor.isPluginModuleEnabled( QuestionType.ANSWER.getPluginModuleKey() ) ) {
                    supportedEventTypes.add( Source.ANSWER_CREATED );
                }
            } catch ( Throwable e ) {
                log.debug( "Could not test Answers plugin", e );
            }

            try {
                if ( pluginAccessor.isPluginModuleEnabled( QuestionType.QUESTION.getPluginModuleKey() ) ) {
                    supportedEventTypes.add( Source.QUESTION_CREATED );
                }
            } catch ( Throwable e ) {
                log.debug( "Could not test Questions plugin", e );
            }
        }

        Set<Map<String, String>> result = new LinkedHashSet<>();
        // Each event becomes a two-entry map holding its toString value under type and its getName
        // value under text. Duplicate maps would collapse in the set.
        supportedEventTypes.forEach(eventType -> result.add(Map.of("type", eventType.toString(), "text", eventType.getName())));
        return result;
    }

    @POST
    @Path( "/test-webhook-url" )
    public UrlTestResponse testWebhookUrl( BaseDestination request, @QueryParam( "showDetails" ) boolean showDetails ) {
        // showDetails comes from the query string, and an absent parameter binds to false for this
        // primitive boolean.
        return urlConfigurationService.testUrl( request, showDetails );
    }

    @GET
    @SuppressWarnings( "unused" )
    public List<Configuration> getConfigurations( @QueryParam( "spaceKey" ) String spaceKey ) {
        log.debug( "Getting configurations for spaceKey: " + spaceKey );
        // A null, empty or whitespace-only spaceKey returns every configuration; any other value
        // returns only the configurations tagged with that key.
        return StringUtils.isBlank( spaceKey ) ? configurationService.getAll( true ) :
                configurationService.getByTag( spaceKey, true );
    }

    @POST
    @SuppressWarnings( "unused" )
    public Configuration saveConfiguration( Configuration configuration ) {
        log.debug( "Saving: " + configuration.toString() );

        // The service result is returned as the response, so the caller sees the configuration as
        // saved.
        return configurationService.save( configuration, true );
    }

    @Path( "key/{key}" )
    @DELETE
    @SuppressWarnings( "unused" )
    public Configuration deleteConfigurationByKey( @PathParam( "key" ) String key ) {
        // A null key is rejected with a RuntimeException before the service is reached; otherwise
        // the result of deleteByKey is returned as is.
        if ( key == null )
            throw new RuntimeException( "Id was not supplied." );
        return configurationService.deleteByKey( key );
    }

    // Two DELETE routes coexist here: key/{key} matches two-segment paths, while /{id} takes one
    // segment that must convert to an Integer.
    @Path( "/{id}" )
    @DELETE
    @SuppressWarnings( "unused" )
    public Configuration deleteConfigurationById( @PathParam( "id" ) Integer id ) {
        if ( id == null )
            throw new RuntimeException( "Id was not supplied." );
        return configurationService.delete( id, true );
    }
}
