/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostViewEvent extends BlogPostEvent {
    public BlogPostViewEvent(Object source, BlogPost blogPost) {
        super(source, blogPost, false);
    }
}
