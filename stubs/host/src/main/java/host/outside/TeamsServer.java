// Replaces a Microsoft Teams incoming webhook: records each posted card and answers 200 with "1".
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

/** Any path takes a POSTed JSON card; each is appended as one line to the file of the setting teams.record. */
@Slf4j
public class TeamsServer extends OutsideServer {

    private final Path record = Path.of(System.getProperty("teams.record", "data/teams-received.jsonl"));

    public TeamsServer() throws IOException {
        this(port("teams", 8084));
    }

    public TeamsServer(int port) throws IOException {
        super(null, port);
    }

    public static void main(String[] args) throws IOException {
        new TeamsServer().start();
    }

    public Path record() {
        return record;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        JsonNode card = JSON.readTree(body);
        String line = JSON.writeValueAsString(obj("receivedAt", Instant.now().toString(), "path", ex.getRequestURI().getPath(), "card", card));
        synchronized (this) {
            if (record.getParent() != null) {
                Files.createDirectories(record.getParent());
            }
            Files.writeString(record, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        log.info("Teams card received on {} (recorded in {}): {}", ex.getRequestURI().getPath(), record.toAbsolutePath(), new String(body, StandardCharsets.UTF_8));
        send(ex, 200, "text/plain; charset=utf-8", "1".getBytes(StandardCharsets.UTF_8));
    }
}
