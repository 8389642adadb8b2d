/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.confluence.plugins.tasklist.service;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters;

public interface InlineTaskService {
    /** The tasks the current user may view that match the parameters, sorted, one page (pageIndex, pageSize). */
    PageResponse<Task> searchTasks(SearchTaskParameters parameters);
}
