/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

public interface CQLSearchService {
    /** The content the current user may view that matches the CQL, in its order, one page of the request. */
    PageResponse<Content> searchContent(String cql, PageRequest pageRequest);
}
