/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

/** The global Bandana context, or a space's by its key. */
public class ConfluenceBandanaContext implements BandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext(null);

    private final String spaceKey;

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    /** The space key, or "_GLOBAL" for the global context. */
    public String getContextKey() {
        return spaceKey == null ? "_GLOBAL" : spaceKey;
    }
}
