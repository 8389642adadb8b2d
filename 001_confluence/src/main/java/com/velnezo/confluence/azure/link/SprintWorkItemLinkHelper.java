/*
 * Handles sprint taskboard links with a whole "_sprints" segment followed by at least two more
 * segments. The work item ID comes from the workitem query parameter, 731 in the example, and is
 * null when that parameter is absent.
 */
package com.velnezo.confluence.azure.link;

import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

/**
 * URL Example https://dev.azure.com/{org-name}/{project-name}/_sprints/taskboard/{Team Name}/{project-name}/Sprint%208?workitem=731
 */
public class SprintWorkItemLinkHelper extends AbstractLinkHelper {

    private static final String SPRINTS = "_sprints";

    @Override
    public String getKeyPath() {
        return SPRINTS;
    }

    @Override
    @SneakyThrows
    public String getId(final String url) {
        final List<NameValuePair> queryParams = new URIBuilder(url).getQueryParams();
        return queryParams.stream().filter(p -> "workitem".equals(p.getName())).findFirst().map(NameValuePair::getValue).orElse(null);
    }
}
