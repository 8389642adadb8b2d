/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.sal.api;

public interface ApplicationProperties {
    /** The host product's version, such as 8.5.0. */
    String getVersion();

    String getBaseUrl(UrlMode urlMode);

    /** Such as "Confluence". */
    String getDisplayName();
}
