package host;

import static host.AzureConnectorRoutesTest.call;
import static host.AzureConnectorRoutesTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnezo.confluence.microsoftteams.notifier.report.ScheduledReportManager;
import host.outside.TeamsServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reports and alerts saved by level, tried on demand and sent by the scheduler route, to a Teams receiver. */
class ReportRoutesTest {
    private static final String REST = "/rest/microsoft-teams/1.0/";
    @TempDir
    static Path dir;
    static Host host;
    static TeamsServer teams;
    static String hook;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("teams.record", dir.resolve("teams.jsonl").toString());
        teams = (TeamsServer) new TeamsServer(0).start();
        hook = "http://127.0.0.1:" + teams.port();
        host = new Host(0, "jdbc:h2:mem:reportroutes", Site.load(Host.class.getResource("/host/seed.json")));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.stop();
        teams.stop();
        System.clearProperty("teams.record");
    }

    @Test
    void spaceAdminsKeepSpaceReportsAndUsersTheirOwn() throws Exception {
        String report = "{\"name\":\"%s\",\"level\":\"%s\",\"spaceKey\":\"DEV\",\"sources\":[{\"spaceKey\":\"DEV\"}],"
                + "\"timePeriod\":{\"interval\":1,\"timeUnit\":\"WEEK\"},\"destinations\":[{\"url\":\"" + hook + "\"}]}";
        int space = json(call(host, "POST", REST + "reports/content-report", "alice", String.format(report, "Dev news", "SPACE")), 200).get("id").asInt();
        JsonNode mine = json(call(host, "POST", REST + "reports/content-report", "bob", String.format(report, "Mine", "PERSONAL")), 200);
        assertEquals("bob", mine.at("/owner/userKey").asText());
        assertEquals(List.of("Dev news"), json(call(host, "GET", REST + "reports?spaceKey=DEV", "alice", null), 200).findValuesAsText("name"));
        assertEquals(List.of("Mine"), json(call(host, "GET", REST + "reports?spaceKey=PERSONAL", "bob", null), 200).findValuesAsText("name"));
        assertEquals("User doesn't have permissions", json(call(host, "GET", REST + "reports/content-report/" + space, "bob", null), 500).get("message").asText());
        assertEquals("Configuration name is null", json(call(host, "POST", REST + "reports/content-report", "alice",
                String.format(report, "x", "SPACE").replace("\"name\":\"x\",", "")), 500).get("message").asText());
        json(call(host, "DELETE", REST + "reports/content-report/" + space, "alice", null), 200);
        assertEquals(List.of(), json(call(host, "GET", REST + "reports?spaceKey=DEV", "alice", null), 200).findValuesAsText("name"));
    }

    @Test
    void storedAlertsDueAtADateAreTriedAndReachTheReceiver() throws Exception {
        long page = json(call(host, "POST", "/plugins/content/page?spaceKey=DEV&title=Unread+spec", "alice", null), 200).get("id").asLong();
        String alert = "{\"name\":\"Unread\",\"threshold\":1,\"sources\":[{\"contentType\":\"PAGE\",\"contentId\":" + page + "}],"
                + "\"delivery\":{\"date\":\"2030-01-02\",\"hour\":10,\"minute\":0},\"destinations\":[{\"url\":\"" + hook + "/tried\"}]}";
        json(call(host, "POST", REST + "alerts/statistics-reminder-alert", "admin", alert), 200);
        json(call(host, "GET", REST + "alerts/statistics-reminder-alert/test-configurations?send=true&date=02/01/2030%2010:10", "admin", null), 200);
        assertTrue(received("/tried").contains("[Unread spec - 0](" + host.getBaseUrl() + "/display/DEV/Unread+spec)"), received("/tried"));
    }

    @Test
    void theSchedulerRouteSendsADueReportAndReschedulesIt() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        String report = "{\"name\":\"Daily\",\"sources\":[{\"spaceKey\":\"OPS\"}],\"sectionTypes\":[\"POPULAR\"],\"timePeriod\":{\"interval\":1,\"timeUnit\":\"DAY\"},"
                + "\"delivery\":{\"date\":\"" + now.toLocalDate() + "\",\"hour\":" + now.getHour() + ",\"minute\":" + now.getMinute() + "},"
                + "\"destinations\":[{\"url\":\"" + hook + "/daily\"}]}";
        int id = json(call(host, "POST", REST + "reports/content-report", "admin", report), 200).get("id").asInt();
        long page = json(call(host, "POST", "/plugins/content/page?spaceKey=OPS&title=Runbook", "bob", null), 200).get("id").asLong();
        json(call(host, "POST", "/plugins/content/page/" + page + "/view", "alice", null), 200);
        json(call(host, "POST", "/plugins/scheduler/run?jobId=" + ScheduledReportManager.JOB_ID, "admin", null), 200);
        assertTrue(received("/daily").contains("[Runbook](") && received("/daily").contains("Views: 1"), received("/daily"));
        assertEquals(now.toLocalDate().plusDays(1).toString(),
                json(call(host, "GET", REST + "reports/content-report/" + id, "admin", null), 200).at("/delivery/date").asText());
    }

    private static String received(String path) throws Exception {
        return Files.readAllLines(teams.record()).stream().filter(line -> line.contains("\"path\":\"" + path + "\"")).collect(Collectors.joining("\n"));
    }
}
