/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    /** Each public method of the listener marked {@link EventListener} gets the events of its parameter's type. */
    void register(Object listener);

    void unregister(Object listener);
}
