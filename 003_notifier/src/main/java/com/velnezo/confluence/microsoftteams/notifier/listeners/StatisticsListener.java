/*
 * Feeds content activity into statistics. Each listener method receives one kind of Confluence
 * content event: page and blog post creation, view and update, comment events and like events.
 * Each forwards the event unchanged to one helper, which wraps it in a StatisticsEvent for
 * StatisticService. Subscription is left to the AutoSubscribingEventListener parent, which is
 * given the publisher.
 */
package com.velnezo.confluence.microsoftteams.notifier.listeners;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.like.AbstractLikeEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class StatisticsListener extends AutoSubscribingEventListener {

    private final StatisticService statisticService;

    @Inject
    public StatisticsListener(@ComponentImport EventPublisher eventPublisher,
                              StatisticService statisticService) {
        super(eventPublisher);
        this.statisticService = statisticService;
    }

    @EventListener
    public void pageCreateEvent(PageCreateEvent event) {
        process(event);
    }

    @EventListener
    public void pageViewEvent(PageViewEvent event) {
        process(event);
    }

    @EventListener
    public void pageUpdateEvent(PageUpdateEvent event) {
        process(event);
    }

    @EventListener
    public void blogPostCreateEvent(BlogPostCreateEvent event) {
        process(event);
    }

    @EventListener
    public void blogPostViewEvent(BlogPostViewEvent event) {
        process(event);
    }

    @EventListener
    public void blogPostUpdateEvent(BlogPostUpdateEvent event) {
        process(event);
    }

    /**
     * Declared on the CommentEvent type, so any of its subtypes arrives here and is recorded the
     * same way.
     */
    @EventListener
    public void commentEvent(CommentEvent event) {
        process(event);
    }

    /**
     * Declared on AbstractLikeEvent, so every concrete like event type is received by this one
     * method.
     */
    @EventListener
    public void likeEvent(AbstractLikeEvent event) {
        process(event);
    }

    /**
     * All handlers converge here, so a change to how events are recorded only needs this one
     * place.
     */
    private void process(ContentEvent contentEvent) {
        statisticService.process(new StatisticsEvent(contentEvent));
    }
}
