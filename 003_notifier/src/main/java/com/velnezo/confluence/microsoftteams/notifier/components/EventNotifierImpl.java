/*
 * Decides which enabled Microsoft Teams notification rules match each Confluence content event,
 * calendar event or question-and-answer event, and sends one payload per matching rule. The page,
 * blog post, comment and attachment handlers each gather the space key, actor, labels, URL path
 * and parent page, then pass them to processEvent. processEvent runs the rules through a chain of
 * filter methods. Question-and-answer and calendar events use a shorter chain. The payloads built
 * from the matching rules go to sendToMicrosoft, which removes duplicates and hands each send to
 * the shared executor. Any failure is recorded on a per-event MessageAudit instead of being thrown
 * to the caller.
 */
package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.core.AbstractVersionedEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.api.EventNotifier;
import com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager;
import com.velnezo.confluence.microsoftteams.notifier.model.CalendarEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.MatchingStrategy;
import com.velnezo.confluence.microsoftteams.notifier.model.NotificationFilters;
import com.velnezo.confluence.microsoftteams.notifier.model.PayloadParameters;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionAndAnswerEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;
import com.velnezo.confluence.microsoftteams.notifier.services.ConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.services.UserService;
import com.velnezo.confluence.microsoftteams.notifier.util.MessageAuditUtil;
import com.velnezo.confluence.microsoftteams.notifier.util.ThreadUtils;
import com.velnezo.model.AbstractPluginEntity;
import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Main implementation of {@link EventNotifier}.
 */
@Component
@Slf4j
public class EventNotifierImpl implements EventNotifier, LifecycleAware {
    public static final boolean DO_NOT_CHECK_PERMISSIONS = false;
    private static final int DEFAULT_POOL_SIZE = 20;

    private final MicrosoftTeamsEventCreator microsoftTeamsEventCreator;
    private final MicrosoftTeamsNotificationTransport notificationTransport;
    private final ConfigurationServiceImpl configurationService;
    private final UrlConfigurationServiceImpl urlConfigurationService;
    private final LicenseManager licenseManager;

    private final WebResourceUrlProvider webResourceUrlProvider;

    private final SpaceManager spaceManager;
    private final UserService userService;
    private final MessageAuditService messageAuditService;
    private final GlobalSettingsService globalSettingsService;

    /**
     * Runs the outgoing HTTP sends and the calendar-event processing off the caller's thread; it
     * is created once per instance and shut down in onStop.
     */
    private final ExecutorService executor;

    @Inject
    public EventNotifierImpl(
        MicrosoftTeamsEventCreator microsoftTeamsEventCreator,
        MicrosoftTeamsNotificationTransport notificationTransport,
        ConfigurationServiceImpl configurationService,
        UrlConfigurationServiceImpl urlConfigurationService,
        LicenseManager licenseManager,
        @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
        @ComponentImport SpaceManager spaceManager,
        UserService userService,
        MessageAuditService messageAuditService,
        GlobalSettingsService globalSettingsService,
        Environment environment) {
        this.microsoftTeamsEventCreator = microsoftTeamsEventCreator;
        this.notificationTransport = notificationTransport;
        this.configurationService = configurationService;
        this.urlConfigurationService = urlConfigurationService;
        this.licenseManager = licenseManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.spaceManager = spaceManager;
        this.userService = userService;
        this.messageAuditService = messageAuditService;
        this.globalSettingsService = globalSettingsService;
        // The thread-name prefix passed here labels the executor's worker threads; the pool
        // settings come from the Spring Environment through ThreadUtils.
        this.executor = ThreadUtils.createExecutorService(environment, "velnezo-microsoftteams-conf-notification-");
    }

