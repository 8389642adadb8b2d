/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class AbstractUserProfileAction extends ConfluenceActionSupport {
}
