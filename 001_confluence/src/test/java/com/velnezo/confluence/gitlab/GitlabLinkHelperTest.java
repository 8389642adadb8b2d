package com.velnezo.confluence.gitlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velnezo.confluence.gitlab.link.IssueLinkHelper;

import org.junit.jupiter.api.Test;

class GitlabLinkHelperTest {

    private final IssueLinkHelper issues = new IssueLinkHelper();

    @Test
    void issueAndIssueList() {
        // The project path may span several segments before "/-/", and the issue id follows
        // "issues/".
        String url = "http://127.0.0.1:8083/acme/sub/platform/-/issues/1";
        assertEquals("http://127.0.0.1:8083", issues.getBaseUrl(url));
        assertEquals("acme/sub/platform", issues.getProjectId(url));
        assertEquals("1", issues.getId(url));
        String list = "http://127.0.0.1:8083/acme/platform/-/issues?state=closed&sort=created_date&labels=bug";
        assertNull(issues.getId(list));
        assertEquals("acme/platform", issues.getProjectId(list));
        // A list query keeps state and labels in their given order, drops sort and adds
        // per_page=10.
        assertEquals("state=closed&labels=bug&per_page=10", issues.getParameters(list));
        // With no query at all, the parameters default to scope=all, state=opened and per_page=10.
        assertEquals("scope=all&state=opened&per_page=10", issues.getParameters("https://gitlab.com/acme/platform/-/issues"));
    }
}
