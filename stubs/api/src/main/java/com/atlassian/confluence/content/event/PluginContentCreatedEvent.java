/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.content.event;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;

public class PluginContentCreatedEvent extends ContentEvent {
    private final CustomContentEntityObject content;

    public PluginContentCreatedEvent(Object source, CustomContentEntityObject content) {
        super(source, false);
        this.content = content;
    }

    @Override
    public CustomContentEntityObject getContent() {
        return content;
    }
}
