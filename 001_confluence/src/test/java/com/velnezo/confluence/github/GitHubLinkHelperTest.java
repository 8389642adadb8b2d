package com.velnezo.confluence.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velnezo.confluence.github.link.IssueLinkHelper;
import com.velnezo.confluence.github.link.PullRequestLinkHelper;

import org.junit.jupiter.api.Test;

class GitHubLinkHelperTest {

    private final IssueLinkHelper issues = new IssueLinkHelper();
    private final PullRequestLinkHelper pulls = new PullRequestLinkHelper();

    @Test
    void issueAndIssueList() {
        String url = "https://github.com/octo-org/widgets/issues/12";
        // github.com links map to the api.github.com host.
        assertEquals("https://api.github.com", issues.getBaseUrl(url));
        assertEquals("octo-org", issues.getOwner(url));
        assertEquals("widgets", issues.getRepo(url));
        assertEquals("12", issues.getId(url));
        String list = "https://github.com/octo-org/widgets/issues?q=is%3Aclosed";
        // A list link has no id; its query string is kept as parameters, still encoded.
        assertNull(issues.getId(list));
        assertEquals("widgets", issues.getRepo(list));
        assertEquals("q=is%3Aclosed", issues.getParameters(list));
    }

    @Test
    void enterpriseKeepsPort() {
        // Other hosts get /api/v3 appended and keep their scheme and port.
        assertEquals("http://127.0.0.1:8082/api/v3", issues.getBaseUrl("http://127.0.0.1:8082/octo-org/widgets/issues/1"));
        assertEquals("https://git.example.org/api/v3", pulls.getBaseUrl("https://git.example.org/o/r/pull/1"));
    }
}
