// Confluence stand-in: the spaces of the seed data.
package host.service;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import host.Site;

public class HostSpaceManager implements SpaceManager {
    private final Site site;

    public HostSpaceManager(Site site) {
        this.site = site;
    }

    @Override
    public Space getSpace(String spaceKey) {
        return site.space(spaceKey);
    }
}
