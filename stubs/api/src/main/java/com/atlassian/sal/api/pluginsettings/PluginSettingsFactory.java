/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
