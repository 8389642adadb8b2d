/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.user.User;

public class BlogPostTrashedEvent extends BlogPostEvent {
    private final User originatingUser;

    public BlogPostTrashedEvent(Object source, BlogPost blogPost, User originatingUser, boolean suppressNotifications) {
        super(source, blogPost, suppressNotifications);
        this.originatingUser = originatingUser;
    }

    /** The user who moved the blog post to the trash. */
    public User getOriginatingUser() {
        return originatingUser;
    }
}
