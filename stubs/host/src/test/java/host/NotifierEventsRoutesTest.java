package host;

import static host.AzureConnectorRoutesTest.call;
import static host.AzureConnectorRoutesTest.json;
import static host.AzureConnectorRoutesTest.licensed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager;
import com.velnezo.confluence.microsoftteams.notifier.repository.GlobalSettingsRepository;
import host.outside.OutsideServer;
import host.outside.TeamsServer;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;

/** The notifier's rules, URLs, settings, events, message audit and statistics through the host and the Teams receiver. */
class NotifierEventsRoutesTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    @TempDir
    static Path dir;
    static Host host;
    static OutsideServer teams;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("teams.record", dir.resolve("teams.jsonl").toString());
        teams = new TeamsServer(0).start();
        System.clearProperty("teams.record");
        for (int i = 0; i < 2; i++) {
            if (host != null) {
                host.stop();
            }
            host = new Host(0, "jdbc:h2:" + dir.resolve("db"), Site.load(Host.class.getResource("/host/seed.json")));
            host.start();
        }
    }

    @AfterAll
    static void stop() {
        host.stop();
        teams.stop();
    }

    @Test
    void theDefaultGlobalSettingsAreStoredOnceOverTwoStarts() {
        assertEquals(1, notifier().getBean(GlobalSettingsRepository.class).getAll().size());
    }

    @Test
    void rulesAreKeptTestedAndDeletedForWhomMayManageThem() throws Exception {
        JsonNode global = ok("POST", "configurations", "admin", rule("R global", "", "PAGE_CREATED", hook("/rules")));
        JsonNode space = ok("POST", "configuration", "alice", rule("R dev", "DEV", "COMMENT_CREATED", hook("/rules")));
        assertEquals(hook("/rules"), space.get("webhookUrl").asText());
        assertEquals("Name is not set", refusal("admin", "configurations", rule("", "", "PAGE_CREATED", hook("/rules"))));
        assertTrue(refusal("admin", "configurations", rule("R bad", "", "PAGE_CREATED", "not a url")).startsWith("URL is not valid"));
        assertEquals("User doesn't have permissions", refusal("bob", "configurations", rule("R bob", "DEV", "PAGE_CREATED", hook("/rules"))));
        assertEquals("[R dev]", names(ok("GET", "configurations?spaceKey=DEV", "alice", null), "R "));
        assertEquals("[R global, R dev]", names(ok("GET", "configuration", "admin", null), "R "));
        assertTrue(ok("GET", "configurations/spaces", "admin", null).toString().contains("{\"name\":\"Development\",\"key\":\"DEV\"}"));
        String types = ok("GET", "configurations/event-types", "alice", null).findValuesAsText("type").toString();
        assertTrue(types.startsWith("[PAGE_CREATED") && types.endsWith("CALENDAR_EVENT_CREATED, CALENDAR_EVENT_UPDATED, CALENDAR_EVENT_DELETED, ANSWER_CREATED, QUESTION_CREATED]"), types);
        assertTrue(ok("POST", "configurations/test-webhook-url", "alice", "{\"url\":\"" + hook("/rules-test") + "\"}").get("success").asBoolean());
        assertEquals(1, cards("/rules-test", 1).size());
        ok("DELETE", "configurations/key/" + global.get("key").asText(), "admin", null);
        assertEquals(204, rest("DELETE", "configuration/" + space.get("id"), "alice", null).statusCode());
        assertEquals("[]", names(ok("GET", "configurations", "admin", null), "R "));
    }

    @Test
    void managedUrlsAreListedTestedAndDeleted() throws Exception {
        JsonNode global = ok("POST", "urls", "admin", "{\"name\":\"U global\",\"url\":\"" + hook("/urls") + "\"}");
        JsonNode mine = ok("POST", "urls", "bob", "{\"name\":\"U bob\",\"level\":\"PERSONAL\",\"url\":\"" + hook("/urls") + "\"}");
        assertEquals("bob", mine.at("/owner/userKey").asText());
        assertEquals("[U global, U bob]", names(ok("GET", "urls", "admin", null), "U "));
        assertEquals("[U bob]", names(ok("GET", "urls/personal", "bob", null), "U "));
        assertEquals("[U global]", names(ok("GET", "urls/suggestion?spaceKey=DEV", "alice", null), "U "));
        assertEquals(500, rest("GET", "urls/" + global.get("id"), "alice", null).statusCode());
        assertTrue(ok("POST", "urls/test", "alice", "{\"urlId\":" + global.get("id") + ",\"useUrl\":false}").get("success").asBoolean());
        assertEquals("Microsoft Teams Confluence Connector url test. Please ignore.", cards("/urls", 1).get(0).at("/body/0/text").asText());
        assertEquals(204, rest("DELETE", "urls/" + global.get("id"), "admin", null).statusCode());
        assertEquals("", rest("GET", "urls/" + global.get("id"), "admin", null).body());
    }

    @Test
    void globalSettingsAreSavedByAdministratorsAndReadPerSpaceByItsAdministrators() throws Exception {
        JsonNode saved = settings("ignoredKeys", List.of("OPS"));
        assertEquals("User doesn't have permissions", refusal("bob", "global-settings", saved.toString()));
        settings("appEnabledInEntitites", true);
        assertEquals("false true 500", ok("GET", "space-settings/OPS", "bob", null).get("allowed") + " "
                + ok("GET", "space-settings/DEV", "alice", null).get("allowed") + " " + rest("GET", "space-settings/DEV", "bob", null).statusCode());
        settings("appEnabledInEntitites", false);
        settings("ignoredKeys", List.of());
    }

    @Test
    void eventsReachTheReceiverAsTheRulesAskOnlyWhenLicensed() throws Exception {
        String all = String.join("\",\"", "PAGE_CREATED", "PAGE_UPDATED", "PAGE_DELETED", "BLOGPOST_CREATED", "BLOGPOST_UPDATED", "BLOGPOST_DELETED",
                "COMMENT_CREATED", "COMMENT_UPDATED", "ATTACHMENT_CREATED", "ATTACHMENT_UPDATED", "CALENDAR_EVENT_CREATED", "QUESTION_CREATED", "ANSWER_CREATED");
        ok("POST", "configurations", "admin", rule("E all", "", all, hook("/events")));
        ok("POST", "configurations", "admin", rule("E ops", "OPS", all, hook("/events-ops")));
        licensed(host, "confluence-microsoft-teams-connector", LicenseManager.class, false);
        content("alice", "page?spaceKey=DEV&title=Unlicensed");
        licensed(host, "confluence-microsoft-teams-connector", LicenseManager.class, true);
        long page = content("alice", "page?spaceKey=DEV&title=Plan&labels=plan");
        content("bob", "page/" + page + "/update?body=v2");
        content("bob", "comment/" + content("bob", "page/" + page + "/comment?body=Nice") + "/update?body=Nicer");
        content("bob", "attachment/" + content("bob", "page/" + page + "/attachment?fileName=a.txt") + "/update?comment=v2");
        long blog = content("alice", "blogpost?spaceKey=DEV&title=News");
        content("alice", "blogpost/" + blog + "/update?title=News2");
        content("alice", "blogpost/" + blog + "/remove");
        content("bob", "page/" + page + "/trash");
        content("alice", "page?spaceKey=DEV&title=Secret&restrictedTo=alice");
        settings("allowNotificationsForViewRestrictedContent", true);
        content("alice", "page?spaceKey=DEV&title=Allowed&restrictedTo=alice");
        settings("allowNotificationsForViewRestrictedContent", false);
        content("alice", "calendar-event?spaceKey=DEV&name=Standup&start=2030-01-02T09:00:00Z&invitees=bob");
        content("bob", "question/" + content("alice", "question?spaceKey=DEV&title=Why&labels=faq") + "/answer?body=Because");
        List<String> titles = new ArrayList<>();
        List<JsonNode> received = cards("/events", 14);
        received.forEach(card -> titles.add(card.at("/body/0/text").asText().replaceAll("\\(http[^)]*\\)", "")));
        titles.sort(null);
        assertEquals(List.of("A comment in the page '[Plan]' was created by Bob Brown", "A comment in the page '[Plan]' was updated by Bob Brown",
                "Alice Adams created the event Standup in Events in the Development Calendar", "Alice Adams posted a question",
                "An attachment to the content '[Plan]' was created", "An attachment to the content '[Plan]' was updated",
                "Blog post 'News2' was removed by Alice Adams.", "Blog post '[News2]' was updated by Alice Adams.", "Blog post '[News]' was created by Alice Adams.",
                "Bob Brown posted an answer", "Page 'Plan' was removed by Bob Brown.", "Page '[Allowed]' was created by Alice Adams.",
                "Page '[Plan]' was created by Alice Adams.", "Page '[Plan]' was updated by Bob Brown."), titles);
        assertEquals(List.of(), cards("/events-ops", 0));
        String dates = received.stream().flatMap(card -> card.findValuesAsText("text").stream()).filter(text -> text.contains("2030")).findFirst().orElse("");
        assertTrue(dates.matches("in January 2, 2030 from \\d+:\\d\\d\\h[AP]M to \\d+:\\d\\d\\h[AP]M"), dates);
    }

    @Test
    void messageAuditListsWhatWasSentAndWhatFailed() throws Exception {
        licensed(host, "confluence-microsoft-teams-connector", LicenseManager.class, true);
        ok("POST", "configurations", "bob", rule("A sent", "OPS", "BLOGPOST_CREATED", hook("/audit")));
        ok("POST", "configurations", "bob", rule("A failed", "OPS", "BLOGPOST_CREATED", "http://127.0.0.1:1/dead"));
        long blog = content("bob", "blogpost?spaceKey=OPS&title=Audited");
        List<String> audits = new ArrayList<>();
        for (int i = 0; i < 50 && audits.size() < 2; i++, Thread.sleep(100)) {
            audits.clear();
            for (JsonNode audit : ok("GET", "message-audit", "bob", null)) {
                if (audit.at("/targetDetails/pageId").asLong() == blog && audit.at("/configuration/name").asText().startsWith("A ")) {
                    audits.add(audit.at("/configuration/name").asText() + " " + audit.get("success") + " " + audit.get("error").asText().contains("refused"));
                }
            }
        }
        audits.sort(null);
        assertEquals(List.of("A failed false true", "A sent true false"), audits);
    }

    @Test
    void statisticsCountViewsEditsCommentsAndLikes() throws Exception {
        ok("POST", "reports/content-report", "admin", "{\"name\":\"S ops\",\"level\":\"SPACE\",\"spaceKey\":\"OPS\",\"sources\":[{\"spaceKey\":\"OPS\"}],"
                + "\"timePeriod\":{\"interval\":1,\"timeUnit\":\"WEEK\"},\"delivery\":{\"day\":1,\"hour\":9,\"frequency\":\"WEEKLY\"},\"destinations\":[{\"url\":\"" + hook("/stats") + "\"}]}");
        long page = content("alice", "page?spaceKey=OPS&title=Counted");
        for (String action : List.of("view", "view", "update?body=v2", "like")) {
            content("bob", "page/" + page + "/" + action);
        }
        content("bob", "comment/" + content("bob", "page/" + page + "/comment?body=c") + "/update?body=c2");
        JsonNode stats = ok("GET", "statistics/PAGE/" + page, "admin", null);
        assertEquals("2 1 1 1", stats.get("viewCount") + " " + stats.get("editCount") + " " + stats.get("commentCount") + " " + stats.get("likeCount"));
    }

    private static ApplicationContext notifier() {
        return host.getPlugins().get("confluence-microsoft-teams-connector").getContext();
    }

    private static JsonNode settings(String field, Object value) throws Exception {
        ObjectNode settings = (ObjectNode) ok("GET", "global-settings", "admin", null);
        return ok("POST", "global-settings", "admin", settings.set(field, JSON.valueToTree(value)).toString());
    }

    private static String rule(String name, String spaceKey, String events, String url) {
        return "{\"name\":\"" + name + "\",\"spaceKey\":\"" + spaceKey + "\",\"events\":[\"" + events + "\"],\"destinations\":[{\"url\":\"" + url + "\"}]}";
    }

    private static String hook(String path) {
        return "http://127.0.0.1:" + teams.port() + path;
    }

    private static HttpResponse<String> rest(String method, String path, String user, String body) throws Exception {
        return call(host, method, "/rest/microsoft-teams/1.0/" + path, user, body);
    }

    private static JsonNode ok(String method, String path, String user, String body) throws Exception {
        return json(rest(method, path, user, body), 200);
    }

    private static String refusal(String user, String path, String body) throws Exception {
        return json(rest("POST", path, user, body), 500).get("message").asText();
    }

    private static String names(JsonNode list, String prefix) {
        List<String> names = new ArrayList<>();
        list.forEach(item -> names.add(item.get("name").asText()));
        names.removeIf(name -> !name.startsWith(prefix));
        return names.toString();
    }

    private static long content(String user, String route) throws Exception {
        return json(call(host, "POST", "/plugins/content/" + route, user, null), 200).path("id").asLong();
    }

    /** The adaptive cards received on the path, waiting up to 10 s for at least the given number. */
    private static List<JsonNode> cards(String path, int atLeast) throws Exception {
        List<JsonNode> cards = new ArrayList<>();
        Path record = dir.resolve("teams.jsonl");
        for (int i = 0; i < 100 && (i == 0 || cards.size() < atLeast); i++, Thread.sleep(100)) {
            cards.clear();
            for (String line : Files.exists(record) ? Files.readAllLines(record) : List.<String>of()) {
                JsonNode received = JSON.readTree(line);
                if (received.get("path").asText().equals(path)) {
                    cards.add(received.at("/card/attachments/0/content"));
                }
            }
        }
        return cards;
    }
}
