/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events;

public abstract class ConfluenceEvent {
    private final long timestamp = System.currentTimeMillis();

    /**
     * This stub drops the source, which the real event keeps.
     */
    protected ConfluenceEvent(Object source) {
    }

    public long getTimestamp() {
        return timestamp;
    }
}
