// Confluence stand-in: the answers of the host's macro, action and migration routes (parameters: RouteSupport.params).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Exchanges {
    private static final Logger log = LoggerFactory.getLogger(Exchanges.class);

    private Exchanges() {
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** As Confluence: a failure answers 500 with its message. */
    static HttpHandler failingAs500(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                log.warn("{} failed", exchange.getRequestURI(), e);
                answer(exchange, 500, "text/plain", String.valueOf(e));
            }
        };
    }

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
