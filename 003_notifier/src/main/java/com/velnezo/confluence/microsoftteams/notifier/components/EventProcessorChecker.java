/*
 * Decides whether a given content event should be processed at all.
 */
package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.event.events.content.ContentEvent;

public interface EventProcessorChecker {

    boolean shouldProcessEvent(ContentEvent event);
}
