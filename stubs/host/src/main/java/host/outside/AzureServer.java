// Replaces the Azure DevOps REST API (fields, work items, queries and WIQL, builds, releases, wikis, git items) that the Azure DevOps macros call.
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * URL layout as the client builds it from a link such as http://127.0.0.1:8081/contoso/Fabrikam/_workitems/edit/1:
 * {@code /{organization}[/{project}]/_apis/...}. Every call needs Basic auth whose password is a token of the organization.
 */
public class AzureServer extends OutsideServer {

    private final Set<String> identityFields;

    public AzureServer() throws IOException {
        this(port("azure", 8081));
    }

    public AzureServer(int port) throws IOException {
        super("azure", port);
        identityFields = list(data.path("fields")).stream().filter(f -> f.path("type").asText().equals("identity"))
                .map(f -> f.path("referenceName").asText()).collect(Collectors.toSet());
    }

    public static void main(String[] args) throws IOException {
        new AzureServer().start();
    }

    /** One request: this server's address, the organization, the project (null at organization level) and the query. */
    private record Req(HttpExchange ex, String base, JsonNode org, JsonNode project, Map<String, String> q) {
        String orgUrl() {
            return base + "/" + org.path("name").asText();
        }

        String projectUrl(JsonNode p) {
            return orgUrl() + "/" + p.path("name").asText();
        }
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        List<String> seg = segments(ex);
        int api = seg.stream().map(String::toLowerCase).toList().indexOf("_apis");
        if (api < 1 || api > 2) {
            throw fail(404, "Not found");
        }
        JsonNode org = first(data.path("organizations"), o -> o.path("name").asText().equalsIgnoreCase(seg.get(0)));
        if (org == null) {
            throw fail(404, "VS800075: The organization " + seg.get(0) + " does not exist");
        }
        JsonNode project = api == 1 ? null : first(org.path("projects"), p -> p.path("name").asText().equalsIgnoreCase(seg.get(1))
                || p.path("id").asText().equalsIgnoreCase(seg.get(1)));
        if (api == 2 && project == null) {
            throw fail(404, "TF200016: The project " + seg.get(1) + " does not exist");
        }
        Req r = new Req(ex, base(ex), org, project, query(ex));
        String route = ex.getRequestMethod() + " " + String.join("/", seg.subList(api + 1, seg.size()));
        Matcher m;
        // an image a browser loads without credentials
        if ((m = match("GET build/status/([^/]+)", route)) != null) {
            badge(r, m.group(1));
            return;
        }
        String token = credential(ex);
        if (token == null || list(org.path("tokens")).stream().noneMatch(t -> t.asText().equals(token))) {
            throw fail(401, "TF400813: The user is not authorized to access this resource.");
        }
        JsonNode answer;
        if (match("GET wit/fields", route) != null) {
            answer = values(list(data.path("fields")).stream().map(f -> ((ObjectNode) f.deepCopy())
                    .put("url", r.orgUrl() + "/_apis/wit/fields/" + f.path("referenceName").asText())).toList());
        } else if ((m = match("GET wit/workitems/(\\d+)", route)) != null) {
            answer = workItem(r, Integer.parseInt(m.group(1)));
        } else if ((m = match("GET wit/queries/([^/]+)", route)) != null) {
            answer = query(r, savedQuery(r, m.group(1)));
        } else if ((m = match("GET wit/wiql/([^/]+)", route)) != null) {
            answer = wiql(r, savedQuery(r, m.group(1)).path("wiql").asText());
        } else if (match("POST wit/wiql", route) != null) {
            answer = wiql(r, body(ex).path("query").asText(null));
        } else if (match("GET build/builds", route) != null) {
            answer = builds(r);
        } else if ((m = match("GET build/definitions/(\\d+)", route)) != null) {
            answer = definition(r, one(projectData(r, "definitions"), "id", m.group(1), "definition"), true);
        } else if ((m = match("GET projects/([^/]+)", route)) != null && project == null) {
            String id = m.group(1);
            answer = project(r, first(org.path("projects"), p -> p.path("id").asText().equalsIgnoreCase(id)
                    || p.path("name").asText().equalsIgnoreCase(id)), true);
        } else if (match("GET release/releases", route) != null) {
            answer = releases(r);
        } else if ((m = match("GET release/releases/(\\d+)", route)) != null) {
            answer = release(r, one(projectData(r, "releases"), "id", m.group(1), "release"));
        } else if ((m = match("GET wiki/wikis/([^/]+)", route)) != null) {
            answer = wiki(r, wikiData(r, m.group(1)));
        } else if ((m = match("GET wiki/wikis/([^/]+)/pages/(\\d+)", route)) != null) {
            answer = wikiPage(r, wikiData(r, m.group(1)), m.group(2));
        } else if ((m = match("GET git/repositories/([^/]+)/items", route)) != null) {
            gitItem(r, m.group(1));
            return;
        } else {
            throw fail(404, "The resource cannot be found: " + route);
        }
        if (answer == null) {
            throw fail(404, "Not found");
        }
        send(ex, 200, answer);
    }

