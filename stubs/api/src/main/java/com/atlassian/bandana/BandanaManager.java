/* Stand-in for Confluence's API, called members only. The host program implements it. */
package com.atlassian.bandana;

public interface BandanaManager {
    /** The value stored under the key in the context, or null. */
    Object getValue(BandanaContext context, String key, boolean lookUp);

    void setValue(BandanaContext context, String key, Object value);
}
