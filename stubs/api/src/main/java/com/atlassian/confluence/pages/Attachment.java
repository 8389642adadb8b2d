/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Attachment extends ContentEntityObject {
    private ContentEntityObject container;
    private String versionComment;

    /** The content the file is attached to. */
    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Space getSpace() {
        return container instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) container).getSpace() : null;
    }

    public String getSpaceKey() {
        Space space = getSpace();
        return space == null ? null : space.getKey();
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }
}
