/*
 * Handles single-release links: the "_releaseProgress?" segment is matched by prefix because the
 * query string follows it, and the ID is the releaseId query parameter, 4 in the example.
 * getBaseUrl swaps the plain dev.azure.com base for the release host, while getOriginalBaseUrl
 * keeps the parsed one.
 */
package com.velnezo.confluence.azure.link;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

/**
 * URL Example https://vsrm.dev.azure.com/{organization}/{project}/_releaseProgress?_a=release-summary&releaseId=4
 */
public class ReleaseLinkHelper extends AbstractLinkHelper {
    public static final String RELEASES_PROGRESS = "_releaseProgress?";

    @Override
    public String getKeyPath() {
        return RELEASES_PROGRESS;
    }

    @Override
    public String getBaseUrl(final String url) {
        String baseUrl = super.getBaseUrl(url);
        return "https://dev.azure.com".equals(baseUrl) ? ReleasesLinkHelper.RELEASES_BASE_URL : baseUrl;
    }

    @Override
    @SneakyThrows
    public String getId(final String url) {
        final List<NameValuePair> queryParams = new URIBuilder(url).getQueryParams();
        return queryParams.stream().filter(p -> "releaseId".equals(p.getName())).findFirst().map(NameValuePair::getValue).orElse(null);
    }

    @Override
    public int getKeyPathIndex(final List<String> parts) {
        for(int i =0 ; i <parts.size();i++){

            final String releasePart = parts.get(i);
            if(releasePart.startsWith(getKeyPath())){
                return i;
            }
        }
        return -1;
    }

    @Override
    protected boolean isUrlAccepted(final List<String> parts, final int expectedIndex) {
        final int index = getKeyPathIndex(parts);
        // The key may be the last segment, because the ID comes from the query.
        return Arrays.asList("http:", "https:").contains(parts.get(0)) &&
                index >= expectedIndex &&
                parts.size()>index;
    }

}
