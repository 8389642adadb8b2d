package com.velnezo.confluence.azure.link;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Base URL, organization, project and id of each kind of link, in the new and the old (visualstudio.com) form.
 */
class AzureLinkHelpersTest {
    /**
     * A host with a port, so the base URL must keep scheme, host and port.
     */
    private static final String P = "http://127.0.0.1:8081/contoso/Fabrikam";

    @Test
    void workItemLinks() {
        AzureLinkHelper helper = new DelegateWorkItemLinkHelper();
        assertEquals(List.of("http://127.0.0.1:8081", "contoso", "Fabrikam", "1"), parts(helper, P + "/_workitems/edit/1"));
        // The old form has the organization in the host name and maps to dev.azure.com.
        assertEquals(List.of("https://dev.azure.com", "contoso", "Fabrikam", "7"),
                parts(helper, "https://contoso.visualstudio.com/Fabrikam/_workitems/edit/7"));
        // Taskboard and board links carry the id in the workitem query parameter, not in the path.
        assertEquals("731", helper.getId(P + "/_sprints/taskboard/Team/Fabrikam/Sprint%208?workitem=731"));
        assertEquals("9", helper.getId(P + "/_boards/board/t/Team/Stories?workitem=9"));
        // No project segment, so the link is refused.
        assertFalse(helper.isAccepted("http://127.0.0.1:8081/contoso/_workitems/edit/1"));
        assertFalse(helper.isAccepted("plain text"));
    }

    @Test
    void queryBuildReleaseAndWikiLinks() {
        assertEquals(List.of("http://127.0.0.1:8081", "contoso", "Fabrikam", "a1"), parts(new QueryLinkHelper(), P + "/_queries/query/a1/"));
        assertEquals(List.of("http://127.0.0.1:8081", "contoso", "Fabrikam", "1"), parts(new PipelineLinkHelper(), P + "/_build?definitionId=1"));
        assertEquals("1", new PipelineLinkHelper().getId(P + "/_build?definitionId=1&view=runs"));
        DelegateReleaseLinkHelper releases = new DelegateReleaseLinkHelper();
        assertEquals(List.of("http://127.0.0.1:8081", "contoso", "Fabrikam", "3"), parts(releases, P + "/_release?definitionId=3&_a=releases"));
        String release = "https://dev.azure.com/contoso/Fabrikam/_releaseProgress?_a=release-summary&releaseId=2";
        assertInstanceOf(ReleaseLinkHelper.class, releases.getAccepted(release));
        // Release summary links map to the vsrm host, while getOriginalBaseUrl keeps the host the
        // link was written with.
        assertEquals(List.of("https://vsrm.dev.azure.com", "contoso", "Fabrikam", "2"), parts(releases, release));
        assertEquals("https://dev.azure.com", releases.getOriginalBaseUrl(release));
        WikiLinkHelper wiki = new WikiLinkHelper();
        assertEquals(List.of("http://127.0.0.1:8081", "contoso", "Fabrikam", "1"), parts(wiki, P + "/_wiki/wikis/Fabrikam.wiki/1/Purpose"));
        // The wiki identifier is the segment after "wikis", not the numeric page id.
        assertEquals("Fabrikam.wiki", wiki.getWikiIdentifier(P + "/_wiki/wikis/Fabrikam.wiki/1/Purpose"));
    }

    private static List<String> parts(AzureLinkHelper helper, String url) {
        // Each helper must accept the URL before its parts are read.
        assertEquals(true, helper.isAccepted(url), url);
        return List.of(helper.getBaseUrl(url), helper.getOrganizationID(url), helper.getProjectName(url), helper.getId(url));
    }
}
