/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {
    int getStart();

    int getLimit();
}
