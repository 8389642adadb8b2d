/* Stand-in for Confluence's API, called members only. */
package com.atlassian.webresource.api;

public enum UrlMode { ABSOLUTE }