    /**
     * Space-level gate from the global settings: disabled with no ignored keys blocks everything;
     * when enabled, a non-empty allowed list must contain the key and a non-empty ignored list
     * must not. ALL_SPACES skips both lists, and the disabled-with-ignored-keys case falls through
     * to true. Example: enabled, allowed keys {A, B}, key C gives false; key ALL_SPACES gives
     * true.
     */
    public static boolean isAllowed(ConfluenceGlobalSettings globalSettings, String spaceKey) {
        if (globalSettings.isAppDisabledInEntities() && CollectionUtils.isEmpty(globalSettings.getIgnoredKeys())) {
            log.debug("Global settings disabled in entities and ignored keys empty");
            return false;
        }
        // When neither flag is set, every key passes because execution reaches the final return
        // true.
        if (globalSettings.isAppEnabledInEntitites()) {
            if (!CollectionUtils.isEmpty(globalSettings.getAllowedKeys()) && !Configuration.ALL_SPACES.equals(spaceKey) && !globalSettings.getAllowedKeys().contains(spaceKey)) {
                log.debug("Global settings allowed space keys {} do not contain {}", globalSettings.getAllowedKeys(), spaceKey);
                return false;
            }
            if (!CollectionUtils.isEmpty(globalSettings.getIgnoredKeys()) && !Configuration.ALL_SPACES.equals(spaceKey) && globalSettings.getIgnoredKeys().contains(spaceKey)) {
                log.debug("Global settings allowed space keys {} contain {}", globalSettings.getIgnoredKeys(), spaceKey);
                return false;
            }
        }
        return true;
    }
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // Stops new tasks first, then gives queued sends 800 ms to finish before interrupting them
        // with shutdownNow.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(800, TimeUnit.MILLISECONDS))
            {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting also forces an immediate shutdown so the plugin can stop.
            executor.shutdownNow();
        }
    }

    @Override
    public void notify(final CommentEvent event) {
        log.debug(">>>>>>> CommentEvent >>>>>>>>>> " + event);

        // Unlicensed installations drop every event silently; no audit record is created.
        if (!licenseManager.isLicensed()) {
            return;
        }

        // Filters use the comment's container (page or blog post) for URL path and labels, so
        // rules match on where the comment lives.
        ContentEntityObject page = event.getComment().getContainer();

        // Unsaved content has no stable URL or id, so the event is ignored before any audit is
        // created.
        if (!page.isPersistent()) {
            log.info("Page has not been persisted. Don't notify");
            return;
        }

        // Created before the try so the catch block can attach the exception to the same audit
        // record.
        final MessageAudit messageAudit = MessageAuditUtil.createMessageAudit(event);

        try {
            // The space key and actor come from the comment itself, while path and labels come
            // from its container.
            final String spaceKey = event.getComment().getSpace().getKey();
            final String path = page.getUrlPath();
            final ConfluenceUser actor = getActor(event.getComment());
            final List<Label> labels = page.getLabels();

            Page parentFilterPage = null;
            // Only pages have a parent chain; for comments on blog posts the parent-page filter
            // receives null and passes every rule.
            if (page instanceof Page){
                parentFilterPage = (Page) page;
            }
            // Runs on the event-publishing thread; only the final HTTP sends are moved to the
            // executor.
            processEvent(event, actor, spaceKey, path, labels, parentFilterPage, messageAudit);
        } catch (Exception e) {
            saveAudit(e, messageAudit);
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void notify(final PageEvent event) {
        log.debug(">>>>>>> PageEvent >>>>>>>>>> " + event);

        if (!licenseManager.isLicensed()) {
            return;
        }

        Page page = event.getPage();

        if (!page.isPersistent()) {
            log.info("Page has not been persisted. Don't notify");
            return;
        }

        final MessageAudit messageAudit = MessageAuditUtil.createMessageAudit(event);

        try {
            final String spaceKey = page.getSpaceKey();
            final String path = page.getUrlPath();
            // Resolved through getActor(ContentEvent) so trashed pages report the user who trashed
            // them.
            final ConfluenceUser actor = getActor(event);
            final List<Label> labels = page.getLabels();

            processEvent(event, actor, spaceKey, path, labels, page, messageAudit);
        } catch (Exception e) {
            saveAudit(e, messageAudit);
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void notify(final BlogPostEvent event) {
        log.debug(">>>>>>> BlogPostEvent >>>>>>>>>> + " + event);

        if (!licenseManager.isLicensed()) {
            return;
        }

        BlogPost blogPost = event.getBlogPost();

        if (!blogPost.isPersistent()) {
            log.info("Page has not been persisted. Don't notify");
            return;
        }

        final MessageAudit messageAudit = MessageAuditUtil.createMessageAudit(event);

        try {
            final String spaceKey = blogPost.getSpaceKey();
            final String path = blogPost.getUrlPath();
            final ConfluenceUser actor = getActor(event);
            final List<Label> labels = blogPost.getLabels();

            // Blog posts have no parent page, so null disables the parent-page filter for every
            // rule.
            processEvent(event, actor, spaceKey, path, labels, null, messageAudit);
        } catch (Exception e) {
            saveAudit(e, messageAudit);
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void notify(final AttachmentEvent event) {
        log.debug(">>>>>>> AttachmentEvent >>>>>>>>>> + " + event);

        if (!licenseManager.isLicensed()) {
            return;
        }

        // The attached-to content may be a page, blog post or other content entity; its path and
        // labels drive the filters.
        ContentEntityObject page = event.getAttachedTo();

        if (!page.isPersistent()) {
            log.info("Page has not been persisted. Don't notify");
            return;
        }

        final MessageAudit messageAudit = MessageAuditUtil.createMessageAudit(event);

        try {
            final Attachment attachment = event.getAttachment();
            final Space space = attachment.getSpace();
            final String spaceKey = space.getKey();
            final String path = page.getUrlPath();

            Page parentFilterPage = null;
            if (page instanceof Page){
                parentFilterPage = (Page) page;
            }

            // Unlike the other handlers, no thread-local fallback is applied; a null last modifier
            // makes filterByActor accept every rule.
            final ConfluenceUser actor = attachment.getLastModifier();
            final List<Label> labels = page.getLabels();

            processEvent(event, actor, spaceKey, path, labels, parentFilterPage, messageAudit);
        } catch (Exception e) {
            saveAudit(e, messageAudit);
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Trashed events carry the user who trashed the content, which the content's own creator or
     * modifier fields would not give. Other events delegate to the entity overload, and a null
     * result falls back to the user bound to the current request thread.
     */
    private ConfluenceUser getActor(ContentEvent event) {
        ConfluenceUser actor;
        if (event instanceof PageTrashedEvent) {
            actor = (ConfluenceUser) ((PageTrashedEvent) event).getOriginatingUser();
        } else if (event instanceof BlogPostTrashedEvent) {
            actor = (ConfluenceUser) ((BlogPostTrashedEvent) event).getOriginatingUser();
        } else {
            actor = getActor(event.getContent());
        }

        if (actor == null) {
            log.debug("Can't get actor from: {}", event.getContent());
            actor = AuthenticatedUserThreadLocal.get();
        }

        return actor;
    }

    /**
     * New entities report their creator; existing ones report the last modifier. Example: a first
     * save yields the creator, and a later edit yields whoever made it. If that field is null, the
     * current request's authenticated user is used.
     */
    private ConfluenceUser getActor(AbstractVersionedEntityObject entityObject) {
        ConfluenceUser actor = entityObject.isNew() ? entityObject.getCreator() : entityObject.getLastModifier();

        if (actor == null) {
            log.debug("Can't get actor from: {}", entityObject);
            actor = AuthenticatedUserThreadLocal.get();
        }

        return actor;
    }

    @Override
    public void notifyCalendarEvent(CalendarEventInfo event) {
        log.debug(">>>>>>> CalendarEventInfo >>>>>>>>>> + " + event);

        if (!licenseManager.isLicensed()) {
            return;
        }

        // Calendar events are matched and sent entirely on the executor, so the caller returns at
        // once; errors are audited inside processCalendarEvent.
        executor.execute(() -> processCalendarEvent(event));
    }

    @Override
    public void notifyQuestionAndAnswerEvent(QuestionAndAnswerEventInfo event) {
        log.debug(">>>>>>> QuestionAndAnswerEventInfo >>>>>>>>>> + " + event);

        if (!licenseManager.isLicensed()) {
            return;
        }

        final MessageAudit messageAudit = MessageAuditUtil.createMessageAudit(event);

        try {
            // Questions and answers without a space use NO_SPACES, which only rules keyed to
            // NO_SPACES or to ALL_SPACES will match.
            final String spaceKey = event.getSpace() != null ? event.getSpace().getKey() : Configuration.NO_SPACES;
            final ConfluenceUser actor = event.getTrigger();
            final ConfluenceGlobalSettings globalSettings = globalSettingsService.get(false);

            final List<Configuration> configurations = configurationService.getAll(false);

            // Every event that is not an answer is treated as a new question.
            final Source source = event.getQuestionType() == QuestionType.ANSWER ? Source.ANSWER_CREATED : Source.QUESTION_CREATED;
            // Labels, path and parent-page filters do not apply here; the question's topics are
            // matched against the rule's topic filter instead.
            final Set<Configuration> channels = configurations.stream()
                // No disabled ones.
                .filter(AbstractPluginEntity::isEnabled)
                // Only for the chosen source.
                .filter(x -> filterBySource(source, x))
                // Matching the spaceKey of the event.
                .filter(x -> filterBySpace(spaceKey, x))
                // Matching the person who performed the action.
                .filter(x -> filterByActor(actor, x))
                // Matching the global settings.
                .filter(x -> filterByGlobalSettings(globalSettings, x))
                .filter(x -> filterByTopics(event.getTopics(), x))
                // Put into a Set to eliminate duplicates.
                .collect(Collectors.toSet());

            if (channels.size() > 0) {
                final List<PayloadParameters> parameters = channels.stream()
                    .map(configuration -> new PayloadParameters()
                        .setConfiguration(configuration)
                        .setEvent(event)
                        .setSource(source)
                        .setViewActions(configuration.isViewActionsButton())
                        .setBaseUrl(webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE))
                    )
                    .collect(Collectors.toList());
                // Runs synchronously on the caller's thread up to the send hand-off, like the
                // content-event path.
                sendToMicrosoft(microsoftTeamsEventCreator.create(parameters), messageAudit);
            } else {
                log.debug("There are no rules matching the event.");
            }
        } catch (Exception e) {
            saveAudit(e, messageAudit);
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Reuses the label-matching logic with the rule's topic list and topic strategy, so topics
     * compare case-insensitively with the same ALL/ANY semantics.
     */
    private boolean filterByTopics(List<String> topics, Configuration x) {
        final NotificationFilters notificationFilters = x.getConfiguration().getFilters();
        log.debug("filterByTopics for topics[{}]", String.join("||", topics));
        return filterByLabels(topics, notificationFilters.getTopics(), notificationFilters.getTopicMatchingStrategy());
    }

    /**
     * Attaches the exception to the audit before saving; the save call is made even when no audit
     * was created.
     */
    private void saveAudit(Exception e, MessageAudit messageAudit) {
        Optional.ofNullable(messageAudit)
            .ifPresent(m -> m.setException(e));
        messageAuditService.save(messageAudit);
    }

    /**
     * Shared matching pipeline for content events: reads all rules and the global settings,
     * derives the Source from the event type, and keeps only rules that pass every filter in
     * order. Labels, path and page must describe the content the rules should match; a null page
     * disables the parent-page filter. Exceptions propagate to the calling handler, which records
     * them on the audit.
     */
    private void processEvent(ContentEvent event, ConfluenceUser actor, String spaceKey, String path, List<Label> labels, Page page, final MessageAudit messageAudit) throws Exception {
        final List<Configuration> configurations = configurationService.getAll(false);
        final ConfluenceGlobalSettings globalSettings = globalSettingsService.get(false);
        final Source source = Source.getSource(event);

        final Set<Configuration> channels = configurations.stream()
            // No disabled ones.
            .filter(AbstractPluginEntity::isEnabled)
            // Only for the chosen source.
            .filter(x -> filterBySource(source, x))
            // Matching the spaceKey of the event.
            .filter(x -> filterBySpace(spaceKey, x))
            // Matching the person who performed the action.
            .filter(x -> filterByActor(actor, x))
            // Matching the Labels of the entity.
            .filter(x -> filterByLabels(labels, x))
            // Matching the path.
            .filter(x -> filterByPathFilter(path, x))
            // Parent page filter to include page and children.
            .filter(x -> filterByParentPage(page, x))
            // Matching the global settings.
            .filter(x -> filterByGlobalSettings(globalSettings, x))
            // Put into a Set to eliminate duplicates.
            .collect(Collectors.toSet());

        if (channels.size() > 0) {
            // One PayloadParameters per matching rule; the creator returns a map from rule to
            // rendered message, which may hold blank messages that sendToMicrosoft then skips.
            final List<PayloadParameters> parameters = channels.stream()
                .map(configuration -> new PayloadParameters()
                    .setConfiguration(configuration)
                    .setEvent(event)
                    .setSource(source)
                    .setViewActions(configuration.isViewActionsButton())
                    .setBaseUrl(webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE))
                )
                .collect(Collectors.toList());
            sendToMicrosoft(microsoftTeamsEventCreator.create(parameters), messageAudit);
        } else {
            log.debug("There are no rules matching the event.");
        }
    }

    /**
     * Executor task for calendar events: same rule filtering as question events but without
     * topics, and all exceptions are caught here because nothing on the caller's thread would see
     * them.
     */
    private void processCalendarEvent(CalendarEventInfo event) {
        final MessageAudit messageAudit = MessageAuditUtil.createMessageAudit(event);

        try {
            final String spaceKey = event.getSpaceKey();
            final ConfluenceUser actor = event.getTrigger();
            final List<Configuration> configurations = configurationService.getAll(false);
            final ConfluenceGlobalSettings globalSettings = globalSettingsService.get(false);
            final Source source = event.getSource();

            final Set<Configuration> channels = configurations.stream()
                // No disabled ones.
                .filter(AbstractPluginEntity::isEnabled)
                // Only for the chosen source.
                .filter(x -> filterBySource(source, x))
                // Matching the spaceKey of the event.
                .filter(x -> filterBySpace(spaceKey, x))
                // Matching the person who performed the action.
                .filter(x -> filterByActor(actor, x))
                // Matching the global settings.
                .filter(x -> filterByGlobalSettings(globalSettings, x))
                // Put into a Set to eliminate duplicates.
                .collect(Collectors.toSet());

            if (channels.size() > 0) {
                // The space lookup is done only once at least one rule matched, and stores the
                // space URL path on the event before the payloads are built from it.
                final Space space = spaceManager.getSpace(event.getSpaceKey());
                if (space != null) {
                    event.setSpaceUrlPath(space.getUrlPath());
                }
                final List<PayloadParameters> parameters = channels.stream()
                    .map(configuration -> new PayloadParameters()
                        .setConfiguration(configuration)
                        .setEvent(event)
                        .setSource(source)
                        .setViewActions(configuration.isViewActionsButton())
                        .setBaseUrl(webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE))
                    )
                    .collect(Collectors.toList());
                sendToMicrosoft(microsoftTeamsEventCreator.create(parameters), messageAudit);
            } else {
                log.debug("There are no rules matching the event.");
            }
        } catch (Exception e) {
            saveAudit(e, messageAudit);
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Passes when no parent id is configured or the content is not a page; otherwise it walks from
     * the page itself up through its ancestors looking for the configured id. Example: filter id
     * 10, page 30 whose parent is 20 whose parent is 10 gives true. A page that is the filtered
     * page also matches.
     */
    private boolean filterByParentPage(Page page, Configuration x) {
        String parentPageIdFilter = x.getConfiguration().getFilters().getParentPageId();

        if (page == null || parentPageIdFilter == null || StringUtils.isBlank(parentPageIdFilter)) {
            log.debug("Parent page id filter is not set.");
            return true;
        }
        //Walk ancestors until root, find match, if not return false;
        boolean result;
        Page currentPage = page;
        // The loop ends either at the matching ancestor or past the root, where getParent yields
        // null, so a null currentPage means no match.
        while ((currentPage != null) && (!parentPageIdFilter.equals(currentPage.getIdAsString()))) {
            currentPage = currentPage.getParent();
        }
        result = currentPage != null;
        log.debug("Parent page filter result {}", result);
        return result;
    }

    /**
     * All four checks run and any failing one makes the result false; empty lists impose no
     * restriction. User keys are compared exactly, while group membership is resolved to users and
     * compared case-insensitively. Example: include group "dev" and exclude user K, actor K in
     * "dev" gives false.
     */
    private boolean filterByActor(final ConfluenceUser actor, final Configuration x) {
        boolean result = true;

        // Without a known actor, no user or group filter can be evaluated, so every rule is
        // accepted.
        if (actor == null) {
            log.warn("Actor is undefined");
            return result;
        }

        String actorUserKey = actor.getKey().getStringValue();

        List<String> includeUserKeys = x.getConfiguration().getFilters().getIncludeUserKeys();
        List<String> excludeUserKeys = x.getConfiguration().getFilters().getExcludeUserKeys();

        List<String> includeGroupNames = x.getConfiguration().getFilters().getIncludeGroupNames();
        List<String> excludeGroupNames = x.getConfiguration().getFilters().getExcludeGroupNames();

        if (includeUserKeys.size() > 0 && !includeUserKeys.contains(actorUserKey)) {
            log.debug("includeUserKeys has values, but does not have {}", actorUserKey);
            result = false;
        }
        if (excludeUserKeys.size() > 0 && excludeUserKeys.contains(actorUserKey)) {
            log.debug("excludeUserKeys has values and it has the actor {}", actorUserKey);
            result = false;
        }
        if (includeGroupNames.size() > 0) {
            // The group members are fetched again for every rule and every event, so large groups
            // cost a lookup each time.
            Collection<ConfluenceUser> includeUsers = userService.getUsersByKeysAndGroups(new ArrayList<>(), includeGroupNames);
            boolean foundInIncludedGroups = includeUsers.stream()
                .anyMatch(u -> u.getKey().getStringValue().equalsIgnoreCase(actorUserKey));
            if (!foundInIncludedGroups) {
                log.debug("includeGroupNames has values and those groups DO NOT have the actor {}", actorUserKey);
                result = false;
            }
        }
        if (excludeGroupNames.size() > 0) {
            Collection<ConfluenceUser> excludeUsers = userService.getUsersByKeysAndGroups(new ArrayList<>(), excludeGroupNames);
            boolean foundInExcludedGroups = excludeUsers.stream()
                .anyMatch(u -> u.getKey().getStringValue().equalsIgnoreCase(actorUserKey));
            if (foundInExcludedGroups) {
                log.debug("excludeGroupNames has values and those groups have the actor {}", actorUserKey);
                result = false;
            }
        }
        return result;

    }

    /**
     * A rule matches its own space key exactly or, when keyed to ALL_SPACES, any event space.
     */
    private boolean filterBySpace(final String spaceKey, final Configuration x) {
        String configSpaceKey = x.getSpaceKey();
        boolean result = configSpaceKey.equals(spaceKey) || configSpaceKey.equals(Configuration.ALL_SPACES);
        log.debug("filterBySpace result {}, spaceKey[{}] x.getTag()[{}]", result, spaceKey, configSpaceKey);
        return result;
    }

    private boolean filterBySource(final Source source, final Configuration x) {
        // Rules with no event list never match, since there is nothing to compare the source
        // against.
        boolean result = x.getEvents() != null && x.getEvents().contains(source);
        log.debug("filterBySource result {}, source[{}], x.getEvents()[{}]", result, source, x.getEvents());
        return result;
    }

    /**
     * Converts the entity's labels to their names so the string-based matcher can be shared with
     * topic filtering.
     */
    private boolean filterByLabels(final List<Label> labels, final Configuration x) {
        final List<String> labelNames = labels.stream().map(Label::getName).collect(Collectors.toList());
        final NotificationFilters notificationFilters = x.getConfiguration().getFilters();
        return filterByLabels(labelNames, notificationFilters.getLabels(), notificationFilters.getLabelMatchingStrategy());
    }

    /**
     * An empty filter list accepts everything. ALL needs every filter label present on the content
     * and ANY needs at least one, both ignoring case. Any other strategy, including null, leaves
     * the result true. Example: labels [Release, docs], filters [release, api] gives false with
     * ALL and true with ANY.
     */
    private boolean filterByLabels(final List<String> labels, final List<String> filterLabels, final
    MatchingStrategy matchingStrategy) {
        boolean result = true;
        if (filterLabels.isEmpty()) {
            log.debug("filterByLabels (filterLabels.isEmpty()) result is true");
            return true;
        }

        if (matchingStrategy == MatchingStrategy.ALL) {
            result = filterLabels.stream().allMatch(f -> labels.stream().anyMatch(l -> l.equalsIgnoreCase(f)));
        } else if (matchingStrategy == MatchingStrategy.ANY) {
            result = filterLabels.stream().anyMatch(f -> labels.stream().anyMatch(l -> l.equalsIgnoreCase(f)));
        }

        log.debug("matchingStrategy[{}] result[{}] labels[{}] filterLabels[{}]", matchingStrategy, result, String.join("||", labels), String.join("||", filterLabels));
        return result;
    }

    private boolean filterByPathFilter(final String path, final Configuration x) {
        // A blank path filter accepts every path; otherwise the trimmed filter must appear as a
        // plain substring of the content's URL path.
        boolean result = x.getPathFilter() == null || x.getPathFilter().trim().length() == 0 || path.contains(x.getPathFilter().trim());
        log.debug("filterByPathFilter path[{}] result[{}]", path, result);
        return result;
    }

    /**
     * Checks the rule's configured space key, not the event's, so a rule for a space excluded by
     * the global settings never fires. A rule keyed to ALL_SPACES passes unless the app is
     * disabled with no ignored keys.
     */
    protected boolean filterByGlobalSettings(final ConfluenceGlobalSettings globalSettings, final Configuration x) {
        return isAllowed(globalSettings, x.getSpaceKey());
    }

    /**
     * Resolves each rule's destination to a URL and schedules one send per distinct URL and
     * message pair. Rules with a blank URL or blank message are audited and skipped. Resolving and
     * filtering happen on the caller's thread; only the send itself runs on the executor.
     */
    private void sendToMicrosoft(Map<Configuration, String> configurationPayloads, final MessageAudit originalMessageAudit) {
        if (CollectionUtils.isEmpty(configurationPayloads)) {
            log.debug("Nothing to send");
            return;
        }

        // Local to this call, so it is filled from a single thread and only removes duplicates
        // within one event.
        final Set<Pair<String, String>> sendInfo = new HashSet<>();
        // Sending is performed in separate threads
        configurationPayloads.forEach((configuration, message) -> {
            final String url = urlConfigurationService.resolveUrl(configuration.getDestination());
            if (StringUtils.isBlank(url)) {
                log.info("URL is empty, can't send payload");
                // Audits the skipped rule with an error stating that the URL is missing.
                messageAuditService.save(configurationMessageAudit(originalMessageAudit, configuration, url));
                return;
            }
            if (StringUtils.isBlank(message)) {
                log.info("Can't send empty payload");
                // The URL here is not blank, so this audit record carries no error text.
                messageAuditService.save(configurationMessageAudit(originalMessageAudit, configuration, url));
                return;
            }
            // Two rules posting the same message to the same URL send it once; the second rule is
            // then neither sent nor audited.
            if (!sendInfo.add(ImmutablePair.of(url, message))) {
                log.debug("Message has already been sent to the URL '{}'", url);
                return;
            }
            log.debug("Sending notifications to " + url);
            // sendNotification builds the task that the executor runs later, each with its own
            // per-rule copy of the audit.
            executor.execute(notificationTransport.sendNotification(url, message, configurationMessageAudit(originalMessageAudit, configuration, url)));
        });
    }

    /**
     * Copies the event's audit through its builder so each rule gets its own record carrying the
     * rule id, name and resolved URL. The error is set only when the URL is blank; a null base
     * audit yields null.
     */
    private MessageAudit configurationMessageAudit(MessageAudit messageAudit, Configuration configuration, String url) {
        if (messageAudit == null) {
            return null;
        }
        return messageAudit
            .toBuilder()
            .configuration(new MessageAudit.Configuration(configuration.getId(), configuration.getName(), url))
            .error(StringUtils.isBlank(url) ? "URL configuration is not found or URL is empty" : null)
            .build();
    }

}
