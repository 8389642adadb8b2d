/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Comment extends ContentEntityObject {
    private ContentEntityObject container;

    /** The page or blog post the comment is on. */
    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Space getSpace() {
        return container instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) container).getSpace() : null;
    }
}
