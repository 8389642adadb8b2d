/*
 * Returns the signed-in user's identity, onboarding state and feature flags, and stores that
 * user's onboarding checklist. get builds a MeResponse from the user's stored settings and falls
 * back to a default three-item checklist when none is stored. It then adds flags for question
 * support and inline tasks, followed by the server properties from the global settings.
 * saveOnboarding loads the settings record, or creates one keyed and tagged by the user key,
 * replaces only its onboarding part and saves it. Both methods read the user's key from the
 * thread-local, so they expect an authenticated request.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.MeResponse;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;
import com.velnezo.confluence.microsoftteams.notifier.model.UserOnboarding;
import com.velnezo.confluence.microsoftteams.notifier.model.UserOnboardingItem;
import com.velnezo.confluence.microsoftteams.notifier.model.UserSettings;
import com.velnezo.confluence.microsoftteams.notifier.report.taskremind.InlineTaskServiceHolder;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.confluence.microsoftteams.notifier.services.UserSettingsService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Path( "me" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
@Component
@Slf4j
@SuppressWarnings( "unused" )
public final class MeController {

    private final UserSettingsService userSettingsService;

    private final PluginAccessor pluginAccessor;

    private final InlineTaskServiceHolder inlineTaskServiceHolder;

    private final GlobalSettingsService globalSettingsService;

    @Inject
    public MeController( UserSettingsService userSettingsService, @ComponentImport PluginAccessor pluginAccessor,
                         InlineTaskServiceHolder inlineTaskServiceHolder, GlobalSettingsService globalSettingsService ) {
        this.userSettingsService = userSettingsService;
        this.pluginAccessor = pluginAccessor;
        this.inlineTaskServiceHolder = inlineTaskServiceHolder;
        this.globalSettingsService = globalSettingsService;
    }

    @GET
    @SuppressWarnings( "unused" )
    public MeResponse get() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        String userKey = confluenceUser.getKey().getStringValue();
        MeResponse result = new MeResponse();
        result.setUserKey( userKey );
        result.setUsername( confluenceUser.getFullName() );
        UserSettings userSettings = userSettingsService.getByKey( userKey );
        // These defaults apply when no settings are stored: not completed, and an empty list that
        // the check below fills.
        boolean isCompleted = false;
        List<UserOnboardingItem> items = new ArrayList<>();
        if ( userSettings != null ) {
            UserOnboarding onboarding = userSettings.getOnboarding();
            isCompleted = onboarding.isCompleted();
            items = onboarding.getItems();
        }
        // An empty stored list is handled like missing settings: three unchecked default items
        // with ids 1, 2 and 3 are added.
        if ( items.size() == 0 ) {
            items.add( new UserOnboardingItem( false, "Check the documentation. Can be found <a href=\"https://docs.example/MTCC/" +
                    "microsoft-teams-confluence-connector-server-and-da\" target=\"_blank\" class=\"text-link\">here</a>", "1" ) );
            items.add( new UserOnboardingItem( false, "Setup the first rule", "2" ) );
            items.add( new UserOnboardingItem( false, "Help a colleague to setup the first rule", "3" ) );
        }
        // Items and the completion flag are copied onto the response's own onboarding object.
        result.getOnboarding().setItems( items );
        result.getOnboarding().setCompleted( isCompleted );

        Map<String, String> values = result.getSettings().getValues();

        // If probing the question module fails, the error is only logged, and the key is left out
        // of the map rather than set to false.
        try {
            values.put( "confluence.questions.support",
                    Boolean.toString( pluginAccessor.isPluginModuleEnabled( QuestionType.QUESTION.getPluginModuleKey() ) ) );
        } catch ( Throwable e ) {
            log.debug( "Could not test Questions plugin", e );
        }
        // Inline task support is reported as true whenever the holder returns a non-null service.
        values.put( "inline.task.enabled", Boolean.toString( inlineTaskServiceHolder.getInlineTaskService() != null ) );
        // Server properties are added last, so any key they share with the two flags above
        // replaces that flag's value.
        values.putAll( globalSettingsService.getServerProperties() );

        return result;
    }

    @POST
    @Path( "/onboarding" )
    @SuppressWarnings( "unused" )
    public UserOnboarding saveOnboarding( UserOnboarding onboarding ) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        String userKey = confluenceUser.getKey().getStringValue();

        UserSettings userSettings = userSettingsService.getByKey( userKey );
        // On a user's first save, both key and tag are set to the user key, which is the key the
        // later getByKey calls look up.
        if ( userSettings == null ) {
            userSettings = new UserSettings();
            userSettings.setKey( userKey );
            userSettings.setTag( userKey );
        }

        // Only the onboarding part is replaced; the rest of an existing record is saved unchanged.
        userSettings.setOnboarding( onboarding );

        // The reply uses the instance returned by save, not the object built above.
        userSettings = userSettingsService.save( userSettings );

        return userSettings.getOnboarding();
    }

}
