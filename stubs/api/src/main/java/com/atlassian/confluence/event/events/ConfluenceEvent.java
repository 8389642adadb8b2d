/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events;

public abstract class ConfluenceEvent {
    private final Object source;
    private final long timestamp = System.currentTimeMillis();

    protected ConfluenceEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
