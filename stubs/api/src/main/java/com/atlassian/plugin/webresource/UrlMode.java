/* Stand-in for Confluence's API, called members only. */
package com.atlassian.plugin.webresource;

public enum UrlMode { ABSOLUTE }
