// Confluence stand-in: permissions from the seed data; administrators may do everything, a space's administrators administer it.
package host.service;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import host.Site;

public class HostPermissionManager implements PermissionManager {
    private final Site site;

    public HostPermissionManager(Site site) {
        this.site = site;
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return site.isAdministrator(user);
    }

    @Override
    public boolean isSystemAdministrator(User user) {
        return site.isAdministrator(user);
    }

    /** ADMINISTER a space: its administrators; ADMINISTER anything else: the site's; any other right: a signed-in user. */
    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (permission == Permission.ADMINISTER) {
            return target instanceof Space space ? site.isSpaceAdministrator(user, space.getKey()) : site.isAdministrator(user);
        }
        return user != null;
    }
}
