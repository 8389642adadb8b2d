package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutsideServersTest {

    private final List<OutsideServer> servers = new ArrayList<>();

    @AfterEach
    void stop() {
        servers.forEach(OutsideServer::stop);
    }

    private HttpResponse<String> get(OutsideServer server, String path, String header, String value) throws Exception {
        servers.add(server.start());
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
                .header(header, value).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String basic(String token) {
        return "Basic " + Base64.getEncoder().encodeToString((":" + token).getBytes());
    }

    private static List<Integer> numbers(HttpResponse<String> response, String key) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        new ObjectMapper().readTree(response.body()).forEach(i -> numbers.add(i.path(key).asInt()));
        return numbers;
    }

    @Test
    void azureAnswers401ToATokenItsOrganizationDoesNotHold() throws Exception {
        String path = "/contoso/Fabrikam/_apis/wit/workitems/1";
        assertEquals(401, get(new AzureServer(0), path, "Authorization", basic("ado-pat-northwind")).statusCode());
        HttpResponse<String> ok = get(new AzureServer(0), path, "Authorization", basic("ado-pat-contoso"));
        JsonNode item = new ObjectMapper().readTree(ok.body());
        assertEquals("Bug", item.path("fields").path("System.WorkItemType").asText());
        assertTrue(item.path("_links").path("html").path("href").asText().startsWith("http://127.0.0.1:"));
    }

    @Test
    void gitHubFiltersByStateAndKeepsPullRequestsMarked() throws Exception {
        String issues = "/api/v3/repos/octo-org/widgets/issues";
        assertEquals(List.of(5, 4), numbers(get(new GitHubServer(0), issues + "?state=closed", "Authorization", "token ghp-local-alice"), "number"));
        HttpResponse<String> open = get(new GitHubServer(0), issues, "Authorization", "Bearer ghp-local-bob");
        assertEquals(List.of(6, 3, 2, 1), numbers(open, "number"));
        assertTrue(new ObjectMapper().readTree(open.body()).get(0).has("pull_request"));
        assertEquals(401, get(new GitHubServer(0), issues, "Authorization", "token wrong").statusCode());
    }

    @Test
    void gitLabPagesUntilAnEmptyPage() throws Exception {
        String list = "/api/v4/projects/acme%2Fplatform/issues?scope=all&state=opened&per_page=2&page=";
        HttpResponse<String> first = get(new GitLabServer(0), list + "1", "PRIVATE-TOKEN", "glpat-local-alice");
        assertEquals(List.of(5, 3), numbers(first, "iid"));
        assertEquals("4", first.headers().firstValue("X-Total").orElse(""));
        assertEquals(List.of(2, 1), numbers(get(new GitLabServer(0), list + "2", "PRIVATE-TOKEN", "glpat-local-alice"), "iid"));
        assertEquals(List.of(), numbers(get(new GitLabServer(0), list + "3", "PRIVATE-TOKEN", "glpat-local-alice"), "iid"));
        assertEquals(401, get(new GitLabServer(0), list + "1", "PRIVATE-TOKEN", "wrong").statusCode());
    }
}
