/*
 * Contract for telling whether a Confluence content object carries view restrictions.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ContentPermissionChecker {

    boolean doesContentHaveViewRestrictions(final ContentEntityObject contentEntityObject);
}
