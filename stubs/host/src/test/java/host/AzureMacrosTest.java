package host;

import static host.AzureConnectorRoutesTest.licensed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.azure.component.AzureRestClient;
import com.velnezo.confluence.azure.model.GeneralRequest;
import com.velnezo.confluence.azure.model.SearchRequest;
import com.velnezo.confluence.common.LicenseManager;
import host.outside.AzureServer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Azure DevOps macros and their REST calls through the host against the Azure DevOps replacement. DEV's own
 * connection has a wrong token, so each answer comes from the global connection it falls through to. The plug-in's
 * licence manager is handed the test's own licence (AzureConnectorRoutesTest.licensed).
 */
class AzureMacrosTest {
    private static final String QUERY = "/_queries/query/a1f3c7e2-0000-4d6e-8a1b-00000000aa01/";
    private static final String AZURE = "azure-devops-confluence-integration";
    private static AzureServer azure;
    private static Host host;
    private static String base, project;

    @BeforeAll
    static void start() throws Exception {
        azure = new AzureServer(0);
        azure.start();
        base = "http://127.0.0.1:" + azure.port();
        project = base + "/contoso/Fabrikam";
        host = new Host(0, "jdbc:h2:mem:azuremacros", Site.load(Host.class.getResource("/host/seed.json")));
        host.start();
        String connection = "{\"name\": \"c\", \"baseUrl\": \"" + base + "\", \"organization\": \"contoso\", \"authorization\": {\"personalAccessToken\": ";
        post("/rest/azure-devops/1.0/configurations", connection + "\"ado-pat-contoso\"}}", "admin");
        post("/rest/azure-devops/1.0/configurations", connection + "\"wrong\"}, \"level\": \"SPACE\", \"space\": {\"spaceKey\": \"DEV\"}}", "alice");
        licensed(host, AZURE, LicenseManager.class, true);
    }

    @AfterAll
    static void stop() {
        host.stop();
        azure.stop();
    }

    @Test
    void workItemWithItsChosenFields() throws Exception {
        String html = render("azure-devops-work-item-link", "url", project + "/_workitems/edit/1", "fields", "System.Title, System.Tags");
        assertTrue(html.contains(">Bug</span> <a href=\"" + project + "/_workitems/edit/1\" target=\"_blank\">#1 Checkout button does nothing</a>"), html);
        assertTrue(html.contains("Active</span> Alice Adams") && html.contains("<th>Tags</th>") && html.contains("<td>cart; ui</td>"), html);
        String spaced = render("azure-devops-work-item-link", "url", base + "/contoso/Tailspin Toys/_workitems/edit/6");
        assertTrue(spaced.contains("#6 Checkout crashes on Android</a>"), spaced);
    }

    @Test
    void queryCountShellAndPageOfRows() throws Exception {
        assertTrue(render("azure-devops-query-link", "url", project + QUERY, "showOnlyCount", "true").contains(">Active bugs</a>: 2"));
        assertTrue(render("azure-devops-query-link", "url", project + QUERY).contains(host.getBaseUrl() + "/rest/azure-devops/1.0/macro/query"));
        JsonNode rows = rows("query", "{\"spaceKey\": \"DEV\", \"limit\": -1, \"url\": \"" + project + QUERY
                + "\", \"fieldsToDisplay\": [\"System.Title\"], \"page\": 1, \"recordsPerPage\": 1}");
        assertEquals(List.of(1, 2), List.of(rows.get("page").asInt(), rows.get("total").asInt()));
        assertTrue(rows.get("html").asText().contains("<td>Prices rounded wrongly</td>"), rows.toString());
    }

    @Test
    void searchRowsOrTheEmptySearchView() throws Exception {
        assertTrue(render("azure-devops-search-work-items", "url", base, "organization", "contoso", "project", "Fabrikam", "searchText", "Firefox")
                .contains("/rest/azure-devops/1.0/macro/search"));
        String search = "{\"spaceKey\": \"DEV\", \"limit\": -1, \"url\": \"" + base
                + "\", \"organization\": \"contoso\", \"project\": \"Fabrikam\", \"page\": 0, \"searchText\": ";
        JsonNode rows = rows("search", search + "\"Firefox\"}");
        assertEquals(1, rows.get("total").asInt());
        assertTrue(rows.get("html").asText().contains(project + "/_workitems/edit/1\""), rows.toString());
        assertTrue(rows("search", search + "\"nothing-like-this\"}").get("html").asText().contains("No work items of contoso/Fabrikam hold"));
        SearchRequest request = new SearchRequest("contoso", "Fabrikam", "select [System.Id] from WorkItems where [System.Description] contains words 'Firefox'", null, 0, 10);
        assertEquals(1, new AzureRestClient().searchItems(base, "ado-pat-contoso", request).getTotal());
    }

