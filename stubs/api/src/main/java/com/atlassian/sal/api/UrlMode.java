/* Stand-in for Confluence's API, called members only. */
package com.atlassian.sal.api;

public enum UrlMode { ABSOLUTE }
