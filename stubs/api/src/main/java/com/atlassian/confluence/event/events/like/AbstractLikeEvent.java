/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.user.User;

public abstract class AbstractLikeEvent extends ContentEvent {
    private final User originatingUser;
    private final ContentEntityObject content;

    protected AbstractLikeEvent(Object source, User originatingUser, ContentEntityObject content) {
        super(source, false);
        this.originatingUser = originatingUser;
        this.content = content;
    }

    public User getOriginatingUser() {
        return originatingUser;
    }

    @Override
    public ContentEntityObject getContent() {
        return content;
    }
}
