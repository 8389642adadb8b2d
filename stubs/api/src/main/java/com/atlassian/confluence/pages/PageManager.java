/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import java.util.List;

public interface PageManager {
    /** Null when there is no page of the id. */
    Page getPage(long id);

    /** Null when there is no blog post of the id. */
    BlogPost getBlogPost(long id);

    /** The page or blog post of the id, null when there is none. */
    SpaceContentEntityObject getAbstractPage(long id);

    /** The space's pages (current versions only when currentOnly). */
    List<Page> getPages(Space space, boolean currentOnly);

    List<BlogPost> getBlogPosts(Space space, boolean currentOnly);
}
