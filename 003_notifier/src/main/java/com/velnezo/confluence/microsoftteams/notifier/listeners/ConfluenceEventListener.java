/*
 * Receives page, blog post and comment events of several kinds (create, update, trash and remove)
 * and passes each through the same gate before notifying. Every handler only forwards to one of
 * three processEvent overloads. Each overload asks the event processor checker first and calls the
 * event notifier only when the checker agrees, so whatever filtering applies is decided by the
 * checker.
 */
package com.velnezo.confluence.microsoftteams.notifier.listeners;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.api.EventNotifier;
import com.velnezo.confluence.microsoftteams.notifier.components.EventProcessorChecker;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceEventListener extends AutoSubscribingEventListener {

    private final EventNotifier eventNotifier;
    private final EventProcessorChecker eventProcessorChecker;

    @Inject
    public ConfluenceEventListener(
        @ComponentImport EventPublisher eventPublisher,
        EventNotifier eventNotifier,
        EventProcessorChecker eventProcessorChecker
    ) {
        super(eventPublisher);
        this.eventNotifier = eventNotifier;
        this.eventProcessorChecker = eventProcessorChecker;
    }

    /**
     * Each handler's parameter type selects which events it receives. Java then picks the
     * processEvent overload from that declared type at compile time, here the CommentEvent one.
     */
    @EventListener
    public void commentCreateEvent(CommentCreateEvent event) {
        processEvent(event);
    }

    @EventListener
    public void commentUpdateEvent(CommentUpdateEvent event) {
        processEvent(event);
    }

    @EventListener
    public void pageCreateEvent(PageCreateEvent event) {
        processEvent(event);
    }

    /**
     * Trashing and permanent removal arrive as separate event types and each is forwarded. A page
     * that is trashed and later removed can therefore produce two notifications if the checker
     * allows both.
     */
    @EventListener
    public void pageTrashedEvent(PageTrashedEvent event) {
        processEvent(event);
    }

    @EventListener
    public void pageDeletedEvent(PageRemoveEvent event) {
        processEvent(event);
    }

    @EventListener
    public void pageUpdatedEvent(PageUpdateEvent event) {
        processEvent(event);
    }

    /**
     * Blog posts get the same four kinds of event as pages, handled through the BlogPostEvent
     * overload.
     */
    @EventListener
    public void blogPostCreateEvent(BlogPostCreateEvent event) {
        processEvent(event);
    }

    @EventListener
    public void blogPostUpdateEvent(BlogPostUpdateEvent event) {
        processEvent(event);
    }

    @EventListener
    public void blogPostRemoveEvent(BlogPostRemoveEvent event) {
        processEvent(event);
    }

    @EventListener
    public void blogPostTrashedEvent(BlogPostTrashedEvent event) {
        processEvent(event);
    }

    /**
     * This body is identical to the two overloads below; only the declared event type differs, and
     * it is passed unchanged to the checker and the notifier.
     */
    private void processEvent(CommentEvent event) {
        // The check must come before notifying: a rejected event returns here and the notifier
        // never sees it.
        if (!eventProcessorChecker.shouldProcessEvent(event)) {
            return;
        }
        eventNotifier.notify(event);
    }

    private void processEvent(PageEvent event) {
        if (!eventProcessorChecker.shouldProcessEvent(event)) {
            return;
        }
        eventNotifier.notify(event);
    }

    private void processEvent(BlogPostEvent event) {
        if (!eventProcessorChecker.shouldProcessEvent(event)) {
            return;
        }
        eventNotifier.notify(event);
    }
}
