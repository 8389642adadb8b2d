// Confluence stand-in: the users and groups of the seed data.
package host.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import host.Site;
import java.util.List;

public class HostUserAccessor implements UserAccessor {
    private final Site site;

    public HostUserAccessor(Site site) {
        this.site = site;
    }

    @Override
    public List<String> getGroupNames(User user) {
        return site.groups(user);
    }

    public ConfluenceUser getUserByName(String name) {
        return site.user(name);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : site.user(key.getStringValue());
    }

    @Override
    public Group getGroup(String groupName) {
        return getGroupsAsList().stream().filter(g -> g.getName().equals(groupName)).findFirst().orElse(null);
    }

    @Override
    public Iterable<ConfluenceUser> getMembers(Group group) {
        return site.users().stream().filter(u -> u.groups().contains(group.getName())).map(ConfluenceUser.class::cast).toList();
    }

    @Override
    public List<Group> getGroupsAsList() {
        return site.users().stream().flatMap(u -> u.groups().stream()).distinct().map(name -> (Group) () -> name).toList();
    }
}
