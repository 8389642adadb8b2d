package com.velnezo.confluence.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.velnezo.confluence.github.model.Issue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GitHubRestClientTest {

    @Test
    void stateFromQueryAndPullRequestsLeftOut() throws Exception {
        StringBuilder queries = new StringBuilder();
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            queries.append(ex.getRequestURI().getQuery()).append(';');
            // Only the header "token t" gets issues; any other token gets a 401 body.
            boolean known = "token t".equals(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (known ? "[{\"number\":1},{\"number\":2,\"pull_request\":{\"url\":\"u\"}}]" : "{\"message\":\"Bad credentials\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(known ? 200 : 401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            GitHubRestClient client = new GitHubRestClient("http://127.0.0.1:" + server.getAddress().getPort(), "t");
            List<Issue> open = client.getIssues("o", "r", "");
            client.getIssues("o", "r", "q=is%3Aissue+is%3Aclosed");
            // An empty parameter string asks for open issues; is:closed in the query becomes
            // state=closed.
            assertEquals("state=open;state=closed;", queries.toString());
            // Issue 2 carries pull_request, so it is left out.
            assertEquals(List.of(1), open.stream().map(Issue::getNumber).collect(Collectors.toList()));
            // A 401 makes getIssues return null instead of throwing.
            assertNull(new GitHubRestClient("http://127.0.0.1:" + server.getAddress().getPort(), "wrong").getIssues("o", "r", ""));
        } finally {
            server.stop(0);
        }
    }
}
