package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WiqlTest {

    private static final String SEARCH = "select [System.Id] from WorkItems where ([System.Title] contains words '%1$s' "
            + "or [System.Description] contains words '%1$s') %2$s order by [System.ChangedDate] desc";

    private final List<JsonNode> items = List.of(
            item(1, "A", "Checkout fails", "<p>button</p>", "2024-01-03"),
            item(2, "A", "Gift cards", "<p>pay at <b>checkout</b> with a gift card</p>", "2024-01-01"),
            item(3, "B", "Checkout crash", "", "2024-01-02"),
            item(4, "A", "Checked out books", "", "2024-01-04"));

    private static JsonNode item(int id, String project, String title, String description, String changed) {
        return new ObjectMapper().createObjectNode().put("id", id).set("fields", new ObjectMapper().createObjectNode()
                .put("System.TeamProject", project).put("System.Title", title).put("System.Description", description)
                .put("System.ChangedDate", changed));
    }

    private List<Integer> ids(String query, String project, Integer top) {
        return Wiql.run(query, items, project, top).items().stream().map(i -> i.path("id").asInt()).toList();
    }

    @Test
    void searchMatchesWholeWordsInTitleOrDescriptionNewestFirst() {
        assertEquals(List.of(1, 3, 2), ids(String.format(SEARCH, "checkout", ""), null, null));
        assertEquals(List.of(2), ids(String.format(SEARCH, "gift card", ""), null, null));
        assertEquals(List.of(), ids(String.format(SEARCH, "check", ""), null, null));
    }

    @Test
    void projectConditionAndTopLimitTheResult() {
        assertEquals(List.of(1, 2), ids(String.format(SEARCH, "checkout", "and [System.TeamProject] = 'a'"), null, null));
        assertEquals(List.of(1), ids(String.format(SEARCH, "checkout", ""), null, 1));
        assertEquals(List.of(3), ids("select [System.Id] from WorkItems where [System.TeamProject] = @project", "B", null));
    }

    @Test
    void ordersByFieldsAndRejectsBadQueries() {
        assertEquals(List.of(4, 3, 2, 1), ids("select [System.Id] from WorkItems order by [System.Id] desc", null, 0));
        assertEquals(List.of(2, 3, 1, 4), ids("select [System.Id] from WorkItems order by [System.ChangedDate]", null, null));
        assertThrows(IllegalArgumentException.class, () -> ids("select [System.Id] from WorkItemLinks", null, null));
        assertThrows(IllegalArgumentException.class, () -> ids("select [System.Id] from WorkItems where [System.TeamProject] = @project", null, null));
    }
}
