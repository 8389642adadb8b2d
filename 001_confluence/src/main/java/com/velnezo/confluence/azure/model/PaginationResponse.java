/*
 * Holds one page of AzureConfiguration results in Confluence's PageResponse shape. It pairs the
 * request that produced the page with its items, a flag for further pages and an overall count.
 */
package com.velnezo.confluence.azure.model;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginationResponse implements PageResponse<AzureConfiguration> {

    /**
     * These initial values apply only to the no-argument constructor; the all-argument constructor
     * replaces them with whatever it is given.
     */
    private PaginationRequest pageRequest = new PaginationRequest();
    private List<AzureConfiguration> results = new ArrayList<AzureConfiguration>();
    private boolean hasMore;
    private int totalSize;

    public int size() {
        return results.size();
    }

    /**
     * Written out because the interface expects hasMore(), while Lombok's getter for a boolean
     * field is named isHasMore().
     */
    public boolean hasMore() {
        return hasMore;
    }

    public Iterator<AzureConfiguration> iterator() {
        return results.iterator();
    }

}
