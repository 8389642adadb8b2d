// Confluence stand-in: the site's pages and blog posts, kept in memory; the host's content routes add to it.
package host.service;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class HostPageManager implements PageManager {
    private final Map<Long, SpaceContentEntityObject> contents = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    /** Stores a new page or blog post, giving it the next id. */
    public <T extends SpaceContentEntityObject> T save(T content) {
        content.setId(ids.incrementAndGet());
        contents.put(content.getId(), content);
        return content;
    }

    public void remove(long id) {
        contents.remove(id);
    }

    @Override
    public Page getPage(long id) {
        return contents.get(id) instanceof Page page ? page : null;
    }

    @Override
    public BlogPost getBlogPost(long id) {
        return contents.get(id) instanceof BlogPost post ? post : null;
    }

    @Override
    public SpaceContentEntityObject getAbstractPage(long id) {
        return contents.get(id);
    }

    @Override
    public List<Page> getPages(Space space, boolean currentOnly) {
        return of(Page.class, space);
    }

    @Override
    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return of(BlogPost.class, space);
    }

    private <T> List<T> of(Class<T> type, Space space) {
        return contents.values().stream().filter(type::isInstance)
                .filter(c -> Objects.equals(c.getSpaceKey(), space.getKey())).map(type::cast).toList();
    }
}