    private static Matcher match(String regex, String route) {
        Matcher m = Pattern.compile(regex + "/?", Pattern.CASE_INSENSITIVE).matcher(route);
        return m.matches() ? m : null;
    }

    private static ObjectNode values(List<? extends JsonNode> items) {
        return obj("count", items.size(), "value", JSON.createArrayNode().addAll(items));
    }

    private static JsonNode projectData(Req r, String name) {
        if (r.project == null) {
            throw fail(404, "A project is required");
        }
        return r.project.path(name);
    }

    private static JsonNode one(JsonNode array, String key, String value, String what) {
        JsonNode n = first(array, x -> x.path(key).asText().equalsIgnoreCase(value));
        if (n == null) {
            throw fail(404, "The " + what + " " + value + " does not exist");
        }
        return n;
    }

    private JsonNode identity(Req r, String uniqueName) {
        JsonNode i = first(data.path("identities"), x -> x.path("uniqueName").asText().equalsIgnoreCase(uniqueName));
        if (i == null) {
            // An unknown name comes back as a bare string, where Azure DevOps always returns an
            // identity object for identity fields.
            return JSON.getNodeFactory().textNode(uniqueName);
        }
        String avatar = r.orgUrl() + "/_apis/GraphProfile/MemberAvatars/" + i.path("id").asText();
        return ((ObjectNode) i.deepCopy()).put("url", r.orgUrl() + "/_apis/Identities/" + i.path("id").asText())
                .put("imageUrl", avatar).set("_links", links("avatar", avatar));
    }

    // ---- work items, queries, WIQL

