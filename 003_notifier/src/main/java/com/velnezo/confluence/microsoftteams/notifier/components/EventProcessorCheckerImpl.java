/*
 * Decides whether a content event should lead to a notification. shouldProcessEvent starts from
 * yes and says no in two cases. The first is when the event suppresses notifications and is not a
 * page or blog post deletion. The second is when the affected content has view restrictions and
 * the global settings either forbid notifications for restricted content or limit them to a list
 * that excludes the event's space. The content and space key are pulled out by event type, so
 * comments and attachments are judged by the content they belong to.
 */
package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.event.PluginContentCreatedEvent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.listeners.ConfluenceCalendarEventListener;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class EventProcessorCheckerImpl implements EventProcessorChecker {

    private final static boolean DO_NOT_CHECK_PERMISSIONS = false;

    private final GlobalSettingsService globalSettingsService;
    private final ContentPermissionChecker permissionChecker;

    @Inject
    public EventProcessorCheckerImpl(GlobalSettingsService globalSettingsService, ContentPermissionChecker permissionChecker) {
        this.globalSettingsService = globalSettingsService;
        this.permissionChecker = permissionChecker;
    }

    @Override
    public boolean shouldProcessEvent(ContentEvent event) {
        // Defaults to true, so an event with neither suppression nor view restrictions is
        // processed.
        boolean result = true;

        ContentEntityObject content = extractContentFromEvent(event);
        Source src = null;
        try {
            // If getSource throws, src stays null. Both deletion checks then fail, so a suppressed
            // event is dropped.
            src = Source.getSource(event);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        }
        // Deletions bypass suppression: a suppressed page or blog post deletion still goes on to
        // the restriction check.
        if (event.isSuppressNotifications() && !Source.PAGE_DELETED.equals(src) && !Source.BLOGPOST_DELETED.equals(src)) {
            log.debug("Page has suppress notifications. Don't notify");
            result = false;
        } else if (permissionChecker.doesContentHaveViewRestrictions(content)) {
            String spaceKey = extractSpaceKeyFromEvent(event);

            ConfluenceGlobalSettings globalSettings = globalSettingsService.get(false);
            //now check if the global settings allow notifications for restricted content

            boolean allowNotificationsForViewRestrictedContent = globalSettings.isAllowNotificationsForViewRestrictedContent();
            if (allowNotificationsForViewRestrictedContent == true) {
                List<String> allowedSpaces = globalSettings.getSpacesWhereAllowedNotificationsForViewRestrictedContent();
                // An empty list means no space filter, so the result stays true for every space.
                // With the list [DEV], space key "dev" gives true and "OPS" gives false, because
                // the match ignores case.
                if (allowedSpaces.size() != 0) {
                    // A null space key, which a calendar event's spaceKey property could yield,
                    // matches no entry and gives false.
                    result = allowedSpaces.stream().anyMatch(x -> x.equalsIgnoreCase(spaceKey));
                    log.debug("Page has view restrictions. But the global settings allowNotificationsForViewRestrictedContent is TRUE. Space in list [{}]", result);
                }
            } else {
                result = false;
                log.debug("Page has view restrictions and the global settings allowNotificationsForViewRestrictedContent is FALSE.");
            }
        }

        return result;
    }

    private ContentEntityObject extractContentFromEvent(ContentEvent event) {
        // A comment is replaced by its container and an attachment by what it is attached to;
        // every other event uses getContent as it is.
        ContentEntityObject result = event.getContent();
        if (event instanceof CommentEvent) {
            result = ((CommentEvent) event).getComment().getContainer();
        } else if (event instanceof AttachmentEvent) {
            result = ((AttachmentEvent) event).getAttachedTo();
        }
        return result;
    }

    private String extractSpaceKeyFromEvent(ContentEvent event) {
        // This is the fallback for event types not listed below and for calendar events whose
        // properties cannot be read. It is compared against the allowed list like any other key.
        String result = Configuration.ALL_SPACES;
        if (event instanceof CommentEvent) {
            result = ((CommentEvent) event).getComment().getSpace().getKey();
        } else if (event instanceof AttachmentEvent) {
            result = ((AttachmentEvent) event).getAttachment().getSpaceKey();
        } else if (event instanceof PageEvent) {
            result = ((PageEvent) event).getPage().getSpaceKey();
        } else if (event instanceof BlogPostEvent) {
            result = ((BlogPostEvent) event).getBlogPost().getSpaceKey();
        } else if(ConfluenceCalendarEventListener.isConfluenceCalendarEventStatic(event)) {
            try{
                BeanUtilsBean beanUtilsBean = BeanUtilsBean.getInstance();
                PropertyUtilsBean propertyUtils = beanUtilsBean.getPropertyUtils();
                
                Object subCalendar = propertyUtils.getProperty(event, "subCalendar");
                result = (String)propertyUtils.getProperty(subCalendar, "spaceKey");  
            } catch (Exception error) {                
                log.debug("Error parsing event", error);
            }        
        } else if (event instanceof PluginContentCreatedEvent) {
            CustomContentEntityObject content = ((PluginContentCreatedEvent) event).getContent();
            // Other plugin content keeps the fallback key; only questions and answers report their
            // own space.
            if (QuestionType.isQuestionEvent(content) || QuestionType.isAnswerEvent(content)) {
                result = content.getSpace().getKey();
            }
        }
        return result;
    }

}
