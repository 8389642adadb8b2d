// Confluence stand-in: one page of search results.
package host.content;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import java.util.List;

public record HostPageResponse<T>(List<T> getResults, boolean hasMore) implements PageResponse<T> {
    /** The page of all results that the request names (start, limit; no limit when it is not positive). */
    public static <T> HostPageResponse<T> of(List<T> all, PageRequest request) {
        int from = Math.min(request.getStart(), all.size());
        int to = request.getLimit() > 0 ? Math.min(from + request.getLimit(), all.size()) : all.size();
        return new HostPageResponse<>(all.subList(from, to), to < all.size());
    }
}
