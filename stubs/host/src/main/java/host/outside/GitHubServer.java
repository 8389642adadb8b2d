// Replaces the GitHub Enterprise REST API v3 (repository issues and pull requests) that the GitHub macros call.
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code /api/v3/repos/{owner}/{repo}/issues[/{n}]} and {@code /pulls[/{n}]}. A token comes as "token X" or "Bearer X";
 * a missing or unknown token gets 401.
 */
public class GitHubServer extends OutsideServer {

    private static final Pattern PATH = Pattern.compile("/api/v3/repos/([^/]+)/([^/]+)/(issues|pulls)(?:/(\\d+))?/?");

    public GitHubServer() throws IOException {
        this(port("github", 8082));
    }

    public GitHubServer(int port) throws IOException {
        super("github", port);
    }

    public static void main(String[] args) throws IOException {
        new GitHubServer().start();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!ex.getRequestMethod().equals("GET") || !m.matches()) {
            throw fail(404, "Not Found");
        }
        String token = credential(ex);
        if (token == null || list(data.path("tokens")).stream().noneMatch(t -> t.asText().equals(token))) {
            throw fail(401, "Bad credentials");
        }
        JsonNode repo = first(data.path("repos"), r -> r.path("owner").asText().equalsIgnoreCase(m.group(1))
                && r.path("name").asText().equalsIgnoreCase(m.group(2)));
        if (repo == null) {
            throw fail(404, "Not Found");
        }
        boolean pulls = m.group(3).equals("pulls");
        String base = base(ex);
        if (m.group(4) != null) {
            JsonNode i = first(repo.path("issues"), x -> x.path("number").asText().equals(m.group(4)));
            if (i == null || pulls && !i.has("pull")) {
                throw fail(404, "Not Found");
            }
            send(ex, 200, pulls ? pull(base, repo, i) : issue(base, repo, i));
            return;
        }
        Map<String, String> q = query(ex);
        String state = q.getOrDefault("state", "open");
        Predicate<JsonNode> match = i -> (state.equals("all") || i.path("state").asText().equals(state)) && (!pulls || i.has("pull"));
        // The sort and direction parameters are ignored, so lists always come newest created
        // first, while GitHub also takes sort=updated or comments and direction=asc.
        Comparator<JsonNode> newestFirst = Comparator.comparing((JsonNode i) -> i.path("created_at").asText()).reversed();
        List<JsonNode> items = page(q, list(repo.path("issues")).stream().filter(match).sorted(newestFirst).toList(), 30, 100);
        // No Link header is sent, unlike GitHub, which points to the next and last pages, so a
        // caller has to keep asking until it gets an empty list.
        send(ex, 200, JSON.createArrayNode().addAll(items.stream().map(i -> pulls ? pull(base, repo, i) : issue(base, repo, i)).toList()));
    }

    private static ObjectNode user(String base, String login) {
        return obj("login", login, "id", Math.abs(login.hashCode() % 100000), "avatar_url", base + "/avatars/u/" + login,
                "url", base + "/api/v3/users/" + login, "html_url", base + "/" + login, "type", "User", "site_admin", false);
    }

    private static ObjectNode common(String base, JsonNode repo, JsonNode i) {
        String path = repo.path("owner").asText() + "/" + repo.path("name").asText();
        return obj("id", repo.path("name").asText().hashCode() % 10000 * 1000 + i.path("number").asInt(),
                "number", i.path("number"), "title", i.path("title"), "user", user(base, i.path("user").asText()),
                "labels", JSON.createArrayNode().addAll(list(i.path("labels")).stream().map(l -> obj("name", l.asText())).toList()), "state", i.path("state"), "locked", false,
                "comments", 0, "created_at", i.path("created_at"), "updated_at", i.path("updated_at"),
                "closed_at", i.path("closed_at"), "body", i.path("body"), "repository_url", base + "/api/v3/repos/" + path);
    }

    /** An issue; a pull request shows in the issues list with its {@code pull_request} links, as on GitHub. */
    private static ObjectNode issue(String base, JsonNode repo, JsonNode i) {
        String path = repo.path("owner").asText() + "/" + repo.path("name").asText(), n = i.path("number").asText();
        ObjectNode issue = common(base, repo, i).put("url", base + "/api/v3/repos/" + path + "/issues/" + n)
                .put("html_url", base + "/" + path + (i.has("pull") ? "/pull/" : "/issues/") + n);
        if (i.has("pull")) {
            issue.set("pull_request", obj("url", base + "/api/v3/repos/" + path + "/pulls/" + n, "html_url", base + "/" + path + "/pull/" + n,
                    "diff_url", base + "/" + path + "/pull/" + n + ".diff", "patch_url", base + "/" + path + "/pull/" + n + ".patch",
                    "merged_at", i.path("pull").path("merged_at")));
        }
        return issue;
    }

    private static ObjectNode pull(String base, JsonNode repo, JsonNode i) {
        String path = repo.path("owner").asText() + "/" + repo.path("name").asText(), n = i.path("number").asText();
        JsonNode p = i.path("pull");
        return common(base, repo, i).put("url", base + "/api/v3/repos/" + path + "/pulls/" + n)
                .put("html_url", base + "/" + path + "/pull/" + n)
                .put("issue_url", base + "/api/v3/repos/" + path + "/issues/" + n)
                .put("diff_url", base + "/" + path + "/pull/" + n + ".diff")
                .put("draft", p.path("draft").asBoolean())
                .put("merged", p.hasNonNull("merged_at"))
                .setAll(obj("merged_at", p.path("merged_at"),
                        "head", obj("label", repo.path("owner").asText() + ":" + p.path("head").asText(), "ref", p.path("head")),
                        "base", obj("label", repo.path("owner").asText() + ":" + p.path("base").asText(), "ref", p.path("base"))));
    }
}
