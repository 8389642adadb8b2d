package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

class HostTest {
    @Test
    void startsPluginsAndServesTheirRestAsTheActingUser() throws Exception {
        Host host = new Host(0, "jdbc:h2:mem:hosttest", Site.load(Host.class.getResource("/host/seed.json")));
        try {
            host.start();
            HttpClient http = HttpClient.newHttpClient();
            String url = host.getBaseUrl() + "/rest/host-test/1.0/whoami";
            String admin = http.send(HttpRequest.newBuilder(URI.create(url)).header("X-Remote-User", "admin").build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            String bob = http.send(HttpRequest.newBuilder(URI.create(url + "?os_username=bob")).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertEquals("{\"admin\":true,\"started\":\"start,enabled\",\"text\":\"Hello\",\"user\":\"admin\"}", sorted(admin));
            assertEquals("{\"admin\":false,\"started\":\"start,enabled\",\"text\":\"Hello\",\"user\":\"bob\"}", sorted(bob));
        } finally {
            host.stop();
        }
    }

    private static String sorted(String json) throws Exception {
        var mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        return mapper.writeValueAsString(new java.util.TreeMap<>(mapper.readValue(json, java.util.Map.class)));
    }
}
