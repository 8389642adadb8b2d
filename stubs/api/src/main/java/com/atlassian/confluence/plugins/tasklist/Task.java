/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.plugins.tasklist;

import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/** An inline task: its storage-format body, the page it is on, its status and due date, and who created, is assigned and completed it (user keys; the completer by user name). */
@Getter
@Setter
public class Task {
    private long id;
    private long contentId;
    private String body;
    private TaskStatus status;
    private String creator;
    private String assignee;
    private String completeUser;
    private Date dueDate;
    private Date createDate;
}
