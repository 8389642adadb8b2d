/*
 * Backs the administration screens for event-notification configurations over REST, with JSON in
 * and out. It lists spaces to choose from and reports which event types can be subscribed to,
 * given the plugins currently enabled. It also sends a test message to a webhook URL, and lists,
 * saves and deletes configurations through the configuration service. The space listing and the
 * webhook test both read the global settings. The webhook test also resolves managed URLs through
 * the URL configuration service before it validates and sends.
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
import com.atlassian.user.User;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.component.SendPayloadTask;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.components.ComponentProvider;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfigurationRule;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.DecoratorSpace;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;
import com.velnezo.confluence.microsoftteams.notifier.model.TestWebhookUrlRequest;
import com.velnezo.confluence.microsoftteams.notifier.model.TestWebhookUrlResponse;
import com.velnezo.confluence.microsoftteams.notifier.model.UrlConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.services.ConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.util.SpaceUtils;
import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.model.UrlManagement;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.util.TeamsPayloadUtils;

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

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Administration REST API to retrieve, insert, update or delete configurations.
 */
@Path("configuration")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
@Slf4j
public final class ConfigurationController {

    // Handed to the configuration service on every list, save and id-based delete, so the service
    // is asked to enforce the caller's permissions.
    private static final boolean CHECK_PERMISSIONS = true;

    private final ConfigurationServiceImpl configurationService;

    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final PluginAccessor pluginAccessor;
    private final UrlConfigurationServiceImpl urlConfigurationService;
    private final GlobalSettingsService globalSettingsService;
    // Obtained once from the component provider and handed to SpaceUtils whenever all spaces are
    // listed.
    private final List<PluginRepository<? extends PluginEntity>> repositories;

    @Inject
    public ConfigurationController(ConfigurationServiceImpl configurationService,
            UrlConfigurationServiceImpl urlConfigurationService,
            GlobalSettingsService globalSettingsService,
            ComponentProvider componentProvider,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport PluginAccessor pluginAccessor) {
        this.configurationService = configurationService;
        this.urlConfigurationService = urlConfigurationService;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.pluginAccessor = pluginAccessor;
        this.globalSettingsService = globalSettingsService;
        this.repositories = componentProvider.getRepositories();
    }

    // Without currentSpaceKey, returns the spaces gathered by SpaceUtils plus those named in the
    // global settings' allowed, ignored and view-restricted lists, de-duplicated and sorted by the
    // map's string key. With a key, returns only that space, or an empty list when the current
    // user cannot view it.
    @GET
    @Path("/spaces")
    public List<DecoratorSpace> getSpaces(@QueryParam("currentSpaceKey") String currentSpaceKey) {

        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        final List<DecoratorSpace> spaces = new ArrayList<>();
        if (currentSpaceKey == null) {
            final Map<String, DecoratorSpace> result = new TreeMap<>();
            SpaceUtils spaceUtils = new SpaceUtils(spaceManager, repositories);
            spaceUtils.fillUpSpaces(result);
            ConfluenceGlobalSettings globalSettings = globalSettingsService.get(false);

            // The settings' key lists add spaces to the same map, so a space named there appears
            // once even if SpaceUtils already added it.
            spaceUtils.fillUpSpaces(globalSettings.getAllowedKeys(), result);
            spaceUtils.fillUpSpaces(globalSettings.getIgnoredKeys(), result);
            spaceUtils.fillUpSpaces(globalSettings.getSpacesWhereAllowedNotificationsForViewRestrictedContent(), result);

            spaces.addAll(result.values());
        }else {
            Space space = spaceManager.getSpace(currentSpaceKey);
            if ( permissionManager.hasPermission(confluenceUser, Permission.VIEW, space) ) {
                spaces.add(new DecoratorSpace(space));
            }
        }

        return spaces;
    }

    // Builds the list in a fixed order: page, comment, blog post and attachment events always,
    // then calendar and question-and-answer events only when the plugins that provide them are
    // enabled. Each entry becomes a map with the enum constant under "type" and its display name
    // under "text". The LinkedHashSet keeps that order and drops duplicate entries.
    @GET
    @Path("/event-types")
    public Set<Map<String, String>> getSupportedEventTypes() {

        final List<Source> supportedEventTypes = new ArrayList<>();

        supportedEventTypes.add(Source.PAGE_CREATED);
        supportedEventTypes.add(Source.PAGE_UPDATED);
        supportedEventTypes.add(Source.PAGE_DELETED);
        supportedEventTypes.add(Source.COMMENT_CREATED);
        supportedEventTypes.add(Source.COMMENT_UPDATED);

        supportedEventTypes.add(Source.BLOGPOST_CREATED);
        supportedEventTypes.add(Source.BLOGPOST_UPDATED);
        supportedEventTypes.add(Source.BLOGPOST_DELETED);

        supportedEventTypes.add(Source.ATTACHMENT_CREATED);
        supportedEventTypes.add(Source.ATTACHMENT_UPDATED);

        // Throwable is caught, so a failure while probing the calendar plugin only leaves out its
        // events instead of failing the whole request.
        try {
            if (pluginAccessor.isPluginEnabled("com.atlassian.confluence.extra.team-calendars")) {
                supportedEventTypes.add(Source.CALENDAR_EVENT_CREATED);
                supportedEventTypes.add(Source.CALENDAR_EVENT_UPDATED);
                supportedEventTypes.add(Source.CALENDAR_EVENT_DELETED);
            }
        } catch(Throwable e) {
            log.debug("Could not test Team Calendars plugin", e);
        }

        // When this question-and-answer plugin is enabled, both events are offered outright.
        // Otherwise each is offered only if its own plugin module is enabled, and the two are
        // probed separately so that one failure does not hide the other.
        if (pluginAccessor.isPluginEnabled("com.elitesoftsp.confluence.tiny.question.answer.plugins")) {
            supportedEventTypes.add(Source.ANSWER_CREATED);
            supportedEventTypes.add(Source.QUESTION_CREATED);
        } else {
            try {
                if (pluginAccessor.isPluginModuleEnabled(QuestionType.ANSWER.getPluginModuleKey())) {
                    supportedEventTypes.add(Source.ANSWER_CREATED);
                }
            } catch (Throwable e) {
                log.debug("Could not test Answers plugin", e);
            }

            try {
                if (pluginAccessor.isPluginModuleEnabled(QuestionType.QUESTION.getPluginModuleKey())) {
                    supportedEventTypes.add(Source.QUESTION_CREATED);
                }
            } catch (Throwable e) {
                log.debug("Could not test Questions plugin", e);
            }
        }

        Set<Map<String, String>> result = new LinkedHashSet<>();
        supportedEventTypes.forEach(eventType -> result.add(Map.of("type", eventType.toString(), "text", eventType.getName())));

        return result;
    }

