/*
 * Handles release-definition links: the "_release?" segment is matched by prefix since the query
 * string follows it, and the ID is the definitionId query parameter, 3 in the example. getBaseUrl
 * redirects the plain dev.azure.com base to RELEASES_BASE_URL.
 */
package com.velnezo.confluence.azure.link;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

/**
 * URL Example https://dev.azure.com/{organization}/{project}/_release?definitionId=3&_a=releases
 */
public class ReleasesLinkHelper extends AbstractLinkHelper {
    public static final String RELEASES = "_release?";

    /**
     * Host used for release links; ReleaseLinkHelper shares it.
     */
    public static final String RELEASES_BASE_URL = "https://vsrm.dev.azure.com";

    @Override
    public String getKeyPath() {
        return RELEASES;
    }

    @Override
    public String getBaseUrl(final String url) {
        String baseUrl = super.getBaseUrl(url);
        return "https://dev.azure.com".equals(baseUrl) ? RELEASES_BASE_URL : baseUrl;
    }

    @Override
    @SneakyThrows
    public String getId(final String url) {
        final List<NameValuePair> queryParams = new URIBuilder(url).getQueryParams();
        // Returns null when the parameter is absent; an unparsable URI throws URISyntaxException,
        // which @SneakyThrows rethrows unchecked.
        return queryParams.stream().filter(p -> "definitionId".equals(p.getName())).findFirst().map(NameValuePair::getValue).orElse(null);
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
        // No segments need to follow the key, since the ID lies in the query.
        return Arrays.asList("http:", "https:").contains(parts.get(0)) &&
                index >= expectedIndex &&
                parts.size()>index;
    }
}
