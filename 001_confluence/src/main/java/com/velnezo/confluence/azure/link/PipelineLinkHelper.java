/*
 * Handles build pipeline links whose segment starts with "_build?definitionId=". The segment is
 * matched by prefix instead of as a whole, so the query string may follow, and the definition ID
 * is read out of that segment.
 */
package com.velnezo.confluence.azure.link;

import java.util.Arrays;
import java.util.List;

public class PipelineLinkHelper extends AbstractLinkHelper {
    private static final String BUILD = "_build?definitionId=";

    @Override
    public String getKeyPath() {
        return BUILD;
    }

    @Override
    public String getId(final String url) {
        try {
            final List<String> parts = splitUrl(url);
            final int buildIndex = getKeyPathIndex(parts);
            // Strips the prefix and any further parameters; for "_build?definitionId=12&view=runs"
            // this gives "12".
            return parts.get(buildIndex).replace(getKeyPath(),"").split("&")[0];
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public int getKeyPathIndex(final List<String> parts) {
        for(int i =0 ; i <parts.size();i++){

            final String builtPart = parts.get(i);
            if(builtPart.startsWith(getKeyPath())){
                return i;
            }
        }
        // Returning -1 fails the acceptance index test.
        return -1;
    }
    @Override
    protected boolean isUrlAccepted(final List<String> parts, final int expectedIndex) {
        final int index = getKeyPathIndex(parts);
        // Unlike the parent check, no segments need to follow the key, since the ID sits inside
        // the key segment itself.
        return Arrays.asList("http:", "https:").contains(parts.get(0)) &&
                index >= expectedIndex &&
                parts.size()>index;
    }
}
