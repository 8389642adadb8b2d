/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public String execute() throws Exception {
        return SUCCESS;
    }
}
