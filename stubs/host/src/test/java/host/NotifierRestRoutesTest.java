package host;

import static host.AzureConnectorRoutesTest.call;
import static host.AzureConnectorRoutesTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The notifier's audit, statistics, me, cross-sell and survey resources and its three pages through the host. */
class NotifierRestRoutesTest {
    private static final String REST = "/rest/microsoft-teams/1.0/";
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(0, "jdbc:h2:mem:notifierrest", Site.load(Host.class.getResource("/host/seed.json")));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void auditAndStatisticsOfASavedRuleForAdministratorsOnly() throws Exception {
        String rule = "{\"name\":\"Dev pages\",\"spaceKey\":\"DEV\",\"events\":[\"PAGE_CREATED\"],\"destinations\":[{\"url\":\"http://127.0.0.1:1/dev\"}]}";
        json(call(host, "POST", REST + "configurations", "admin", rule), 200);
        JsonNode audit = json(call(host, "GET", REST + "configuration-audit", "admin", null), 200).get(0);
        assertEquals("admin SAVE CONFIGURATION Dev pages DEV", String.join(" ", audit.get("user").asText(), audit.get("action").asText(),
                audit.get("type").asText(), audit.get("name").asText(), audit.get("tag").asText()));
        JsonNode rules = json(call(host, "GET", REST + "app/statistics", "admin", null), 200).at("/entities/0");
        assertEquals("CONFIGURATION 1", rules.get("name").asText() + " " + rules.get("count").asInt());
        for (String path : List.of("configuration-audit", "app/statistics")) {
            assertEquals("User doesn't have permissions", json(call(host, "GET", REST + path, "alice", null), 500).get("message").asText());
        }
    }

    @Test
    void meShowsBackTheStoredOnboarding() throws Exception {
        String onboarding = "{\"completed\":true,\"items\":[{\"id\":\"2\",\"text\":\"Setup the first rule\",\"completed\":true}]}";
        json(call(host, "POST", REST + "me/onboarding", "bob", onboarding), 200);
        JsonNode me = json(call(host, "GET", REST + "me", "bob", null), 200);
        assertEquals("bob Bob Brown", me.get("userKey").asText() + " " + me.get("username").asText());
        assertEquals(new ObjectMapper().readTree(onboarding), me.get("onboarding"));
        assertTrue(me.at("/settings/values").has("inline.task.enabled"));
    }

    @Test
    void crossSellAndSurveyDataForASignedInUser() throws Exception {
        JsonNode admin = json(call(host, "GET", REST + "survey/data?location=space", "admin", null), 200);
        assertEquals("space.config true", admin.get("location").asText() + " " + admin.get("admin").asBoolean());
        assertFalse(json(call(host, "GET", REST + "survey/data", "alice", null), 200).get("admin").asBoolean());
        JsonNode crossSell = json(call(host, "GET", REST + "cross-sell", "alice", null), 200);
        assertEquals("alice azure-devops-confluence-integration", crossSell.get("userKey").asText() + " " + crossSell.get("crossSellPlugins").asText());
    }

    @Test
    void pagesForWhomTheyPermitWithTheLicenceNotification() throws Exception {
        List<String> pages = List.of("/admin/microsoft-teams-configuration.action", "/admin/microsoft-teams-get-started.action",
                "/spaces/microsoft-teams-space-configuration.action?key=DEV");
        for (String page : pages) {
            String user = page.startsWith("/spaces") ? "alice" : "admin";
            assertTrue(call(host, "GET", page, user, null).body().contains("Your license of MS Teams Connector plugin is not found."), page);
            assertTrue(call(host, "GET", page, "bob", null).body().contains("may see this page."), page);
        }
    }
}
