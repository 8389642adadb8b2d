/* Stand-in for Confluence's API, called members only. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
