/* Stand-in for Confluence's API, called members only; the host program implements it; it extends the older package's type so one service serves callers of both. */
package com.atlassian.webresource.api;

public interface WebResourceUrlProvider extends com.atlassian.plugin.webresource.WebResourceUrlProvider {
    String getBaseUrl(UrlMode urlMode);
}
