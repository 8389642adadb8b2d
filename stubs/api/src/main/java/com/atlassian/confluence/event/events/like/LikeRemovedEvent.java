/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

public class LikeRemovedEvent extends AbstractLikeEvent {
    public LikeRemovedEvent(Object source, User originatingUser, ContentEntityObject content) {
        super(source, originatingUser, content);
    }
}
