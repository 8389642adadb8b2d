/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.plugin;

public interface PluginAccessor {
    /** Null when no plug-in has this key. */
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);

    /** The key is "pluginKey:moduleKey". */
    boolean isPluginModuleEnabled(String completeKey);
}
