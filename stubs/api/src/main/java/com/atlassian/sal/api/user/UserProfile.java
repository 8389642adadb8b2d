/* Stand-in for Confluence's API, called members only. */
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
    URI getProfilePictureUri();
}
