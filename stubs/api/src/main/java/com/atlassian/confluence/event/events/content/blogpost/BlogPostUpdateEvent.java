/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostUpdateEvent extends BlogPostEvent {
    public BlogPostUpdateEvent(Object source, BlogPost blogPost, boolean suppressNotifications) {
        super(source, blogPost, suppressNotifications);
    }
}
