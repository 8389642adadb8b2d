/* Stand-in for Confluence's API, called members only. */
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