    /** Every work item of the organization in its REST shape, with the project that holds it. */
    private List<ObjectNode> workItems(Req r) {
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode p : r.org.path("projects")) {
            p.path("workItems").forEach(w -> items.add(workItem(r, p, w)));
        }
        return items;
    }

    private ObjectNode workItem(Req r, int id) {
        return workItems(r).stream().filter(w -> w.path("id").asInt() == id).findFirst()
                .orElseThrow(() -> fail(404, "TF401232: Work item " + id + " does not exist"));
    }

    private ObjectNode workItem(Req r, JsonNode project, JsonNode w) {
        String id = w.path("id").asText(), url = r.projectUrl(project) + "/_apis/wit/workItems/" + id;
        // Area and iteration paths are fixed to the project name; Azure DevOps returns each item's
        // own paths.
        ObjectNode fields = obj("System.TeamProject", project.path("name"), "System.AreaPath", project.path("name"),
                "System.IterationPath", project.path("name"));
        w.path("fields").properties().forEach(f -> fields.set(f.getKey(),
                identityFields.contains(f.getKey()) ? identity(r, f.getValue().asText()) : f.getValue()));
        return obj("id", w.path("id"), "rev", w.path("rev").asInt(1), "fields", fields,
                "_links", links("self", url, "workItemUpdates", url + "/updates", "fields", r.orgUrl() + "/_apis/wit/fields",
                        "html", r.projectUrl(project) + "/_workitems/edit/" + id), "url", url);
    }

    private JsonNode savedQuery(Req r, String id) {
        return one(projectData(r, "queries"), "id", id, "query");
    }

    private ObjectNode query(Req r, JsonNode q) {
        String id = q.path("id").asText(), url = r.projectUrl(r.project) + "/_apis/wit/queries/" + id;
        return obj("id", id, "name", q.path("name"), "_links", links("self", url,
                        "html", r.projectUrl(r.project) + "/_queries/query/" + id + "/",
                        "wiql", r.projectUrl(r.project) + "/_apis/wit/wiql/" + id), "url", url);
    }

    private ObjectNode wiql(Req r, String query) {
        if (query == null || query.isBlank()) {
            throw fail(400, "VS402625: A query is required");
        }
        List<JsonNode> result;
        try {
            result = Wiql.run(query, workItems(r), r.project == null ? null : r.project.path("name").asText(),
                    r.q.containsKey("$top") ? intParam(r.q, "$top", 0) : null);
        } catch (IllegalArgumentException e) {
            throw fail(400, "TF51005: " + e.getMessage());
        }
        ArrayNode items = JSON.createArrayNode();
        result.forEach(w -> items.add(obj("id", w.path("id"), "url", w.path("url"))));
        // Only the id and url of each item are returned; Azure DevOps also sends asOf and the
        // query's columns.
        return obj("queryType", "flat", "queryResultType", "workItem", "workItems", items);
    }

    // ---- builds

    private ObjectNode project(Req r, JsonNode p, boolean full) {
        if (p == null) {
            return null;
        }
        String url = r.orgUrl() + "/_apis/projects/" + p.path("id").asText();
        ObjectNode n = obj("id", p.path("id"), "name", p.path("name"), "url", url);
        if (full) {
            n.set("_links", links("self", url, "web", r.projectUrl(p)));
        }
        return n;
    }

    private ObjectNode definition(Req r, JsonNode d, boolean full) {
        String url = r.projectUrl(r.project) + "/_apis/build/Definitions/" + d.path("id").asText();
        // Revision and queue status are fixed here; Azure DevOps reports the definition's real
        // values.
        ObjectNode n = obj("id", d.path("id"), "name", d.path("name"), "path", d.path("path"), "type", "build",
                "queueStatus", "enabled", "revision", 1, "url", url, "project", project(r, r.project, false));
        if (full) {
            n.set("_links", links("self", url, "web", r.projectUrl(r.project) + "/_build/definition?definitionId=" + d.path("id").asText(),
                    "badge", r.projectUrl(r.project) + "/_apis/build/status/" + d.path("id").asText()));
        }
        return n;
    }

    private ObjectNode build(Req r, JsonNode b) {
        String id = b.path("id").asText(), url = r.projectUrl(r.project) + "/_apis/build/Builds/" + id;
        JsonNode d = one(r.project.path("definitions"), "id", b.path("definition").asText(), "definition");
        return obj("id", b.path("id"), "buildNumber", b.path("buildNumber"), "status", b.path("status"), "result", b.path("result"),
                "startTime", b.path("startTime"), "finishTime", b.path("finishTime"), "url", url, "definition", definition(r, d, false), "project", project(r, r.project, false),
                "_links", links("self", url, "web", r.projectUrl(r.project) + "/_build/results?buildId=" + id,
                        "badge", r.projectUrl(r.project) + "/_apis/build/status/" + d.path("id").asText()));
    }

    /** Builds of the project, newest queued first, filtered by definitions, cut per definition. */
    private ObjectNode builds(Req r) {
        List<String> defs = Arrays.asList(r.q.getOrDefault("definitions", "").split(","));
        int perDefinition = intParam(r.q, "maxBuildsPerDefinition", Integer.MAX_VALUE);
        Map<String, Integer> seen = new HashMap<>();
        List<ObjectNode> result = list(projectData(r, "builds")).stream()
                .filter(b -> !r.q.containsKey("definitions") || defs.contains(b.path("definition").asText()))
                .sorted(Comparator.comparing((JsonNode b) -> b.path("queueTime").asText("")).reversed())
                .filter(b -> seen.merge(b.path("definition").asText(), 1, Integer::sum) <= perDefinition)
                .map(b -> build(r, b)).toList();
        return values(result);
    }

    /** Status badge (SVG) of a definition's latest build, by definition id or name. */
    private void badge(Req r, String definition) throws IOException {
        JsonNode d = first(projectData(r, "definitions"), x -> x.path("id").asText().equals(definition)
                || x.path("name").asText().equalsIgnoreCase(definition));
        JsonNode latest = d == null ? null : list(r.project.path("builds")).stream()
                .filter(b -> b.path("definition").asText().equals(d.path("id").asText()))
                .max(Comparator.comparing(b -> b.path("queueTime").asText(""))).orElse(null);
        String state = latest == null ? "never built" : latest.path("result").isTextual() ? latest.path("result").asText() : latest.path("status").asText();
        String colour = state.equals("succeeded") ? "#4c1" : state.equals("failed") ? "#e05d44" : "#9f9f9f";
        String label = escape(r.q.getOrDefault("label", d == null ? "build" : d.path("name").asText()));
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"190\" height=\"20\"><rect width=\"90\" height=\"20\" fill=\"#555\"/>"
                + "<rect x=\"90\" width=\"100\" height=\"20\" fill=\"" + colour + "\"/><g fill=\"#fff\" font-family=\"Verdana\" font-size=\"11\">"
                + "<text x=\"6\" y=\"14\">" + label + "</text><text x=\"96\" y=\"14\">" + escape(state) + "</text></g></svg>";
        send(r.ex, 200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- releases

    private ObjectNode release(Req r, JsonNode rel) {
        String id = rel.path("id").asText(), pUrl = r.projectUrl(r.project), url = pUrl + "/_apis/Release/releases/" + id;
        JsonNode d = one(r.project.path("releaseDefinitions"), "id", rel.path("definition").asText(), "release definition");
        String dUrl = pUrl + "/_apis/Release/definitions/" + d.path("id").asText();
        // modifiedOn repeats createdOn and the reason is always "manual"; Azure DevOps reports the
        // release's actual values.
        ObjectNode n = obj("id", rel.path("id"), "name", rel.path("name"), "status", rel.path("status"),
                "createdOn", rel.path("createdOn"), "modifiedOn", rel.path("createdOn"), "createdBy", identity(r, rel.path("createdBy").asText()),
                "description", rel.path("description"), "reason", "manual",
                "releaseDefinition", obj("id", d.path("id"), "name", d.path("name"), "path", "\\", "url", dUrl,
                        "_links", links("self", dUrl, "web", pUrl + "/_release?definitionId=" + d.path("id").asText())),
                "projectReference", obj("id", r.project.path("id"), "name", r.project.path("name")),
                "url", url, "_links", links("self", url, "web", pUrl + "/_releaseProgress?_a=release-summary&releaseId=" + id));
        ArrayNode envs = n.putArray("environments");
        int rank = 1;
        for (JsonNode e : rel.path("environments")) {
            envs.add(obj("id", e.path("id"), "releaseId", rel.path("id"), "name", e.path("name"), "status", e.path("status"),
                    "rank", rank++, "release", obj("id", rel.path("id"), "name", rel.path("name"), "url", url)));
        }
        return n;
    }

    /** Releases of the project with their environments, newest first, filtered by definitionId, cut to $top (50). */
    private ObjectNode releases(Req r) {
        return values(list(projectData(r, "releases")).stream()
                .filter(x -> !r.q.containsKey("definitionId") || x.path("definition").asText().equals(r.q.get("definitionId")))
                .sorted(Comparator.comparingInt((JsonNode x) -> x.path("id").asInt()).reversed())
                .limit(intParam(r.q, "$top", 50)).map(x -> release(r, x)).toList());
    }

    // ---- wikis and git items

    private JsonNode wikiData(Req r, String idOrName) {
        JsonNode w = first(projectData(r, "wikis"), x -> x.path("id").asText().equalsIgnoreCase(idOrName)
                || x.path("name").asText().equalsIgnoreCase(idOrName));
        if (w == null) {
            throw fail(404, "VS402371: Wiki " + idOrName + " not found");
        }
        return w;
    }

    private ObjectNode wiki(Req r, JsonNode w) {
        String pUrl = r.projectUrl(r.project);
        return obj("id", w.path("id"), "name", w.path("name"), "type", "projectWiki", "projectId", r.project.path("id"),
                "repositoryId", w.path("repositoryId"), "mappedPath", "/", "url", pUrl + "/_apis/wiki/wikis/" + w.path("id").asText(),
                "remoteUrl", pUrl + "/_wiki/wikis/" + w.path("name").asText(), "versions", List.of(Map.of("version", "wikiMaster")));
    }

    /** A page by id; content only with includeContent=true. */
    private ObjectNode wikiPage(Req r, JsonNode w, String id) {
        JsonNode p = one(w.path("pages"), "id", id, "wiki page");
        String pUrl = r.projectUrl(r.project);
        // Page order is always 0 here; Azure DevOps gives each page its position among its
        // siblings.
        ObjectNode n = obj("id", p.path("id"), "path", p.path("path"), "order", 0, "gitItemPath", p.path("gitItemPath"),
                "url", pUrl + "/_apis/wiki/wikis/" + w.path("id").asText() + "/pages/" + p.path("id").asText(),
                "remoteUrl", pUrl + "/_wiki/wikis/" + w.path("name").asText() + "/" + p.path("id").asText());
        if (Boolean.parseBoolean(r.q.get("includeContent"))) {
            n.set("content", p.path("content"));
        }
        return n;
    }

    private void gitItem(Req r, String repository) throws IOException {
        JsonNode repo = first(projectData(r, "repositories"), x -> x.path("id").asText().equalsIgnoreCase(repository)
                || x.path("name").asText().equalsIgnoreCase(repository));
        JsonNode item = repo == null ? null : first(repo.path("items"), x -> x.path("path").asText().equals(r.q.get("path")));
        if (item == null) {
            throw fail(404, "TF401174: The item '" + r.q.get("path") + "' could not be found in the repository");
        }
        send(r.ex, 200, item.path("contentType").asText("application/octet-stream"), Base64.getDecoder().decode(item.path("base64").asText()));
    }
}
