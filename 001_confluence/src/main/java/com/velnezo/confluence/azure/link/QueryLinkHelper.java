/*
 * Uses the inherited parsing, so getId returns the query ID two segments after "_queries".
 */
package com.velnezo.confluence.azure.link;

/**
 * URL Example https://dev.azure.com/{organization}/{project}/_queries/query/{query-id}/
 */
public class QueryLinkHelper extends AbstractLinkHelper {

    private static final String QUERIES = "_queries";

    @Override
    public String getKeyPath() {
        return QUERIES;
    }
}
