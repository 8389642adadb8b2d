package host;

import static host.AzureConnectorRoutesTest.call;
import static host.AzureConnectorRoutesTest.json;
import static host.AzureConnectorRoutesTest.licensed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.databind.JsonNode;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.ao.entity.ReportEntity;
import host.ao.Database;
import host.ao.H2ActiveObjects;
import host.outside.AzureServer;
import host.outside.TeamsServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A database of legacy rows at old model versions and legacy Bandana settings, upgraded on start; licensed paths behind the check. */
class UpgradeRoutesTest {
    private static final String AZURE = "azure-devops-confluence-integration", NOTIFIER = "confluence-microsoft-teams-connector";
    @TempDir
    static Path dir;
    static Host host;
    static AzureServer azure;
    static TeamsServer teams;
    static String receiver;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("teams.record", dir.resolve("teams.jsonl").toString());
        azure = (AzureServer) new AzureServer(0).start();
        teams = (TeamsServer) new TeamsServer(0).start();
        receiver = "http://127.0.0.1:" + teams.port();
        Path bandana = Files.writeString(dir.resolve("bandana.json"),
                new String(Host.class.getResourceAsStream("/host/bandana-legacy.json").readAllBytes()).replace("http://127.0.0.1:8084", receiver));
        System.setProperty("host.bandana", bandana.toString());
        System.setProperty("host.migration", dir.resolve("migration").toString());
        String url = "jdbc:h2:" + dir.resolve("db");
        try (Database db = new Database(url)) {
            db.setModelVersion(AZURE, 1);
            String old = "{\"level\":\"%s\",\"userKey\":\"alice\",\"configuration\":{\"personalAccessToken\":\"ado-pat-contoso\","
                    + "\"baseUrl\":\"http://127.0.0.1:" + azure.port() + "\",\"organization\":\"contoso\"}}";
            row(db, AZURE, PluginSettingEntity.class, "AZURE_CONFIGURATION", String.format(old, "GLOBAL"));
            row(db, AZURE, PluginSettingEntity.class, "AZURE_CONFIGURATION", String.format(old, "PERSONAL"));
            row(db, NOTIFIER, PluginSettingEntity.class, "CONFIGURATIONDTO",
                    "{\"name\":\"Old ops\",\"tag\":\"OPS\",\"events\":[\"PAGE_CREATED\"],\"webhookUrl\":\"" + receiver + "/old/ops\"}");
            row(db, NOTIFIER, ReportEntity.class, "task_reminder_configuration", "{\"name\":\"Old tasks\",\"userKey\":\"alice\"}");
        }
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            host = new Host(0, url, Site.load(Host.class.getResource("/host/seed.json")));
            host.start();
        } finally {
            System.setErr(err);
            err.print(startLog = log.toString());
        }
    }

    @AfterAll
    static void stop() {
        host.stop();
        azure.stop();
        teams.stop();
        System.clearProperty("teams.record");
        System.clearProperty("host.bandana");
        System.clearProperty("host.migration");
    }

    @Test
    void oldConnectionsStayBesideTheNewOnesWhichALicensedMacroFinds() throws Exception {
        JsonNode connections = json(call(host, "GET", "/rest/azure-devops/1.0/configurations", "admin", null), 200).get("results");
        assertEquals(4, connections.size());
        assertEquals(2, connections.findParents("baseUrl").stream().filter(connection -> connection.get("baseUrl").isTextual()).count());
        assertEquals(2, host.getPlugins().get(AZURE).getContext().getBean(ActiveObjects.class).count(PluginSettingEntity.class, Query.select().where("TYPE = ?", "AZURE_CONFIGURATION")));
        licensed(host, AZURE, com.velnezo.confluence.common.LicenseManager.class, true);
        String item = "http%3A%2F%2F127.0.0.1%3A" + azure.port() + "%2Fcontoso%2FFabrikam%2F_workitems%2Fedit%2F1";
        assertTrue(call(host, "GET", "/plugins/macro/render?key=azure-devops-work-item-link&spaceKey=DEV&url=" + item, "bob", null).body().contains("Checkout button does nothing"));
    }

    @Test
    void legacyRulesAndReportsComeUpInTheCurrentShapeAndAMigratedRuleSends() throws Exception {
        Map<String, String> urls = new HashMap<>();
        json(call(host, "GET", "/rest/microsoft-teams/1.0/configurations", "admin", null), 200).forEach(rule -> urls.put(rule.get("name").asText(), rule.at("/destinations/0/url").asText()));
        assertEquals(Map.of("Old ops", receiver + "/old/ops", "Development channel", receiver + "/legacy/dev", "Blog channel", receiver + "/legacy/blog"), urls);
        assertFalse(startLog.contains(receiver + "/legacy"), startLog);
        JsonNode report = json(call(host, "GET", "/rest/microsoft-teams/1.0/reports/task-reminder-report", "admin", null), 200).get(0);
        assertEquals("Old tasks alice", report.get("name").asText() + " " + report.at("/owner/userKey").asText());

        licensed(host, NOTIFIER, com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager.class, true);
        json(call(host, "POST", "/plugins/content/page?spaceKey=OPS&title=Runbook", "bob", null), 200);
        String card = "";
        for (int i = 0; i < 100 && !card.contains("Runbook"); i++, Thread.sleep(100)) {
            card = Files.exists(teams.record()) ? Files.readString(teams.record()) : "";
        }
        assertTrue(card.contains("\"path\":\"/old/ops\""), card);
    }

    @Test
    void migrationUploadsEachStoredTypeToAFile() throws Exception {
        json(call(host, "POST", "/rest/azure-devops/1.0/global-settings", "admin", "{\"cacheMaxEntries\":7}"), 200);
        json(call(host, "POST", "/rest/microsoft-teams/1.0/urls", "admin", "{\"name\":\"Équipe Zürich\",\"url\":\"" + receiver + "/team\"}"), 200);
        Map<String, Path> folders = new HashMap<>();
        for (JsonNode transfer : json(call(host, "POST", "/plugins/migration/start?name=try", "admin", null), 200).get("transfers")) {
            folders.put(transfer.get("app").asText(), dir.resolve("migration").resolve(transfer.get("transferId").asText()));
        }
        assertTrue(Files.readString(folders.get(NOTIFIER).resolve("CONFIGURATION")).startsWith("["));
        assertTrue(Files.readString(folders.get(NOTIFIER).resolve("URLCONFIGURATION")).contains("\"name\":\"Équipe Zürich\""));
        assertTrue(Files.readString(folders.get(AZURE).resolve("AZURE_CONFIGURATION_2")).contains("\"personalAccessToken\":\"ado-pat-contoso\""));
        assertTrue(Files.readString(folders.get(AZURE).resolve("AZURE_GLOBAL_SETTINGS")).contains("\"cacheMaxEntries\":7"));
    }

    private static <T extends RawEntity<Integer>> void row(Database db, String plugin, Class<T> type, String rowType, String content) {
        H2ActiveObjects activeObjects = new H2ActiveObjects(db, String.format("AO_%06X_", plugin.hashCode() & 0xFFFFFF));
        activeObjects.migrate(type);
        activeObjects.create(type, Map.<String, Object>of("TYPE", rowType, "CONTENT", content));
    }
}
