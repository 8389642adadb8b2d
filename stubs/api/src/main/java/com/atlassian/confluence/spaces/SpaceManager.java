/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.spaces;

public interface SpaceManager {
    Space getSpace(String spaceKey);
}
