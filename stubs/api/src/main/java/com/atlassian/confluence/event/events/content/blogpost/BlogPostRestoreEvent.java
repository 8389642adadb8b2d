/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostRestoreEvent extends BlogPostEvent {
    public BlogPostRestoreEvent(Object source, BlogPost blogPost, boolean suppressNotifications) {
        super(source, blogPost, suppressNotifications);
    }
}
