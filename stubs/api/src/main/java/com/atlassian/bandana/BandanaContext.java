/* Stand-in for Confluence's API, called members only. */
package com.atlassian.bandana;

/** Where a Bandana value is kept (global, or a space). */
public interface BandanaContext {
}
