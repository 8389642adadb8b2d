/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentUpdateEvent extends CommentEvent {
    public CommentUpdateEvent(Object source, Comment comment, boolean suppressNotifications) {
        super(source, comment, suppressNotifications);
    }
}
