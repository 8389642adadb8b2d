/*
 * Declares lookups of Confluence users: a user's locale, all users, and users or their keys
 * selected by explicit user keys and group names.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface UserService {

    Locale getLocale(User confluenceUser);

    Collection<ConfluenceUser> getAllUsers();

    Collection<ConfluenceUser> getUsersByKeysAndGroups(List<String> userKeys, List<String> userGroups);

    /**
     * Returns only keys, as a Set, so each key appears once.
     */
    Set<String> getUserKeysByKeysAndGroups(List<String> userKeys, List<String> userGroups);

}
