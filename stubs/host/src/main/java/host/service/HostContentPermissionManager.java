// Confluence stand-in: content restrictions; content is unrestricted unless a content route restricted its viewing
// to some users.
package host.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.user.User;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostContentPermissionManager implements ContentPermissionManager {
    private final Map<Long, List<String>> viewers = new ConcurrentHashMap<>();

    /** Only these users may view the content; none lifts the restriction. */
    public void restrictViewing(ContentEntityObject content, List<String> userNames) {
        if (userNames.isEmpty()) {
            viewers.remove(content.getId());
        } else {
            viewers.put(content.getId(), List.copyOf(userNames));
        }
    }

    public boolean canView(ContentEntityObject content, User user) {
        List<String> allowed = viewers.get(content.getId());
        return allowed == null || user != null && allowed.contains(user.getName());
    }

    @Override
    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String permissionType) {
        List<String> allowed = viewers.get(content.getId());
        if (allowed == null || !ContentPermission.VIEW_PERMISSION.equals(permissionType)) {
            return List.of();
        }
        ContentPermissionSet set = new ContentPermissionSet(permissionType);
        allowed.forEach(name -> set.addContentPermission(new ContentPermission(permissionType, name, null)));
        return List.of(set);
    }
}
