// Confluence stand-in: SAL's user manager over the seed data; every user has the default profile picture.
package host.service;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import host.Site;
import java.net.URI;

public class HostUserManager implements UserManager {
    private final Site site;
    private final URI defaultPicture;

    public HostUserManager(Site site, String baseUrl) {
        this.site = site;
        this.defaultPicture = URI.create(baseUrl + "/images/icons/profilepics/default.svg");
    }

    /** Null for an unknown user. */
    @Override
    public UserProfile getUserProfile(String username) {
        return site.user(username) == null ? null : () -> defaultPicture;
    }
}
