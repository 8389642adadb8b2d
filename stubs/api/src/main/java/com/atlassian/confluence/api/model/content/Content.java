/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

public class Content {
    private final ContentId id;
    private final ContentType type;

    public Content(ContentId id, ContentType type) {
        this.id = id;
        this.type = type;
    }

    public ContentId getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }
}
