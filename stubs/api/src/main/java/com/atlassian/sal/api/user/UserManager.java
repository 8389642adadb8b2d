/* Stand-in for Confluence's API, called members only. The host program implements it. */
package com.atlassian.sal.api.user;

public interface UserManager {
    UserProfile getUserProfile(String username);
}
