/*
 * Turns Confluence attachment, comment, page and blog post events, plus calendar and
 * question-and-answer event infos, into MessageAudit records built with a builder. Each overload
 * takes the event type from a Source value and the tag from a space key. The four content-event
 * overloads also put a content ID under "pageId" in the target details. Every overload catches any
 * exception, logs a warning and returns null, so callers get either a complete audit or null and
 * never a thrown error. The class holds no state and cannot be instantiated.
 */
package com.velnezo.confluence.microsoftteams.notifier.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.model.CalendarEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionAndAnswerEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;
import com.velnezo.model.MessageAudit;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MessageAuditUtil {
    /**
     * Key under which the ID of the affected page, blog post or attachment container is stored in
     * the target details.
     */
    private static final String PAGE_ID = "pageId";

    /**
     * The private constructor keeps this a static-only helper.
     */
    private MessageAuditUtil() {
    }

    /**
     * For attachments the tag is the attachment's own space key, and pageId is the content the
     * attachment is attached to, not the attachment itself.
     */
    public static MessageAudit createMessageAudit(AttachmentEvent event) {
        try {
            ContentEntityObject page = event.getAttachedTo();
            Space space = event.getAttachment().getSpace();

            return MessageAudit.builder()
                .eventType(Source.getSource(event).toString())
                .tag(space.getKey())
                .targetDetails(Map.of(PAGE_ID, page.getIdAsString()))
                .build();
        } catch (Exception e) {
            // A missing space or container surfaces here as an exception; only its message is
            // logged, not the stack trace.
            log.warn("Can't build audit message: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Calendar infos already carry their Source and space key, so nothing is looked up and no
     * target details are set.
     */
    public static MessageAudit createMessageAudit(CalendarEventInfo event) {
        try {
            String spaceKey = event.getSpaceKey();

            return MessageAudit.builder()
                .eventType(event.getSource().toString())
                .tag(spaceKey)
                .build();
        } catch (Exception e) {
            log.warn("Can't build audit message: {}", e.getMessage());
            return null;
        }
    }

    public static MessageAudit createMessageAudit(QuestionAndAnswerEventInfo event) {
        try {
            // A question or answer with no space is tagged ALL_SPACES, the same key the validators
            // use for global scope.
            String spaceKey = event.getSpace() != null ? event.getSpace().getKey() : Configuration.ALL_SPACES;
            // Any question type other than ANSWER, null included, is audited as QUESTION_CREATED.
            Source source = event.getQuestionType() == QuestionType.ANSWER ? Source.ANSWER_CREATED : Source.QUESTION_CREATED;

            return MessageAudit.builder()
                .eventType(source.toString())
                .tag(spaceKey)
                .build();
        } catch (Exception e) {
            log.warn("Can't build audit message: {}", e.getMessage());
            return null;
        }
    }

    public static MessageAudit createMessageAudit(CommentEvent event) {
        try {
            String spaceKey = event.getComment().getSpace().getKey();
            // pageId for a comment is its container, the content the comment sits on, while the
            // tag comes from the comment's own space.
            ContentEntityObject page = event.getComment().getContainer();

            return MessageAudit.builder()
                .eventType(Source.getSource(event).toString())
                .tag(spaceKey)
                .targetDetails(Map.of(PAGE_ID, page.getIdAsString()))
                .build();
        } catch (Exception e) {
            log.warn("Can't build audit message: {}", e.getMessage());
            return null;
        }
    }

    public static MessageAudit createMessageAudit(PageEvent event) {
        try {
            // Unlike comments and attachments, a page event records the page's own ID.
            Page page = event.getPage();
            String spaceKey = page.getSpaceKey();

            return MessageAudit.builder()
                .eventType(Source.getSource(event).toString())
                .tag(spaceKey)
                .targetDetails(Map.of(PAGE_ID, page.getIdAsString()))
                .build();
        } catch (Exception e) {
            log.warn("Can't build audit message: {}", e.getMessage());
            return null;
        }
    }

    public static MessageAudit createMessageAudit(BlogPostEvent event) {
        try {
            // Blog posts reuse the "pageId" key, so consumers read one key for every content type.
            BlogPost blogPost = event.getBlogPost();
            String spaceKey = blogPost.getSpaceKey();

            return MessageAudit.builder()
                .eventType(Source.getSource(event).toString())
                .tag(spaceKey)
                .targetDetails(Map.of(PAGE_ID, blogPost.getIdAsString()))
                .build();
        } catch (Exception e) {
            log.warn("Can't build audit message: {}", e.getMessage());
            return null;
        }
    }
}
