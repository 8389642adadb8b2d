/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.plugins.tasklist.search;

public class SearchTaskSortParameter {
    private final SortColumn sortColumn;
    private final SortOrder sortOrder;

    public SearchTaskSortParameter(SortColumn sortColumn, SortOrder sortOrder) {
        this.sortColumn = sortColumn;
        this.sortOrder = sortOrder;
    }

    public SortColumn getSortColumn() {
        return sortColumn;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }
}
