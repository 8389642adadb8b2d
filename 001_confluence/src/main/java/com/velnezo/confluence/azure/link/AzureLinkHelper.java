package com.velnezo.confluence.azure.link;

import com.velnezo.confluence.common.link.LinkHelper;

public interface AzureLinkHelper extends LinkHelper {

    /**
     * Correct URL https://dev.azure.com/<accountName>/<projectName>/_workitems/edit/<workItemId>
     *
     * @param url The URL to work items
     * @return organizationID
     */
    String getOrganizationID(String url);

    /**
     * Correct URL https://dev.azure.com/<accountName>/<projectName>/_workitems/edit/<workItemId>
     *
     * @param url The URL to work items
     * @return name of the project
     */
    String getProjectName(String url);

    /**
     * Correct URL https://dev.azure.com/<accountName>/<projectName>/_workitems/edit/<workItemId>
     *
     * @param url The URL to work items
     * @return id of the work item
     */
    String getId(String url);

    /**
     * Base URL before any host substitution by release helpers; empty when the URL cannot be
     * parsed.
     */
    String getOriginalBaseUrl(String url);
}
