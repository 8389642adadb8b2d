/* Stand-in for Confluence's API, called members only. The host sets the space named by the request's "key" parameter, as Confluence does for space actions. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

public class SpaceAdminAction extends ConfluenceActionSupport {
    protected Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }
}
