/*
 * Adds a result limit and a paging position to the organization, project and query identifiers
 * held by GeneralRequest.
 */
package com.velnezo.confluence.azure.model;

import lombok.Getter;
import lombok.Setter;

public class QueryRequest extends GeneralRequest {
    @Getter
    @Setter
    private Integer limit;
    @Getter
    @Setter
    private int page;
    @Getter
    @Setter
    private int recordsPerPage = 10;

    /**
     * Leaves page at 0 and recordsPerPage at 10; the six-argument constructor delegates here and
     * then sets both.
     */
    public QueryRequest(String organizationID, String projectName, String queryId, Integer limit) {
        super(organizationID, projectName, queryId);
        this.limit = limit;
    }

    public QueryRequest(String organizationID, String projectName, String queryId, Integer limit,
                        int page, int recordsPerPage) {
        this(organizationID, projectName, queryId, limit);
        this.page = page;
        this.recordsPerPage = recordsPerPage;
    }
}
