package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A saved query as Azure DevOps returns it; workItems, total and page are filled by the client from
 * the query's WIQL result.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResponse {
    private String id;
    private String name;
    /**
     * The wiql link under "_links" points at the query's WIQL result.
     */
    @JsonProperty("_links")
    private Links links;
    private List<WorkItemResponse> workItems = new ArrayList<>();
    /**
     * Primitives, so 0 rather than null until the body or the client sets them.
     */
    private int total;
    private int page;

    @Data
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Links {
        private Link wiql;
    }
}
