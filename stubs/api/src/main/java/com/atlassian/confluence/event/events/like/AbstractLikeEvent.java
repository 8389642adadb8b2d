/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;

public abstract class AbstractLikeEvent extends ContentEvent {
    private final ContentEntityObject content;

    protected AbstractLikeEvent(Object source, ContentEntityObject content) {
        super(source, false);
        this.content = content;
    }

    @Override
    public ContentEntityObject getContent() {
        return content;
    }
}