    // Sends a fixed test card to a webhook and reports the outcome in the response rather than
    // throwing on send errors. It requires an authenticated user.
    @POST
    @Path("/test-webhook-url")
    public TestWebhookUrlResponse testWebhookUrl(TestWebhookUrlRequest request) {

        log.debug("testWebhookUrl: " + request.toString());
        User confluenceUser = AuthenticatedUserThreadLocal.get();
        if(confluenceUser == null) {
            throw new RuntimeException("User is not authenticated.");
        }

        String webhookUrl = request.getWebhookUrl();
        // A managed URL is used only when it is requested and an id is given; if the id finds no
        // configuration, the URL from the request is used instead.
        if(request.isUseManagedWebhookUrl() && request.getWebhookUrlId() != null) {
            UrlConfiguration urlConfiguration = urlConfigurationService.get(request.getWebhookUrlId(), true);
            if (urlConfiguration != null) {
                webhookUrl = urlConfiguration.getUrl();
            }
        }
        log.debug("Using webhookUrl[{}] to send the test message", webhookUrl);
        //Validate webhookUrl
        AbstractGlobalSettings globalSettings = globalSettingsService.get(false);

        // Settings without URL management fall back to a default UrlManagement, so the URL is
        // still validated before anything is sent.
        UrlManagement urlManagement = Optional.ofNullable(globalSettings.getUrlManagement()).orElse(new UrlManagement());
        urlManagement.validateUrl(webhookUrl);

        TestWebhookUrlResponse response = new TestWebhookUrlResponse();
        // Echoes the request's own URL field, not the managed URL resolved above.
        response.setWebhookUrl(request.getWebhookUrl());        /* Send back the webhook url to display */
        response.setUseManagedWebhookUrl(request.isUseManagedWebhookUrl());
        response.setWebhookUrlId(request.getWebhookUrlId());

        try {
            MessageData messageData = new MessageData(
                "Test message",
                "Title of the test message",
                "Created by Microsoft Teams Confluence Connector"
            );

            Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);

            SendPayloadTask task = new SendPayloadTask(
                ConnectorUtil.createObjectMapper(true ).writeValueAsString(message),
                webhookUrl
            );
            // Only IOException and URISyntaxException become a failed response carrying the
            // exception message; any other exception propagates to the caller.
            task.sendMessage(true);

            response.setSuccess(true);
        } catch (IOException | URISyntaxException e) {
            response.setSuccess(false);
            response.setErrorMessage(e.getMessage());
        }

        return response;
    }

    // A null, empty or whitespace-only spaceKey returns every configuration; otherwise only those
    // tagged with that key are returned. Each is wrapped in a ConfigurationRule for the response.
    @GET
    public List<ConfigurationRule> getConfigurations(@QueryParam("spaceKey") String spaceKey) {

        log.debug("getConfigurations for spaceKey: " + spaceKey);

        List<Configuration> configurations = StringUtils.isBlank(spaceKey)
            ? this.configurationService.getAll(CHECK_PERMISSIONS)
            : this.configurationService.getByTag(spaceKey, CHECK_PERMISSIONS);

        return configurations.stream()
                .map(ConfigurationRule::new)
                .collect(Collectors.toList());
    }

    @POST
    public ConfigurationRule saveConfiguration(Configuration configuration) {
        log.debug("Saving: " + configuration.toString());

        // The response is built from what the service returns, not from the request body, so any
        // values set during saving are reflected.
        Configuration dto = configurationService.save(configuration, CHECK_PERMISSIONS);
        return new ConfigurationRule(dto);
    }

    // Deletes by configuration key; the literal "key" path segment keeps this route apart from the
    // numeric id route below.
    @DELETE
    @Path("key/{key}")
    public void deleteConfigurationByKey(@PathParam("key") String key) {
        if (key == null) {
            throw new RuntimeException("Id was not supplied.");
        }
        this.configurationService.deleteByKey(key);
    }

    @DELETE
    @Path("/{id}")
    public void deleteConfigurationById(@PathParam("id") Integer id) {
        // A null id is rejected with a RuntimeException before the service is called.
        if (id == null) {
            throw new RuntimeException("Id was not supplied.");
        }
        this.configurationService.delete(id, CHECK_PERMISSIONS);
    }

}
