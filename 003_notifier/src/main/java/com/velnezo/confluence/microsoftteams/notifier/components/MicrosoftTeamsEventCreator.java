/*
 * Turns Confluence page, blog post, comment and attachment events, plus calendar and
 * question-and-answer event infos, into Microsoft Teams message cards serialized as JSON strings.
 * The batch create dispatches each PayloadParameters by event type to a card builder. Each builder
 * assembles a title, a subtitle, an optional view button and a list of label/value facts, then
 * passes them to createTeamsCard, which folds the facts into one collapsible item and serializes
 * the message with the shared ObjectMapper. Minimal-content configurations strip facts: calendar
 * and question cards get none, and content cards keep only the "Comment" fact, and only for
 * comment sources.
 */
package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.model.CalendarEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.PayloadParameters;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionAndAnswerEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;
import com.velnezo.confluence.microsoftteams.notifier.util.DateTimeUtil;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.util.TeamsPayloadUtils;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MicrosoftTeamsEventCreator {


    public static final String NAME = "name";
    public static final String VALUE = "value";
    /**
     * Formats the "Updated at" fact and the calendar "Dates" fact.
     */
    private final DateTimeUtil dateTimeUtil;

    /**
     * Used only by createTeamsCard to serialize the finished Message.
     */
    private final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    @Inject
    public MicrosoftTeamsEventCreator(DateTimeUtil dateTimeUtil) {
        this.dateTimeUtil = dateTimeUtil;
    }

    /**
     * Drops one trailing slash from baseUrl before appending, so the join has a single slash when
     * relativeUrl starts with one; e.g. "root/" and "/spaces/X" give "root/spaces/X". Most
     * builders below concatenate baseUrl and paths directly, without this trimming.
     */
    public static String absoluteUrl(String relativeUrl, String baseUrl) {
        return (baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl) + relativeUrl;
    }

    /**
     * Builds the whitelist getFacts filters by: null keeps every fact, an empty set drops every
     * fact. With minimal content, COMMENT_CREATED and COMMENT_UPDATED yield {"Comment"}, and every
     * other source falls through the switch to an empty set.
     */
    private static Collection<String> getFactsToKeep(Source source, boolean minimalContent) {
        if (!minimalContent) {
            // null means "all of them"
            return null;
        }
        Set<String> result = new HashSet<>();
        switch (source) {
            case COMMENT_UPDATED:
            case COMMENT_CREATED:
                result.add("Comment");
        }
        return result;
    }

    public Map<Configuration, String> create(List<PayloadParameters> parametersList) {
        // The key holds only the three flags, so for all later entries with the same flags, their
        // event, source and base URL play no part in the cached text.
        Map<Triple<Boolean,Boolean,Boolean>, String> payloadMap = new HashMap<>();
        // Configurations with the same minimal-content, expanded-card and view-button flags share
        // one payload string, so only the first entry for each flag combination actually builds a
        // card and the rest reuse its text. The cache lives for a single call, so payloads are
        // never reused across calls.
        // put keeps the null payloads, which Collectors.toMap would reject.
        return parametersList.stream().collect(HashMap::new, (map, parameters) -> {
                    // null means "no real event"
                    if (parameters.getEvent() == null) {
                        // The configuration still appears in the result, mapped to null, and
                        // nothing is added to the payload cache for it.
                        map.put(parameters.getConfiguration(), null);
                        return;
                    }
                    Configuration configuration = parameters.getConfiguration();
                    // one payload is built per minimal-content/expanded-card/view-button combination and reused
                    map.put(configuration, payloadMap.computeIfAbsent(ImmutableTriple.of(configuration.isMinimalContent(), configuration.isExpandedCard(), parameters.isViewActions()), key -> create(parameters)));
                }, Map::putAll);
    }

    /**
     * Dispatches by runtime type and the first matching branch wins; it returns null both for a
     * null event and for an unsupported type, the latter after logging an error.
     */
    String create(PayloadParameters parameters) {
        Object event = parameters.getEvent();
        if (event == null) {
            return null;
        }
        if (event instanceof CommentEvent) {
            return createCommentCard(parameters);
        } else if (event instanceof PageEvent) {
            return createPageCard(parameters);
        } else if (event instanceof BlogPostEvent) {
            return createBlogPostCard(parameters);
        } else if (event instanceof AttachmentEvent) {
            return createAttachmentCard(parameters);
        } else if (event instanceof CalendarEventInfo) {
            return createCalendarCard(parameters);
        } else if (event instanceof QuestionAndAnswerEventInfo) {
            return createQuestionAnswerCard(parameters);
        } else {
            log.error("MicrosoftTeamsEventCreator has not implementation for " + event.getClass().toString());
            return null;
        }
    }

    /**
     * For a CommentRemoveEvent the subtitle stays empty and actionUrl stays null, so
     * createTeamsCard adds no "View Comment" button; the title is still built from the comment and
     * its container.
     */
    String createCommentCard(PayloadParameters payloadParameters) {
        CommentEvent event = (CommentEvent) payloadParameters.getEvent();
        String baseUrl = payloadParameters.getBaseUrl();
        Source source = payloadParameters.getSource();
        boolean minimalContent = payloadParameters.getConfiguration().isMinimalContent();
        boolean expandedCard = payloadParameters.getConfiguration().isExpandedCard();
        String title = makeTitle(event, baseUrl);
        String subTitle = "";
        String actionTitle = "View Comment";
        String actionUrl = null;
        if (!(event instanceof CommentRemoveEvent)) {
            subTitle = TeamsPayloadUtils.makeMicrosoftTeamsLink(event.getComment().getDisplayTitle(),
                    baseUrl + event.getComment().getUrlPath());
            actionUrl = baseUrl + event.getComment().getUrlPath();
        }

        List<Pair<String, String>> facts = getFacts(event, baseUrl, source, minimalContent);

        TeamsCardParameters parameters = new TeamsCardParameters()
                .setBaseUrl(baseUrl)
                .setTitle(title)
                .setSubTitle(subTitle)
                .setEvent(event)
                .setActionText(actionTitle)
                .setActionUrl(actionUrl)
                .setFacts(facts)
                .setExpanded(expandedCard)
                .setViewActions(payloadParameters.isViewActions());

        return createTeamsCard(parameters);
    }

    /**
     * Sets no action text or URL, so attachment cards never get a view button.
     */
    String createAttachmentCard(PayloadParameters payloadParameters) {
        AttachmentEvent event = (AttachmentEvent) payloadParameters.getEvent();
        String baseUrl = payloadParameters.getBaseUrl();
        Source source = payloadParameters.getSource();
        boolean minimalContent = payloadParameters.getConfiguration().isMinimalContent();
        boolean expandedCard = payloadParameters.getConfiguration().isExpandedCard();
        String title = makeTitle(event, baseUrl);
        String subTitle = "";

        // Except for removals, the subtitle reads "by" followed by a link to the last modifier's
        // profile, built as baseUrl + "/display/~" + username, the same profile-link pattern used
        // throughout this class.
        if (!(event instanceof AttachmentRemoveEvent)) {
            Attachment attachment = event.getAttachment();
            String triggerDisplayName = attachment.getLastModifier().getFullName();
            String username = attachment.getLastModifier().getName();
            String userLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(triggerDisplayName, baseUrl + "/display/~" + username);
            subTitle = String.format("by %s", userLink);
        }

        List<Pair<String, String>> facts = getFacts(event, baseUrl, source, minimalContent);

        TeamsCardParameters parameters = new TeamsCardParameters()
                .setBaseUrl(baseUrl)
                .setTitle(title)
                .setSubTitle(subTitle)
                .setEvent(event)
                .setFacts(facts)
                .setExpanded(expandedCard)
                .setViewActions(payloadParameters.isViewActions());

        return createTeamsCard(parameters);
    }

    /**
     * Removed and trashed pages get no subtitle link and no button; makeTitle likewise shows their
     * title as plain text instead of a link.
     */
    String createPageCard(PayloadParameters payloadParameters) {
        PageEvent event = (PageEvent) payloadParameters.getEvent();
        String baseUrl = payloadParameters.getBaseUrl();
        Source source = payloadParameters.getSource();
        boolean minimalContent = payloadParameters.getConfiguration().isMinimalContent();
        boolean expandedCard = payloadParameters.getConfiguration().isExpandedCard();
        String title = makeTitle(event, baseUrl);
        String subTitle = "";
        String actionUrl = null;
        String actionTitle = "View Page";

        if (!(event instanceof PageRemoveEvent) && !(event instanceof PageTrashedEvent)) {
            actionUrl = baseUrl + event.getPage().getUrlPath();
            subTitle = TeamsPayloadUtils.makeMicrosoftTeamsLink(event.getPage().getDisplayTitle(),
                    baseUrl + event.getPage().getUrlPath());
        }

        List<Pair<String, String>> facts = getFacts(event, baseUrl, source, minimalContent);

        TeamsCardParameters parameters = new TeamsCardParameters()
                .setBaseUrl(baseUrl)
                .setTitle(title)
                .setSubTitle(subTitle)
                .setEvent(event)
                .setActionText(actionTitle)
                .setActionUrl(actionUrl)
                .setFacts(facts)
                .setExpanded(expandedCard)
                .setViewActions(payloadParameters.isViewActions());

        return createTeamsCard(parameters);
    }

    /**
     * Mirrors createPageCard: removed and trashed blog posts get neither a subtitle link nor a
     * "View Blog post" button.
     */
    String createBlogPostCard(PayloadParameters payloadParameters) {
        BlogPostEvent event = (BlogPostEvent) payloadParameters.getEvent();
        String baseUrl = payloadParameters.getBaseUrl();
        Source source = payloadParameters.getSource();
        boolean minimalContent = payloadParameters.getConfiguration().isMinimalContent();
        boolean expandedCard = payloadParameters.getConfiguration().isExpandedCard();
        String title = makeTitle(event, baseUrl);
        String subTitle = "";
        String actionUrl = null;
        String actionTitle = "View Blog post";

        if (!(event instanceof BlogPostRemoveEvent) && !(event instanceof BlogPostTrashedEvent)) {
            subTitle = TeamsPayloadUtils.makeMicrosoftTeamsLink(event.getBlogPost().getDisplayTitle() ,
                    baseUrl + event.getBlogPost().getUrlPath());
            actionUrl = baseUrl + event.getBlogPost().getUrlPath();
        }

        List<Pair<String, String>> facts = getFacts(event, baseUrl, source, minimalContent);

        TeamsCardParameters parameters = new TeamsCardParameters()
                .setBaseUrl(baseUrl)
                .setTitle(title)
                .setSubTitle(subTitle)
                .setEvent(event)
                .setActionText(actionTitle)
                .setActionUrl(actionUrl)
                .setFacts(facts)
                .setExpanded(expandedCard)
                .setViewActions(payloadParameters.isViewActions());

        return createTeamsCard(parameters);
    }

    /**
     * Calendar cards carry no action, so no button is ever shown. Example: trigger "T", blank
     * description, name "Standup", type "Meetings", calendar "Team" gives "T updated the event
     * Standup in Meetings in the Team" for CALENDAR_EVENT_UPDATED.
     */
    String createCalendarCard(PayloadParameters payloadParameters) {
        CalendarEventInfo eventInfo = (CalendarEventInfo) payloadParameters.getEvent();
        String baseUrl = payloadParameters.getBaseUrl();
        Source source = payloadParameters.getSource();
        boolean minimalContent = payloadParameters.getConfiguration().isMinimalContent();
        boolean expandedCard = payloadParameters.getConfiguration().isExpandedCard();

        String triggerDisplayName = eventInfo.getTrigger().getFullName();
        // The description wins; the name is used when the description is null, empty or whitespace
        // only.
        String eventName = StringUtils.defaultIfBlank(eventInfo.getDescription(), eventInfo.getName());
        String calendarTypeName = eventInfo.getTypeName();
        String operation = getCalendarOperation(eventInfo.getSource());

        String title = String.format("%s %s the event %s in %s in the %s",
                triggerDisplayName, operation, eventName, calendarTypeName, eventInfo.getCalendarName());

        List<Pair<String, String>> facts = getCalendarFacts(eventInfo, baseUrl, minimalContent);

        TeamsCardParameters parameters = new TeamsCardParameters()
                .setBaseUrl(baseUrl)
                .setTitle(title)
                .setSubTitle("")
                .setFacts(facts)
                .setExpanded(expandedCard)
                .setViewActions(payloadParameters.isViewActions());

        return createTeamsCard(parameters);
    }

    /**
     * Minimal content returns an empty list, which factsToItem turns into null, so the card has no
     * facts section. Otherwise the order is Created by, Calendar, Invitees, Dates.
     */
    private List<Pair<String, String>> getCalendarFacts(CalendarEventInfo eventInfo, String baseUrl, boolean minimalContent) {
        List<Pair<String, String>> facts = new ArrayList<>();
        if (minimalContent) {
            return facts;
        }
        if (eventInfo.getTrigger() != null) {
            String userFullName = eventInfo.getTrigger().getFullName();
            String username = eventInfo.getTrigger().getName();
            String userLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(userFullName, baseUrl + "/display/~" + username);
            facts.add(ImmutablePair.of("Created by",userLink));
        }
        // The calendar fact needs a space path to build its URL, so it is left out when the path
        // is null or empty.
        if (StringUtils.isNotEmpty(eventInfo.getSpaceUrlPath())) {
            String calendarLink = calendarLink(eventInfo.getSpaceUrlPath(), eventInfo.getCalendarName(), baseUrl);
            facts.add(ImmutablePair.of("Calendar", calendarLink));
        }
        // Always added, even when getUserList returns "", which factsToItem then shows as an empty
        // value.
        facts.add(ImmutablePair.of("Invitees", getUserList(eventInfo.getInvitees(), eventInfo.getTrigger(), baseUrl)));
        facts.add(ImmutablePair.of("Dates", dateTimeUtil.getDates(eventInfo.getStartTime(), eventInfo.getEndTime(), eventInfo.isAllDay())));

        return facts;
    }

    /**
     * Any source other than CALENDAR_EVENT_UPDATED or CALENDAR_EVENT_DELETED reads as "created".
     */
    private String getCalendarOperation(Source source) {
        switch (source) {
            case CALENDAR_EVENT_UPDATED:
                return "updated";
            case CALENDAR_EVENT_DELETED:
                return "deleted";
            default:
                return "created";

        }
    }

    /**
     * The title says "posted an answer" only for QuestionType.ANSWER, and "posted a question" for
     * every other type. Question cards set no action, so they never show a button.
     */
    String createQuestionAnswerCard(PayloadParameters payloadParameters) {
        QuestionAndAnswerEventInfo eventInfo = (QuestionAndAnswerEventInfo) payloadParameters.getEvent();
        String baseUrl = payloadParameters.getBaseUrl();
        Source source = payloadParameters.getSource();
        boolean minimalContent = payloadParameters.getConfiguration().isMinimalContent();
        boolean expandedCard = payloadParameters.getConfiguration().isExpandedCard();

        String triggerDisplayName = eventInfo.getTrigger().getFullName();
        String title = eventInfo.getQuestionType() == QuestionType.ANSWER ? triggerDisplayName + " posted an answer" : triggerDisplayName + " posted a question";
        String subTitle;
        // Only a null title switches to the "Click here to view" link text; an empty title is
        // still used as the link text.
        if(eventInfo.getTitle() != null) {
            subTitle = TeamsPayloadUtils.makeMicrosoftTeamsLink(eventInfo.getTitle(), baseUrl + eventInfo.getUrlPath());
        }else {
            subTitle = TeamsPayloadUtils.makeMicrosoftTeamsLink("Click here to view", baseUrl + eventInfo.getUrlPath());
        }

        List<Pair<String, String>> facts = getQuestionAnswerFacts(eventInfo, baseUrl, minimalContent);

        TeamsCardParameters parameters = new TeamsCardParameters()
                .setBaseUrl(baseUrl)
                .setTitle(title)
                .setSubTitle(subTitle)
                .setFacts(facts)
                .setExpanded(expandedCard)
                .setViewActions(payloadParameters.isViewActions());

        return createTeamsCard(parameters);
    }

    /**
     * Minimal content gives no facts. Otherwise the order is Created by, Space (plain title, not a
     * link), Content when the abbreviated content is non-empty, and Labels, with topics joined by
     * ", " when there is at least one.
     */
    private List<Pair<String, String>> getQuestionAnswerFacts(QuestionAndAnswerEventInfo eventInfo, String baseUrl, boolean minimalContent) {
        List<Pair<String, String>> facts = new ArrayList<>();
        if (minimalContent) {
            return facts;
        }
        if (eventInfo.getTrigger() != null) {
            String triggerDisplayName = eventInfo.getTrigger().getFullName();
            String username = eventInfo.getTrigger().getName();
            String userLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(triggerDisplayName, baseUrl + "/display/~" + username);
            facts.add(ImmutablePair.of("Created by",userLink));
        }
        Space space = eventInfo.getSpace();
        if(space !=null) {
            facts.add(ImmutablePair.of("Space", space.getDisplayTitle()));
        }
        if (StringUtils.isNotEmpty(eventInfo.getAbbreviateContent())) {
            facts.add(ImmutablePair.of("Content", eventInfo.getAbbreviateContent()));
        }
        if (eventInfo.getTopics() != null && eventInfo.getTopics().size() > 0) {
            facts.add(ImmutablePair.of("Labels", String.join(", ", eventInfo.getTopics())));
        }

        return facts;
    }

    /**
     * Lombok's chained accessors make every setter return this, which is what lets the builders
     * configure an instance in a single fluent expression.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private static class TeamsCardParameters {
        private String baseUrl;
        private ContentEvent event;
        private String title;
        private String subTitle;
        private String actionText;
        private String actionUrl;
        private List<Pair<String, String>> facts;
        private boolean expanded;
        private boolean viewActions = true;
    }

    /**
     * The facts become at most one collapsible item, whose initial state comes from the expanded
     * flag. A button is added only when viewActions is on and both the action text and the URL are
     * non-blank.
     */
    private String createTeamsCard(TeamsCardParameters parameters) {
        MessageData messageData = new MessageData(parameters.getTitle(), parameters.getSubTitle(), null);
        MessageData.Item item = factsToItem(parameters.getFacts());
        if (item != null) {
            item.setExpanded(parameters.isExpanded());
            messageData.getItems().add(item);
        }
        if (parameters.isViewActions() && StringUtils.isNotBlank(parameters.getActionText()) && StringUtils.isNotBlank(parameters.getActionUrl())) {
            MessageData.Action action = new MessageData.Action(parameters.getActionText(), parameters.getActionUrl());
            messageData.getActions().add(action);
        }
        // The toggleable-items message built from messageData is the object that gets serialized
        // below.
        Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);

        try {
            return objectMapper.writeValueAsString(message);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return "";
        }

    }

    /**
     * Example: spaceUrlPath "/spaces/ABC", calendar "Team" and baseUrl "root/" give a link titled
     * "Team" to "root/spaces/ABC/calendars".
     */
    public String calendarLink(String spaceUrlPath, String calendarName, String baseUrl) {

        return TeamsPayloadUtils.makeMicrosoftTeamsLink(calendarName, absoluteUrl(spaceUrlPath + "/calendars", baseUrl));
    }

    /**
     * Lists invitees other than the trigger, each as a profile link joined with ", ", in the Set's
     * iteration order; e.g. invitees {trigger, A, B} yield links for A and B. Users are matched by
     * key, not by object identity.
     */
    private String getUserList(Set<ConfluenceUser> invitees, ConfluenceUser trigger, String baseUrl) {
        if (invitees.isEmpty()) {
            return "";
        }
        // When the trigger is the sole invitee, the list would be empty anyway, so "" is returned
        // directly.
        if (invitees.size() == 1 && invitees.iterator().next().getKey().equals(trigger.getKey())) {
            return "";
        }

        List<String> userLinks = invitees.stream()
                .filter(i -> trigger == null || !i.getKey().equals(trigger.getKey()))
                .map(i -> TeamsPayloadUtils.makeMicrosoftTeamsLink(i.getFullName(), baseUrl + "/display/~" + i.getName()))
                .collect(Collectors.toList());

        return String.join(", ", userLinks);
    }

    /**
     * Collects raw values per event type, then emits facts in a fixed order kept by the
     * LinkedHashMap: Comment, then Deleted by or Updated by, then Updated at, Created by, Content
     * and Space. Create events record only the creator, trashed events the creator and deleter,
     * and every other page, blog post or comment event the creator and last modifier. Attachments
     * set no users.
     */
    private List<Pair<String, String>> getFacts(ContentEvent event, String baseUrl, Source source, boolean minimalContent) {

        Collection<String> factsToKeep = getFactsToKeep(source, minimalContent);
        ConfluenceUser createdBy = null;
        ConfluenceUser updatedBy = null;
        ConfluenceUser deletedBy = null;
        Space space = null;
        ContentEntityObject content = null;
        Date lastModified = null;
        String commentValue = null;
        Map<String, String> facts = new LinkedHashMap<>();

        if (event instanceof PageEvent) {
            Page page = ((PageEvent) event).getPage();
            if (event instanceof PageCreateEvent){
                createdBy = page.getCreator();
            } else if(event instanceof PageTrashedEvent) {
                createdBy = page.getCreator();
                deletedBy = getDeletedBy(event);
            }
            else {
                createdBy = page.getCreator();
                updatedBy = page.getLastModifier();
            }
            space = page.getSpace();
            lastModified = page.getLastModificationDate();
            content = page;
        } else if (event instanceof BlogPostEvent) {
            BlogPost blog = ((BlogPostEvent) event).getBlogPost();
            if (event instanceof BlogPostCreateEvent) {
                createdBy = blog.getCreator();
            } else if (event instanceof BlogPostTrashedEvent) {
                createdBy = blog.getCreator();
                deletedBy = getDeletedBy(event);
            }
            else {
                createdBy = blog.getCreator();
                updatedBy = blog.getLastModifier();
            }
            space = blog.getSpace();
            lastModified = blog.getLastModificationDate();
            content = blog;
        } else if (event instanceof CommentEvent) {
            Comment comment = ((CommentEvent) event).getComment();
            if (event instanceof CommentCreateEvent) {
                createdBy = comment.getCreator();
            } else {
                createdBy = comment.getCreator();
                updatedBy = comment.getLastModifier();
            }
            // Abbreviation caps the body at 1000 characters: a longer body becomes its first 997
            // characters plus "...". A null body stays null, so no Comment fact is added.
            commentValue = StringUtils.abbreviate(comment.getBodyAsString(), 1000);
            space = comment.getSpace();
            lastModified = comment.getLastModificationDate();
            // For comments, the Content fact links to the container the comment belongs to, not to
            // the comment itself.
            content = comment.getContainer();
        } else if (event instanceof AttachmentEvent) {
            Attachment attachment = ((AttachmentEvent) event).getAttachment();

            // A version comment is shown only when the event carries exactly one attachment; with
            // several, the Comment fact is left out.
            if (((AttachmentEvent) event).getAttachments().size() == 1) {
                commentValue = attachment.getVersionComment();
            }

            content = ((AttachmentEvent) event).getAttachedTo();
            lastModified = attachment.getLastModificationDate();
            space = attachment.getSpace();
        }

        if (commentValue != null) {
            facts.put("Comment", commentValue);
        }
        // A deleter takes precedence over an updater. Only trashed events set deletedBy, and a
        // trashed event whose originating user is null gets neither fact.
        if (deletedBy != null) {
            String userFullName = deletedBy.getFullName();
            String username = deletedBy.getName();
            String userLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(userFullName, baseUrl + "/display/~" + username);
            facts.put("Deleted by", userLink);
        } else if (updatedBy != null) {
            String userFullName = updatedBy.getFullName();
            String username = updatedBy.getName();
            String userLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(userFullName, baseUrl + "/display/~" + username);
            facts.put("Updated by", userLink);
        }

        if (lastModified != null) {
            String lastModifiedDateFormatted = dateTimeUtil.formatDate(lastModified);
            facts.put("Updated at", lastModifiedDateFormatted);
        }

        if (createdBy != null) {
            String userFullName = createdBy.getFullName();
            String username = createdBy.getName();
            String userLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(userFullName, baseUrl + "/display/~" + username);
            facts.put("Created by", userLink);
        }
        if (content != null) {
            String contentLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(content.getDisplayTitle() , baseUrl + content.getUrlPath());
            facts.put("Content", contentLink);
        }
        if (space != null) {
            String spaceLink = TeamsPayloadUtils.makeMicrosoftTeamsLink(space.getDisplayTitle() , baseUrl + space.getUrlPath());
            facts.put("Space", spaceLink);
        }
        // With a minimal-content page, blog post or attachment event, the filter empties the list,
        // so the card has no facts item.
        return facts.entrySet().stream()
                // remove facts. null means "keep all"
                .filter(entry -> factsToKeep == null || factsToKeep.contains(entry.getKey()))
                .map(e -> ImmutablePair.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * The verb comes from comment.isNew(): "created" when true, "updated" otherwise. The actor is
     * the comment's last modifier, and the container's title is rendered as a link.
     */
    private String makeTitle(CommentEvent event, String baseUrl) {
        if (event == null) {
            return "";
        }
        Comment comment = event.getComment();
        String username = comment.getLastModifier().getFullName();
        String page = TeamsPayloadUtils.makeMicrosoftTeamsLink(comment.getContainer().getDisplayTitle(), baseUrl + comment.getContainer().getUrlPath());
        return String.format("A comment in the page \'%s\' was %s by %s", page, comment.isNew() ? "created" : "updated", username);
    }

    /**
     * The verb comes from attachment.isNew(); the title names no user, because the attachment
     * card's subtitle carries the actor.
     */
    private String makeTitle(AttachmentEvent event, String baseUrl) {
        if (event == null) {
            return "";
        }

        ContentEntityObject attachedTo = event.getAttachedTo();
        Attachment attachment = event.getAttachment();
        String page = TeamsPayloadUtils.makeMicrosoftTeamsLink(attachedTo.getDisplayTitle(), baseUrl + attachedTo.getUrlPath());

        return String.format("An attachment to the content \'%s\' was %s", page, attachment.isNew() ? "created" : "updated");
    }

    /**
     * Event types not matched below keep the verb "changed" and the last modifier as actor.
     * Example: a PageUpdateEvent on page P modified by U gives "Page '<link to P>' was updated by
     * U.".
     */
    private String makeTitle(PageEvent event, String baseUrl) {
        if (event == null) {
            return "";
        }

        String action = "changed";
        String username = event.getPage().getLastModifier().getFullName();
        String page = TeamsPayloadUtils.makeMicrosoftTeamsLink(event.getPage().getDisplayTitle(), baseUrl + event.getPage().getUrlPath());

        if (event instanceof PageCreateEvent) {
            action = "created";
        } else if (event instanceof PageUpdateEvent) {
            action = "updated";
        } else if (event instanceof PageRemoveEvent || event instanceof PageTrashedEvent) {
            action = "removed";
            page = event.getPage().getDisplayTitle();
            if (event instanceof PageTrashedEvent) {
                User user = getDeletedBy(event);
                user = user == null ? AuthenticatedUserThreadLocal.get() : user;
                username = user == null ? "Unknown" : user.getFullName();
            }
        } else if(event instanceof PageRestoreEvent) {
            action = "restored";
        }

        return String.format("Page \'%s\' was %s by %s.", page, action, username);
    }

    /**
     * Follows the page title rules: "changed" by default, a plain title and the same actor
     * fallback chain for removed or trashed blog posts.
     */
    private String makeTitle(BlogPostEvent event, String baseUrl) {
        if (event == null) {
            return "";
        }

        String blogPost = TeamsPayloadUtils.makeMicrosoftTeamsLink(event.getBlogPost().getDisplayTitle(), baseUrl + event.getBlogPost().getUrlPath());
        String action = "changed";
        String username = event.getBlogPost().getLastModifier().getFullName();

        if (event instanceof BlogPostCreateEvent) {
            action = "created";
        } else if (event instanceof BlogPostUpdateEvent) {
            action = "updated";
        } else if (event instanceof BlogPostRemoveEvent || event instanceof BlogPostTrashedEvent) {
            action = "removed";
            blogPost = event.getBlogPost().getDisplayTitle();
            if (event instanceof BlogPostTrashedEvent) {
                User user = getDeletedBy(event);
                user = user == null ? AuthenticatedUserThreadLocal.get() : user;
                username = user == null ? "Unknown" : user.getFullName();
            }
        } else if(event instanceof BlogPostRestoreEvent) {
            action = "restored";
        }

        return String.format("Blog post \'%s\' was %s by %s.", blogPost, action, username);
    }

    /**
     * Returns the event's originating user only for page and blog post trashed events, and null
     * for every other event.
     */
    private ConfluenceUser getDeletedBy(ContentEvent event) {
        ConfluenceUser user = null;
        if (event instanceof PageTrashedEvent) {
            user = (ConfluenceUser) ((PageTrashedEvent) event).getOriginatingUser();
        } else if (event instanceof BlogPostTrashedEvent) {
            user = (ConfluenceUser) ((BlogPostTrashedEvent) event).getOriginatingUser();
        }
        return user;
    }

    /**
     * Returns null for a null or empty list so that createTeamsCard adds no item. Each fact
     * becomes a two-cell row: the bold key in a 100px column, then the value. The item is typed
     * "facts" and toggles with "Show" and "Hide".
     */
    public MessageData.Item factsToItem(List<Pair<String, String>> facts) {
        if (facts == null || facts.size() == 0)
            return null;
        List<Object> items = new ArrayList<>();
        facts.forEach(pair -> {
            // Null or whitespace-only values are replaced by "", so the value cell always receives
            // a non-null text.
            String value = StringUtils.isBlank(pair.getValue()) ? "" : pair.getValue();
            items.add(Arrays.asList(MessageData.WidthContent.builder()
                            .text("**" + pair.getKey() + "**")
                            .width("100px")
                            .build(),
                    MessageData.WidthContent.builder()
                            .text(value)
                            .build()));
        });

        return new MessageData.Item("facts", "", "Show", "Hide", items);
    }
}
