// Replaces the GitLab REST API v4 (project issues and merge requests) that the GitLab macros call through java-gitlab-api.
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code /api/v4/projects/{id or url-encoded path}/issues[/{iid}]} and {@code /merge_requests[/{iid}]}. The token comes in the
 * PRIVATE-TOKEN header (or "Authorization: Bearer X"); a missing or unknown token gets 401.
 * Lists page with page/per_page (20 by default, at most 100); past the last page the answer is an empty list, which
 * is where java-gitlab-api stops asking for page+1.
 */
public class GitLabServer extends OutsideServer {

    private static final Pattern PATH = Pattern.compile("/api/v4/projects/([^/]+)/(issues|merge_requests)(?:/(\\d+))?/?");

    public GitLabServer() throws IOException {
        this(port("gitlab", 8083));
    }

    public GitLabServer(int port) throws IOException {
        super("gitlab", port);
    }

    public static void main(String[] args) throws IOException {
        new GitLabServer().start();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getRawPath());
        if (!ex.getRequestMethod().equals("GET") || !m.matches()) {
            throw fail(404, "404 Not Found");
        }
        String token = credential(ex);
        JsonNode grant = token == null ? null : first(data.path("tokens"), t -> t.path("token").asText().equals(token));
        if (grant == null) {
            throw fail(401, "401 Unauthorized");
        }
        String me = grant.path("user").asText();
        String id = decode(m.group(1));
        JsonNode project = first(data.path("projects"), p -> p.path("id").asText().equals(id)
                || p.path("path_with_namespace").asText().equalsIgnoreCase(id));
        if (project == null) {
            throw fail(404, "404 Project Not Found");
        }
        boolean mrs = m.group(2).equals("merge_requests");
        String base = base(ex);
        if (m.group(3) != null) {
            JsonNode i = first(project.path(m.group(2)), x -> x.path("iid").asText().equals(m.group(3)));
            if (i == null) {
                throw fail(404, "404 Not found");
            }
            send(ex, 200, item(base, project, i, mrs));
            return;
        }
        Map<String, String> q = query(ex);
        List<String> states = mrs ? List.of("opened", "closed", "locked", "merged", "all") : List.of("opened", "closed", "all");
        if (!states.contains(q.getOrDefault("state", "all"))) {
            throw fail(400, "state does not have a valid value");
        }
        List<JsonNode> items = page(q, list(project.path(m.group(2))).stream().filter(filter(q, me)).sorted(order(q)).toList(), 20, 100);
        // No X-Total, X-Next-Page or Link headers are sent, unlike GitLab, so paging ends only on
        // an empty page.
        send(ex, 200, JSON.createArrayNode().addAll(items.stream().map(i -> item(base, project, i, mrs)).toList()));
    }

    /** The list filters GitLab takes: state, labels, milestone, scope, author/assignee, search, branches, created dates. */
    private static Predicate<JsonNode> filter(Map<String, String> q, String me) {
        String state = q.getOrDefault("state", "all"), scope = q.getOrDefault("scope", "all");
        List<String> labels = Arrays.stream(q.getOrDefault("labels", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        return i -> (state.equals("all") || i.path("state").asText().equals(state))
                && labels.stream().allMatch(l -> l.equalsIgnoreCase("None") ? i.path("labels").isEmpty()
                : l.equalsIgnoreCase("Any") ? !i.path("labels").isEmpty()
                : list(i.path("labels")).stream().anyMatch(x -> x.asText().equalsIgnoreCase(l)))
                && (!q.containsKey("milestone") || (q.get("milestone").equalsIgnoreCase("None") ? !i.has("milestone")
                : q.get("milestone").equalsIgnoreCase("Any") ? i.has("milestone") : i.path("milestone").asText().equals(q.get("milestone"))))
                && (!scope.equals("created_by_me") || i.path("author").asText().equals(me))
                && (!scope.equals("assigned_to_me") || i.path("assignee").asText().equals(me))
                && is(q, "author_username", i.path("author")) && is(q, "assignee_username", i.path("assignee"))
                && is(q, "source_branch", i.path("source_branch")) && is(q, "target_branch", i.path("target_branch"))
                && (!q.containsKey("search") || (i.path("title").asText() + "\n" + i.path("description").asText()).toLowerCase()
                .contains(q.get("search").toLowerCase()))
                && (!q.containsKey("created_after") || i.path("created_at").asText().compareTo(q.get("created_after")) >= 0)
                && (!q.containsKey("created_before") || i.path("created_at").asText().compareTo(q.get("created_before")) <= 0);
    }

    private static boolean is(Map<String, String> q, String name, JsonNode value) {
        return !q.containsKey(name) || value.asText().equalsIgnoreCase(q.get(name));
    }

    /** order_by created_at (default) or updated_at; sort desc (default) or asc. */
    private static Comparator<JsonNode> order(Map<String, String> q) {
        String key = q.getOrDefault("order_by", "created_at").equals("updated_at") ? "updated_at" : "created_at";
        Comparator<JsonNode> c = Comparator.comparing(i -> i.path(key).asText());
        return q.getOrDefault("sort", "desc").equals("asc") ? c : c.reversed();
    }

    private JsonNode user(String base, JsonNode username) {
        JsonNode u = first(data.path("users"), x -> x.path("username").asText().equals(username.asText()));
        return u == null ? null : obj("id", u.path("id"), "username", u.path("username"), "name", u.path("name"),
                "state", "active", "avatar_url", null, "web_url", base + "/" + u.path("username").asText());
    }

    private ObjectNode item(String base, JsonNode project, JsonNode i, boolean mr) {
        JsonNode assignee = user(base, i.path("assignee"));
        // user_notes_count, upvotes and downvotes are always 0 here, while GitLab gives the real
        // counts.
        ObjectNode n = obj("id", project.path("id").asInt() * 1000 + (mr ? 500 : 0) + i.path("iid").asInt(), "iid", i.path("iid"),
                "project_id", project.path("id"), "title", i.path("title"), "description", i.path("description"),
                "state", i.path("state"), "created_at", i.path("created_at"), "updated_at", i.path("updated_at"),
                "closed_at", i.path("closed_at"), "labels", i.path("labels"),
                "author", user(base, i.path("author")), "assignee", assignee,
                "assignees", assignee == null ? List.of() : List.of(assignee), "user_notes_count", 0, "upvotes", 0, "downvotes", 0,
                "web_url", base + "/" + project.path("path_with_namespace").asText() + (mr ? "/-/merge_requests/" : "/-/issues/")
                        + i.path("iid").asText());
        if (mr) {
            // merge_status is always can_be_merged, unlike GitLab, which reports the result of its
            // merge check, such as cannot_be_merged on conflicts.
            n.setAll(obj("source_branch", i.path("source_branch"), "target_branch", i.path("target_branch"),
                    "source_project_id", project.path("id"), "target_project_id", project.path("id"),
                    "merged_at", i.path("merged_at"), "merged_by", user(base, i.path("merged_by")),
                    "work_in_progress", i.path("title").asText().startsWith("Draft:"), "merge_status", "can_be_merged"));
        } else {
            n.put("confidential", false);
        }
        return n;
    }
}
