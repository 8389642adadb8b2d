/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();

    String getName();
}
