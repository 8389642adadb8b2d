/*
 * Describes a start offset and a limit for paged Confluence API calls, read from and written to
 * JSON with unknown properties skipped.
 */
package com.velnezo.confluence.azure.model;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginationRequest implements PageRequest {
    /**
     * The default limit for a request
     */
    public static final int DEFAULT_LIMIT = 20;
    private int start;
    private int limit;

    /**
     * Starts at the first item, offset 0, with a limit of DEFAULT_LIMIT, which is 20.
     */
    public PaginationRequest() {
        this(0, DEFAULT_LIMIT);
    }
}
