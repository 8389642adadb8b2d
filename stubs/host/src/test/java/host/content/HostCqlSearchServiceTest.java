package host.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import host.Site;
import host.service.HostContentPermissionManager;
import host.service.HostPageManager;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

class HostCqlSearchServiceTest {
    private final Site site = Site.load(Site.class.getResource("/host/seed.json"));
    private final HostPageManager pages = new HostPageManager();
    private final HostCqlSearchService search = new HostCqlSearchService(site, pages, new HostContentPermissionManager());

    HostCqlSearchServiceTest() throws Exception {
    }

    @Test
    void answersTheProgressReportsCql() {
        long p1 = add(new Page(), "alice", 1);
        long p2 = add(new Page(), "alice", 3);
        add(new Page(), "bob", 2);
        long b1 = add(new BlogPost(), "alice", 2);
        long b2 = add(new BlogPost(), "bob", 4);
        assertEquals(List.of(p2, b1, p1), ids("creator in (alice,admin) order by created desc", 10));
        assertEquals(List.of(p2, b1), ids("creator in (alice) and ((type = page and id in (" + p2 + "," + b2 + ")) or (type = blogpost and id in (" + b1 + "," + b2 + "))) order by created desc", 10));
        assertEquals(List.of(b2, p2), ids(" order by created desc", 2));
        assertThrows(IllegalArgumentException.class, () -> ids("space = DEV", 1));
    }

    private List<Long> ids(String cql, int limit) {
        return search.searchContent(cql, new SimplePageRequest(0, limit)).getResults().stream().map(c -> c.getId().asLong()).toList();
    }

    private long add(SpaceContentEntityObject content, String creator, long created) {
        content.setSpace(site.space("DEV"));
        content.setCreator(site.user(creator));
        content.setCreationDate(new Date(created));
        return pages.save(content).getId();
    }
}
