package com.velnezo.confluence.common.link;

/**
 * Tells whether a link URL is of the kind it handles, and the base URL of the server it points to.
 */
public interface LinkHelper {
    String getBaseUrl(final String url);
    boolean isAccepted(final String url);
}
