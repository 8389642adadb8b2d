/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.plugin.event;

public interface PluginEventManager {
    /** Each public method of the listener marked {@link PluginEventListener} gets the events of its parameter's type. */
    void register(Object listener);

    void unregister(Object listener);

    void broadcast(Object event);
}
