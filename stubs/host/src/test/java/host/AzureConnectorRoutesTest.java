package host;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import java.lang.reflect.Field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.azure.service.AzureConfigurationService;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Azure DevOps connector's connections, settings, pages, survey and cross-sell through the host. */
class AzureConnectorRoutesTest {
    private static final String CONNECTIONS = "/rest/azure-devops/1.0/configurations";
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(0, "jdbc:h2:mem:azureroutes", Site.load(Host.class.getResource("/host/seed.json")));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void connectionsAtEachLevelForWhomTheLevelPermits() throws Exception {
        JsonNode global = json(call(host, "POST", CONNECTIONS, "admin", connection("g", "")), 200);
        assertEquals("XXXXXXXXX", global.at("/authorization/personalAccessToken").asText());
        String space = ",\"level\":\"SPACE\",\"space\":{\"spaceKey\":\"DEV\"}";
        JsonNode dev = json(call(host, "POST", CONNECTIONS, "alice", connection("d", space)), 200);
        assertEquals("Development", dev.at("/space/spaceName").asText());
        assertEquals("You don't have permissions for this configuration level", refusal(call(host, "GET", CONNECTIONS + "/" + dev.get("id"), "bob", null)));
        assertTrue(refusal(call(host, "POST", CONNECTIONS, "bob", connection("b", space))).contains("permissions"));
        json(call(host, "POST", CONNECTIONS, "alice", connection("p", ",\"level\":\"PERSONAL\"")), 200);
        assertEquals("p", json(call(host, "GET", CONNECTIONS + "/personal", "alice", null), 200).at("/results/0/name").asText());
        assertEquals("name: must not be blank", refusal(call(host, "POST", CONNECTIONS, "admin", connection("", ""))));
        assertEquals("baseUrl: must be a valid URL", refusal(call(host, "POST", CONNECTIONS, "admin", connection("u", "").replace("http://", ""))));

        int id = global.get("id").asInt();
        String masked = connection("g", "").replace("pat-g", "XXXXXXXXX").replace("\"g\"", "\"g2\"");
        assertEquals("g2", json(call(host, "PUT", CONNECTIONS + "/" + id, "admin", masked), 200).get("name").asText());
        try (AutoCloseable as = AuthenticatedUserThreadLocal.asUser(host.getSite().user("admin"))) {
            var service = host.getPlugins().get("azure-devops-confluence-integration").getContext().getBean(AzureConfigurationService.class);
            assertEquals("pat-g", service.get(id).getAuthorization().getPersonalAccessToken());
        }
        assertEquals(204, call(host, "DELETE", CONNECTIONS + "/" + dev.get("id"), "alice", null).statusCode());
    }

    @Test
    void globalSettingsForAdministratorsOnly() throws Exception {
        String settings = "/rest/azure-devops/1.0/global-settings";
        json(call(host, "POST", settings, "admin", "{\"cacheMaxEntries\":5,\"dateTimeFormat\":\"DATE_FORMAT_1\"}"), 200);
        assertEquals(5, json(call(host, "GET", settings, "admin", null), 200).get("cacheMaxEntries").asInt());
        assertEquals("User doesn't have permissions", refusal(call(host, "GET", settings, "alice", null)));
        assertEquals("dd-mmm-yy", json(call(host, "GET", settings + "/datetime/formats", "alice", null), 200).get("DATE_FORMAT_1").asText());
    }

    @Test
    void pagesRenderForWhomTheyPermit() throws Exception {
        String css = "/download/resources/azure-devops-confluence-integration:azure-common-resources/azure-devops.css";
        String admin = call(host, "GET", "/admin/azure-devops-for-confluence.action", "admin", null).body();
        assertTrue(admin.contains("Date formats") && admin.contains("href=\".." + css + "\""), admin);
        HttpResponse<String> style = call(host, "GET", css, "admin", null);
        assertEquals("200 text/css", style.statusCode() + " " + style.headers().firstValue("Content-Type").orElse(""));
        assertTrue(style.body().contains(".azure-devops-page"));
        assertEquals(404, call(host, "GET", css.replace("azure-devops.css", "none.css"), "admin", null).statusCode());
        assertTrue(call(host, "GET", "/admin/azure-devops-for-confluence.action", "bob", null).body().contains("Only Confluence administrators may see this page."));
        assertTrue(call(host, "GET", "/spaces/azure-devops-space-for-confluence.action?key=DEV", "alice", null).body().contains("connections of Development"));
        json(call(host, "POST", CONNECTIONS, "bob", connection("bob-own", ",\"level\":\"PERSONAL\"")), 200);
        assertTrue(call(host, "GET", "/users/azure-devops-personal-for-confluence.action", "bob", null).body().contains("<td>bob-own</td>"));
        assertTrue(call(host, "GET", "/admin/azure-devops-get-started.action", "admin", null).body().contains("has no valid licence"));
        assertTrue(call(host, "GET", "/admin/azure-devops-get-started.action", "alice", null).body().contains("Only Confluence administrators"));
    }

    @Test
    void surveyAndCrossSellAnswerASignedInUser() throws Exception {
        JsonNode survey = json(call(host, "GET", "/rest/azure-devops/1.0/survey/data?location=GLOBAL", "alice", null), 200);
        assertEquals("ZQeG8ZUT global.config alice@example.com", survey.get("surveyId").asText() + " " + survey.get("location").asText() + " " + survey.get("email").asText());
        JsonNode crossSell = json(call(host, "GET", "/rest/azure-devops/1.0/cross-sell", "alice", null), 200);
        assertEquals("alice confluence-microsoft-teams-connector", crossSell.get("userKey").asText() + " " + crossSell.get("crossSellPlugins").asText());
    }

    private static String connection(String name, String more) {
        return "{\"name\":\"" + name + "\",\"baseUrl\":\"http://127.0.0.1:1\",\"organization\":\"o-" + name
                + "\",\"authorization\":{\"personalAccessToken\":\"pat-" + name + "\"}" + more + "}";
    }

    /** The test's own licence: the plug-in's licence manager is handed a host licence manager answering as licensed says. */
    static void licensed(Host on, String plugin, Class<?> licenseManager, boolean licensed) throws Exception {
        PluginLicense licence = mock(PluginLicense.class);
        when(licence.isValid()).thenReturn(true);
        PluginLicenseManager manager = mock(PluginLicenseManager.class);
        when(manager.getLicense()).thenReturn(licensed ? Option.some(licence) : Option.none());
        Field field = licenseManager.getDeclaredField("pluginLicenseManager");
        field.setAccessible(true);
        field.set(on.getPlugins().get(plugin).getContext().getBean(licenseManager), manager);
    }

    static HttpResponse<String> call(Host on, String method, String path, String user, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(on.getBaseUrl() + path)).header("X-Remote-User", user)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String refusal(HttpResponse<String> response) throws Exception {
        return json(response, 500).get("message").asText();
    }

    static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }
}
