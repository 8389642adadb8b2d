// Confluence stand-in: content restrictions; the host's content carries none, so every content is unrestricted.
package host.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import java.util.List;

public class HostContentPermissionManager implements ContentPermissionManager {
    @Override
    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String permissionType) {
        return List.of();
    }
}
