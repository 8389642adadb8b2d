/*
 * Resolves Confluence users from lists of user keys and group names, and looks up a user's locale.
 * Key lookups and group expansion each build a map keyed by the user key string. The combined
 * lookup merges the two maps, so a user who is named directly and also through one or more groups
 * appears once. The public methods return either the values or a copy of the key set of that
 * merged map. getAllUsers expands every group the user accessor lists, so a user who belongs to no
 * group is not returned.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DefaultUserService implements UserService {

    private final UserAccessor userAccessor;
    private final LocaleManager localeManager;

    @Inject
    public DefaultUserService(@ComponentImport UserAccessor userAccessor, @ComponentImport LocaleManager localeManager) {
        this.userAccessor = userAccessor;
        this.localeManager = localeManager;
    }

    @Override
    public Locale getLocale(com.atlassian.user.User user) {
        return localeManager.getLocale(user);
    }

    @Override
    public Collection<ConfluenceUser> getUsersByKeysAndGroups(List<String> userKeys, List<String> groupNames) {
        return getUserMapByKeysAndGroupNames(userKeys, groupNames).values();
    }

    /**
     * Collects the names of all groups and reuses the group expansion, so the result holds only
     * users who are members of at least one group.
     */
    @Override
    public Collection<ConfluenceUser> getAllUsers() {
        return getUsersByGroupNames(userAccessor.getGroupsAsList().stream().map(Group::getName).collect(Collectors.toList())).values();
    }

    /**
     * Copies the keys into a standalone HashSet instead of returning the map's key view, which is
     * backed by the map.
     */
    @Override
    public Set<String> getUserKeysByKeysAndGroups(List<String> userKeys, List<String> groupNames) {
        return new HashSet<>(getUserMapByKeysAndGroupNames(userKeys, groupNames).keySet());
    }

    /**
     * A group name that resolves to no group is skipped silently. Each member is keyed by its own
     * user key string, so a user who is in two listed groups overwrites their own entry and is
     * kept once.
     */
    protected Map<String, ConfluenceUser> getUsersByGroupNames(List<String> groupNames) {
        Map<String, ConfluenceUser> ret = new HashMap<>();
        for (String groupName : groupNames) {
            Group group = userAccessor.getGroup(groupName);
            if (group != null) {
                for (ConfluenceUser user : userAccessor.getMembers(group)) {
                    ret.put(user.getKey().getStringValue(), user);
                }
            }
        }
        return ret;
    }

    /**
     * Entries are keyed by the key string as passed in, and keys that resolve to no user are
     * dropped. An empty list gives an empty map.
     */
    private Map<String, ConfluenceUser> getUsersByKeys(List<String> userKeys) {
        Map<String, ConfluenceUser> ret = new HashMap<>();
        for (String userKey : userKeys) {
            ConfluenceUser user = getUserByKey(userKey);
            if (user != null) {
                ret.put(userKey, user);
            }
        }
        return ret;
    }

    protected ConfluenceUser getUserByKey(String userKey) {
        return userAccessor.getUserByKey(new UserKey(userKey));
    }

    /**
     * Key results are built first and group results are put over them. For example, keys [a] with
     * group g holding a and b give one entry each for a and b.
     */
    private Map<String, ConfluenceUser> getUserMapByKeysAndGroupNames(List<String> userKeys, List<String> groupNames) {
        Map<String, ConfluenceUser> usersMap = getUsersByKeys(userKeys);
        usersMap.putAll(getUsersByGroupNames(groupNames));
        return usersMap;
    }
}
