package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * Posted as the WIQL body, so only "query" is written to JSON; the other values build the URL and
 * the page.
 */
@Getter
@JsonIgnoreProperties({"organizationId", "projectName", "id", "limit", "page", "recordsPerPage"})
public class SearchRequest extends GeneralRequest {
    private final String query;
    // Boxed, so it may be null; like every field except query, it never appears in the body.
    private final Integer limit;
    private final int page;
    private final int recordsPerPage;

    public SearchRequest(String organization, String project, String query, Integer limit, int page, int recordsPerPage) {
        // No id: a search is for the project, not for one item.
        super(organization, project, null);
        this.query = query;
        this.limit = limit;
        this.page = page;
        this.recordsPerPage = recordsPerPage;
    }
}
