/*
 * Accepts links with a whole "_boards" path segment through the inherited checks, and takes the
 * work item ID from the workitem query parameter rather than the path, or null when it is absent.
 */
package com.velnezo.confluence.azure.link;

import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class BoardWorkItemLinkHelper extends AbstractLinkHelper {

    private static final String BOARDS = "_boards";

    @Override
    public String getKeyPath() {
        return BOARDS;
    }

    @Override
    @SneakyThrows
    public String getId(final String url) {
        final List<NameValuePair> queryParams = new URIBuilder(url).getQueryParams();
        return queryParams.stream().filter(p -> "workitem".equals(p.getName())).findFirst().map(NameValuePair::getValue).orElse(null);
    }
}
