/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import java.util.List;

public interface UserAccessor {
    List<String> getGroupNames(User user);

    /** Null when there is no such user. */
    ConfluenceUser getUserByKey(UserKey userKey);

    /** Null when there is no such group. */
    Group getGroup(String groupName);

    Iterable<ConfluenceUser> getMembers(Group group);

    List<Group> getGroupsAsList();

    /** Null when there is no such user. */
    ConfluenceUser getUserByName(String name);
}
