/*
 * Receives attachment create and update events and forwards each one to the event notifier, but
 * only after the processor checker approves it. Both handlers follow the same order, check first
 * and notify second, so a rejected event produces no notification. The event publisher is handed
 * to the superclass and is not used here directly.
 */
package com.velnezo.confluence.microsoftteams.notifier.listeners;

import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.api.EventNotifier;
import com.velnezo.confluence.microsoftteams.notifier.components.EventProcessorChecker;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AttachmentEventListener extends AutoSubscribingEventListener {

    private final EventNotifier eventNotifier;
    private final EventProcessorChecker eventProcessorChecker;

    @Inject
    public AttachmentEventListener(
        @ComponentImport EventPublisher eventPublisher,
        EventNotifier eventNotifier,
        EventProcessorChecker eventProcessorChecker
    ) {
        super(eventPublisher);
        this.eventNotifier = eventNotifier;
        this.eventProcessorChecker = eventProcessorChecker;
    }

    @EventListener
    public void create(AttachmentCreateEvent event) {
        // The checker is the only filter in this class; whatever it rejects is dropped without
        // logging.
        if (!eventProcessorChecker.shouldProcessEvent(event)) {
            return;
        }
        eventNotifier.notify(event);
    }

    @EventListener
    public void update(AttachmentUpdateEvent event) {
        if (!eventProcessorChecker.shouldProcessEvent(event)) {
            return;
        }
        eventNotifier.notify(event);
    }
}
