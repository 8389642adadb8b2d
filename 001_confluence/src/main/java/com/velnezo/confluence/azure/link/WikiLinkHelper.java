/*
 * Handles wiki page links by reading segments after "_wiki": in the example, the segment two after
 * it is {project}.wiki, returned by getWikiIdentifier, and the one three after is 180, returned by
 * getId.
 */
package com.velnezo.confluence.azure.link;

import java.util.List;

/**
 * URL Example https://dev.azure.com/{organization}/{project}/_wiki/wikis/{project}.wiki/180/Purpose
 */
public class WikiLinkHelper extends AbstractLinkHelper {

    private static final String WIKI = "_wiki";

    @Override
    public String getKeyPath() {
        return WIKI;
    }

    @Override
    public String getId(final String url) {
        final List<String> parts = splitUrl(url);
        final int index = getKeyPathIndex(parts);

        return parts.get(index + 3);
    }

    public String getWikiIdentifier(final String url) {
        final List<String> parts = splitUrl(url);
        final int index = getKeyPathIndex(parts);

        return parts.get(index + 2);
    }
}
