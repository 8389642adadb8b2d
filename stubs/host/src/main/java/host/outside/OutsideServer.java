// Shared base of the outside-server replacements: a JDK HTTP server on 127.0.0.1 answering from a JSON data file.
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class OutsideServer {

    protected static final ObjectMapper JSON = new ObjectMapper();

    protected final JsonNode data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Data from the file named by the setting {@code <name>.data}, else the shipped {@code outside/<name>.json}; none for a null name. */
    protected OutsideServer(String name, int port) throws IOException {
        data = name == null ? null : read(name);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
    }

    private static JsonNode read(String name) throws IOException {
        String file = System.getProperty(name + ".data");
        try (InputStream in = file != null ? new FileInputStream(file) : OutsideServer.class.getResourceAsStream("/outside/" + name + ".json")) {
            return JSON.readTree(in);
        }
    }

    protected static int port(String name, int defaultPort) {
        return Integer.getInteger(name + ".port", defaultPort);
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    public OutsideServer start() {
        server.start();
        log.info("{} listening on http://127.0.0.1:{}", getClass().getSimpleName(), port());
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            log.debug("{} {}", ex.getRequestMethod(), ex.getRequestURI());
            handle(ex);
        } catch (Answer a) {
            send(ex, a.status, JSON.createObjectNode().put("message", a.getMessage()));
        } catch (Exception e) {
            log.error("{} {} failed", ex.getRequestMethod(), ex.getRequestURI(), e);
            send(ex, 500, JSON.createObjectNode().put("message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** An error answer: status and message. */
    protected static class Answer extends RuntimeException {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    protected static Answer fail(int status, String message) {
        return new Answer(status, message);
    }

    protected static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    protected static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Decoded query parameters; a repeated name keeps its last value. */
    protected static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    /** Decoded path segments, so that an encoded "group%2Fproject" stays one segment. */
    protected static List<String> segments(HttpExchange ex) {
        List<String> parts = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                parts.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    protected static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** This server's own address as the caller reached it, e.g. http://127.0.0.1:8081. */
    protected String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + port() : host);
    }

    /**
     * The token a request carries: the password of Basic auth, the value of "token X" / "Bearer X",
     * or the PRIVATE-TOKEN header; null when there is none.
     */
    protected static String credential(HttpExchange ex) {
        String privateToken = ex.getRequestHeaders().getFirst("PRIVATE-TOKEN");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (privateToken != null || auth == null) {
            return privateToken;
        }
        String[] scheme = auth.trim().split("\\s+", 2);
        if (scheme.length < 2) {
            return null;
        }
        if (scheme[0].equalsIgnoreCase("Basic")) {
            String pair = new String(Base64.getDecoder().decode(scheme[1]), StandardCharsets.ISO_8859_1);
            return pair.substring(pair.indexOf(':') + 1);
        }
        return scheme[1];
    }

    protected static JsonNode body(HttpExchange ex) {
        try {
            return JSON.readTree(ex.getRequestBody());
        } catch (IOException e) {
            throw fail(400, "The request body is not JSON: " + e.getMessage());
        }
    }

    protected static List<JsonNode> list(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).toList();
    }

    protected static JsonNode first(JsonNode array, Predicate<JsonNode> test) {
        return list(array).stream().filter(test).findFirst().orElse(null);
    }

    /** An object from name/value pairs; values become JSON through Jackson. */
    protected static ObjectNode obj(Object... pairs) {
        ObjectNode n = JSON.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            JsonNode v = pairs[i + 1] instanceof JsonNode j ? j : JSON.valueToTree(pairs[i + 1]);
            n.set((String) pairs[i], v == null || v.isMissingNode() ? NullNode.getInstance() : v);
        }
        return n;
    }

    /** A {@code _links} object: name/href pairs. */
    protected static ObjectNode links(String... pairs) {
        ObjectNode n = JSON.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            n.set(pairs[i], obj("href", pairs[i + 1]));
        }
        return n;
    }

    /** One page of a list: page (from 1) and per_page, at most maxPerPage; past the end it is empty. */
    protected static List<JsonNode> page(Map<String, String> q, List<JsonNode> all, int defaultPerPage, int maxPerPage) {
        int perPage = Math.min(maxPerPage, Math.max(1, intParam(q, "per_page", defaultPerPage)));
        int page = Math.max(1, intParam(q, "page", 1));
        return all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage));
    }

    protected static int intParam(Map<String, String> q, String name, int defaultValue) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            throw fail(400, name + " is invalid");
        }
    }
}
