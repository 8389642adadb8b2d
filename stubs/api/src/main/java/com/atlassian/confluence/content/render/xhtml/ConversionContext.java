/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
    String getSpaceKey();
}
