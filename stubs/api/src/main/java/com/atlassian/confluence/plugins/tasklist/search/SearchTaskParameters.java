/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.plugins.tasklist.search;

import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import java.util.Date;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

/** Task search criteria; an empty list or a null value does not restrict. */
@Getter
@Setter
public class SearchTaskParameters {
    private int pageIndex;
    private int pageSize;
    private int displayedPages;
    private List<String> assigneeUserKeys;
    private List<String> creatorUserKeys;
    private List<Long> spaceIds;
    private TaskStatus status;
    private Date startDueDate;
    private Date endDueDate;
    private Date startCreatedDate;
    private SearchTaskSortParameter sortParameters;
}
