/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class Page extends SpaceContentEntityObject {
    private Page parent;

    /** Null for a top-level page. */
    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }
}