    @Test
    void buildStatusOfTheLatestBuild() throws Exception {
        String html = render("azure-devops-pipeline-build-status", "url", project + "/_build?definitionId=1");
        assertTrue(html.contains("_apis/build/status/1?label=status") && html.contains(">20240507.1</a> completed (succeeded), 1h 2m 5s"), html);
        assertTrue(html.contains(">fabrikam-ci</a>") && html.contains("<a href=\"" + project + "\" target=\"_blank\">Fabrikam</a>"), html);
    }

    @Test
    void releasesOfADefinitionAndOneRelease() throws Exception {
        String all = render("azure-devops-releases", "url", project + "/_release?definitionId=1&_a=releases");
        assertTrue(all.contains(">Release-3</a>") && all.contains("Prod: Not Started") && all.contains(">Release-1</a>"), all);
        String one = render("azure-devops-releases", "url", project + "/_releaseProgress?_a=release-summary&releaseId=2");
        assertTrue(one.contains(">Release-2</a>") && one.contains("Prod: In Progress") && !one.contains("Release-3"), one);
    }

    @Test
    void wikiPageWithItsRelativeImageInlined() throws Exception {
        String html = render("azure-devops-wiki", "link", project + "/_wiki/wikis/Fabrikam.wiki/1/Purpose");
        assertTrue(html.contains("<strong>Fabrikam</strong>") && html.contains("<img src=\"data:image/jpeg;base64,iVBORw0KGgo"), html);
        String subPage = render("azure-devops-wiki", "link", project + "/_wiki/wikis/Fabrikam.wiki/2/Release-notes");
        assertTrue(!subPage.contains("chart.png") && subPage.contains("Release-2: gift cards") && subPage.contains("<img src=\"https://example.com/status.svg\""), subPage);
    }

    @Test
    void fieldsOfTheServerOrTheDefaults() throws Exception {
        Set<String> defaults = Set.of("System.WorkItemType", "System.Title", "System.State", "System.AssignedTo");
        JsonNode fields = fields("azure-devops-work-item-link", project + "/_workitems/edit/1");
        assertTrue(fields.has("System.Tags") && !fields.has("System.Id"), fields.toString());
        assertEquals(defaults, new ObjectMapper().convertValue(fields("unknown", project + "/_workitems/edit/1"), Map.class).keySet());
        assertEquals(defaults.size(), fields("azure-devops-work-item-link", base + "/northwind/Intranet/_workitems/edit/1").size());
        assertNull(new AzureRestClient().getFields(base, "wrong", new GeneralRequest("contoso", "Fabrikam", null)));
    }

    @Test
    void licenceNoticeAndConnectLink() throws Exception {
        String url = base + "/northwind/Intranet/_workitems/edit/1";
        assertTrue(render("azure-devops-work-item-link", "url", url).contains(url + "</a> <span>(<a href=\"" + host.getBaseUrl()
                + "/users/azure-devops-personal-for-confluence.action\" target=\"_blank\" >Connect your Azure DevOps account</a>)"));
        licensed(host, AZURE, LicenseManager.class, false);
        try {
            for (String key : List.of("work-item-link", "query-link", "pipeline-build-status", "releases")) {
                assertTrue(render("azure-devops-" + key, "url", url).endsWith(url + "</a> (Azure DevOps for Confluence has no valid licence)"), key);
            }
            assertTrue(render("azure-devops-search-work-items", "url", base).contains("has no valid licence"));
            assertTrue(render("azure-devops-wiki", "link", url).contains(url + "</a> (Azure DevOps for Confluence has no valid licence)"));
        } finally {
            licensed(host, AZURE, LicenseManager.class, true);
        }
    }

    private static String render(String key, String... parameters) throws Exception {
        StringBuilder path = new StringBuilder("/plugins/macro/render?spaceKey=DEV&key=" + key);
        for (int i = 0; i < parameters.length; i += 2) {
            path.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).header("X-Remote-User", "alice").build());
    }

    private static JsonNode rows(String macro, String request) throws Exception {
        return new ObjectMapper().readTree(post("/rest/azure-devops/1.0/macro/" + macro, request, "alice"));
    }

    private static JsonNode fields(String key, String url) throws Exception {
        String request = "{\"key\": \"" + key + "\", \"spaceKey\": \"DEV\", \"parameters\": {\"url\": \"" + url + "\"}}";
        return new ObjectMapper().readTree(post("/rest/azure-devops/1.0/work-items/fields", request, "alice"));
    }

    private static String post(String path, String json, String user) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).header("X-Remote-User", user)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build());
    }

    private static String send(HttpRequest request) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }
}
