/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    /** Returns the value stored before. */
    Object put(String key, Object value);
}
