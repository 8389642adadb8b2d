package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginRoutesTest {
    @TempDir
    static Path migrations;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("host.migration", migrations.toString());
        host = new Host(0, "jdbc:h2:mem:routestest", Site.load(Host.class.getResource("/host/seed.json")));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.stop();
        System.clearProperty("host.migration");
    }

    @Test
    void rendersAnActionViewForWhomTheActionPermits() throws Exception {
        assertTrue(send("GET", "/admin/azure-devops-for-confluence.action", "admin").contains("Date formats"));
        assertTrue(send("GET", "/admin/azure-devops-for-confluence.action", "bob").contains("Only Confluence administrators may see this page."));
        assertTrue(send("GET", "/spaces/azure-devops-space-for-confluence.action?key=DEV", "alice").contains("connections of Development"));
    }

    @Test
    void migrationUploadsGoToFiles() throws Exception {
        JsonNode transfers = new ObjectMapper().readTree(send("POST", "/plugins/migration/start?name=try", "admin")).get("transfers");
        for (JsonNode transfer : transfers) {
            if (transfer.get("app").asText().equals("confluence-microsoft-teams-connector")) {
                Path file = Path.of(transfer.get("files").get(0).asText());
                assertEquals(migrations.resolve(transfer.get("transferId").asText()), file.getParent());
                assertTrue(Files.readString(file).startsWith("["));
                return;
            }
        }
        throw new AssertionError("no notifier transfer in " + transfers);
    }

    private static String send(String method, String path, String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).header("X-Remote-User", user)
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
