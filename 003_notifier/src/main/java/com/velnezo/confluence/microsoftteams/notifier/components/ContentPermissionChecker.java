package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * Checks whether content has view restrictions.
 */
public interface ContentPermissionChecker {

    /**
     * Returns true when the content has view restrictions. Callers may pass the container of a
     * comment or attachment rather than the event content itself.
     */
    boolean doesContentHaveViewRestrictions(ContentEntityObject entity);
}
