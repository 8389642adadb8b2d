/*
 * Wraps a Confluence content event together with its kind, which the constructor resolves once. To
 * resolve it, the code walks the EventType constants in declaration order and takes the first
 * whose event class is the event's class or a supertype of it. Building a StatisticsEvent for any
 * content event outside the listed classes therefore throws a RuntimeException.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.like.LikeCreatedEvent;
import com.atlassian.confluence.event.events.like.LikeRemovedEvent;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class StatisticsEvent {

    private final ContentEvent contentEvent;
    private final EventType eventType;

    public StatisticsEvent(ContentEvent contentEvent) {
        this.contentEvent = contentEvent;
        // Resolved eagerly, so an unsupported event fails at construction rather than later when
        // the type is read.
        this.eventType = EventType.fromContentEvent(contentEvent);
    }

    public enum EventType {
        PAGE_CREATE(PageCreateEvent.class),
        PAGE_VIEW(PageViewEvent.class),
        PAGE_UPDATE(PageUpdateEvent.class),
        BLOG_POST_CREATE(BlogPostCreateEvent.class),
        BLOG_POST_VIEW(BlogPostViewEvent.class),
        BLOG_POST_UPDATE(BlogPostUpdateEvent.class),
        COMMENT_CREATE(CommentCreateEvent.class),
        COMMENT_UPDATE(CommentUpdateEvent.class),
        COMMENT_REMOVE(CommentRemoveEvent.class),
        LIKE_REMOVED(LikeRemovedEvent.class),
        LIKE_CREATED(LikeCreatedEvent.class),
        ;

        private final Class<? extends ContentEvent> eventClass;

        EventType(Class<? extends ContentEvent> eventClass) {
            this.eventClass = eventClass;
        }

        /**
         * The first match in declaration order wins, so if one listed event class extended
         * another, the earlier constant would also take the subclass's events. A null event throws
         * NullPointerException at getClass.
         */
        public static EventType fromContentEvent(ContentEvent contentEvent) {
            for (EventType value : values()) {
                if (value.eventClass.isAssignableFrom(contentEvent.getClass())) {
                    log.debug("Content event {}, value {}", contentEvent, value);
                    return value;
                }
            }
            // Unchecked, so it propagates straight out of the StatisticsEvent constructor.
            throw new RuntimeException("Value is not found for class: " + contentEvent.getClass());
        }
    }

}
