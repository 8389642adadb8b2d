// Confluence stand-in: the inline tasks of the host's pages, added by the content routes, and their search.
package host.content;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters;
import com.atlassian.confluence.plugins.tasklist.search.SortOrder;
import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import host.service.HostContentPermissionManager;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

public class HostInlineTaskService implements InlineTaskService {
    private final Map<Long, Task> tasks = new ConcurrentSkipListMap<>();
    private final PageManager pages;
    private final HostContentPermissionManager restrictions;

    public HostInlineTaskService(PageManager pages, HostContentPermissionManager restrictions) {
        this.pages = pages;
        this.restrictions = restrictions;
    }

    public void add(Task task) {
        tasks.put(task.getId(), task);
    }

    public Task get(long id) {
        return tasks.get(id);
    }

    /** Each criterion that is set restricts: due and created dates within their bounds (bounds included). */
    @Override
    public PageResponse<Task> searchTasks(SearchTaskParameters p) {
        Comparator<Date> order = p.getSortParameters() != null && p.getSortParameters().getSortOrder() == SortOrder.DESCENDING
                ? Comparator.reverseOrder() : Comparator.naturalOrder();
        List<Task> found = tasks.values().stream()
                .filter(t -> {
                    SpaceContentEntityObject page = pages.getAbstractPage(t.getContentId());
                    return page != null && restrictions.canView(page, AuthenticatedUserThreadLocal.get())
                            && (empty(p.getSpaceIds()) || p.getSpaceIds().contains(page.getSpace().getId()));
                })
                .filter(t -> empty(p.getAssigneeUserKeys()) || p.getAssigneeUserKeys().contains(t.getAssignee()))
                .filter(t -> empty(p.getCreatorUserKeys()) || p.getCreatorUserKeys().contains(t.getCreator()))
                .filter(t -> p.getStatus() == null || p.getStatus() == t.getStatus())
                .filter(within(Task::getDueDate, p.getStartDueDate(), p.getEndDueDate()))
                .filter(within(Task::getCreateDate, p.getStartCreatedDate(), null))
                .sorted(Comparator.comparing(Task::getDueDate, Comparator.nullsLast(order)))
                .toList();
        return HostPageResponse.of(found, new SimplePageRequest(p.getPageIndex() * p.getPageSize(), p.getPageSize()));
    }

    private static Predicate<Task> within(java.util.function.Function<Task, Date> date, Date from, Date to) {
        return t -> (from == null || date.apply(t) != null && !date.apply(t).before(from))
                && (to == null || date.apply(t) != null && !date.apply(t).after(to));
    }

    private static boolean empty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
