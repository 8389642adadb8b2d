/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key);

    /** The key's message with {0}, {1}... filled in (java.text.MessageFormat). */
    String getText(String key, Serializable... arguments);
}
