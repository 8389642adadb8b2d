package host;

import static host.AzureConnectorRoutesTest.call;
import static host.AzureConnectorRoutesTest.json;
import static host.AzureConnectorRoutesTest.licensed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnezo.confluence.common.LicenseManager;
import host.outside.GitHubServer;
import host.outside.GitLabServer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The GitHub and GitLab token resources and macros through the host, against the replacement servers. */
class GitMacrosRoutesTest {
    private static final List<String> MACROS = List.of("github-issues", "github-pull-requests", "gitlab-issues", "gitlab-merge-requests");
    static Host host;
    static GitHubServer github;
    static GitLabServer gitlab;

    @BeforeAll
    static void start() throws Exception {
        github = (GitHubServer) new GitHubServer(0).start();
        gitlab = (GitLabServer) new GitLabServer(0).start();
        host = new Host(0, "jdbc:h2:mem:gitroutes", Site.load(Host.class.getResource("/host/seed.json")));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.stop();
        github.stop();
        gitlab.stop();
    }

    @Test
    void tokenResourcesForAdministratorsWithTheTokenMasked() throws Exception {
        for (String[] resource : new String[][] {{"github", "personalAccessToken"}, {"gitlab", "apiKey"}}) {
            String path = "/rest/" + resource[0] + "/1.0/configurations", token = resource[1];
            assertEquals("XXXXXXXXX", json(call(host, "POST", path, "admin", "{\"" + token + "\":\"t\"}"), 200).get(token).asText());
            assertEquals("XXXXXXXXX", json(call(host, "GET", path, "admin", null), 200).get(token).asText());
            assertEquals("Personal access token must be specified", json(call(host, "POST", path, "admin", "{\"" + token + "\":\" \"}"), 500).get("message").asText());
            assertEquals("User doesn't have permissions", json(call(host, "POST", path, "alice", "{\"" + token + "\":\"t\"}"), 500).get("message").asText());
            json(call(host, "DELETE", path, "admin", null), 200);
            assertTrue(json(call(host, "GET", path, "admin", null), 200).get(token).isNull());
        }
    }

    @Test
    void macrosShowTheLicenceNoticeWithoutALicence() throws Exception {
        for (String macro : MACROS) {
            assertTrue(render(macro, "http://127.0.0.1:1/o/r/issues").contains("has no valid licence"), macro);
        }
    }

    /** Behind the check: the test hands the plug-in's licence manager its own licence, then takes it back. */
    @Test
    void licensedMacrosRenderWhatTheServersHold() throws Exception {
        json(call(host, "POST", "/rest/github/1.0/configurations", "admin", "{\"personalAccessToken\":\"ghp-local-alice\"}"), 200);
        json(call(host, "POST", "/rest/gitlab/1.0/configurations", "admin", "{\"apiKey\":\"glpat-local-alice\"}"), 200);
        licensed(host, "azure-devops-confluence-integration", LicenseManager.class, true);
        try {
            String gh = "http://127.0.0.1:" + github.port() + "/octo-org/widgets/", gl = "http://127.0.0.1:" + gitlab.port() + "/acme/platform/-/";
            assertTrue(render("github-issues", gh + "issues/1").contains("#1</a> Widget list is empty after login (alice, 2024-04-01T08:00:00Z)"));
            assertEquals(List.of(2, 1), numbers(render("github-issues", gh + "issues")));
            assertEquals(List.of(4), numbers(render("github-issues", gh + "issues?q=is:issue+is:closed")));
            assertEquals(List.of(6), numbers(render("github-pull-requests", gh + "pull/6")));
            assertEquals(List.of(6, 3), numbers(render("github-pull-requests", gh + "pulls")));
            assertEquals(List.of(1), numbers(render("gitlab-issues", gl + "issues/1")));
            assertEquals(List.of(3, 1), numbers(render("gitlab-issues", gl + "issues?state=opened&labels=bug")));
            assertEquals(List.of(1), numbers(render("gitlab-merge-requests", gl + "merge_requests/1")));
            assertEquals(List.of(2), numbers(render("gitlab-merge-requests", gl + "merge_requests?state=merged")));
            String unknown = render("gitlab-issues", gl.replace("platform", "none") + "issues?state=opened&labels=bug");
            assertTrue(unknown.contains("&amp;per_page=10)</span>"), unknown);
        } finally {
            licensed(host, "azure-devops-confluence-integration", LicenseManager.class, false);
        }
    }

    private static String render(String macro, String url) throws Exception {
        var response = call(host, "GET", "/plugins/macro/render?spaceKey=DEV&key=" + macro + "&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8), "alice", null);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static List<Integer> numbers(String html) {
        List<Integer> numbers = new ArrayList<>();
        for (Matcher m = Pattern.compile(">#(\\d+)</a>").matcher(html); m.find(); ) {
            numbers.add(Integer.parseInt(m.group(1)));
        }
        return numbers;
    }
}
