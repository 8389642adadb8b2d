/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;

public class LikeRemovedEvent extends AbstractLikeEvent {
    public LikeRemovedEvent(Object source, ContentEntityObject content) {
        super(source, content);
    }
}
