/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider {
    String getBaseUrl(UrlMode urlMode);
}
