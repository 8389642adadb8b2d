/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.user.User;

public class PageTrashedEvent extends PageEvent {
    private final User originatingUser;

    public PageTrashedEvent(Object source, Page page, User originatingUser, boolean suppressNotifications) {
        super(source, page, suppressNotifications);
        this.originatingUser = originatingUser;
    }

    /** The user who moved the page to the trash. */
    public User getOriginatingUser() {
        return originatingUser;
    }
}
