/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
