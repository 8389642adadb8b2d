// Confluence stand-in: starts an app cloud migration, calling each plug-in's migration listener as Confluence would.
package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.migration.app.tracker.CloudMigrationAccessor;
import com.atlassian.migration.app.tracker.CloudMigrationListenerV1;
import com.atlassian.migration.app.tracker.MigrationDetailsV1;
import com.sun.net.httpserver.HttpExchange;
import host.service.FileMigrationGateway;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST /confluence/plugins/migration/start?name=...&cloudUrl=... (administrators): one migration, one transfer per
 * app (each DiscoverableListener bean, and each CloudMigrationListenerV1 registered through CloudMigrationAccessor);
 * answers the transfers with the files their uploads wrote.
 */
final class MigrationRoute {
    static final String PATH = "/plugins/migration/start";
    private static final Logger log = LoggerFactory.getLogger(MigrationRoute.class);

    private final Host host;
    private final FileMigrationGateway gateway;

    private MigrationRoute(Host host, FileMigrationGateway gateway) {
        this.host = host;
        this.gateway = gateway;
    }

    static void serve(Host host, FileMigrationGateway gateway) {
        host.route(PATH, RouteSupport.failingAs500(new MigrationRoute(host, gateway)::handle));
        log.info("App migrations started by POST {}{}", Host.CONTEXT, PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = RouteSupport.params(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || !host.getSite().isAdministrator(AuthenticatedUserThreadLocal.get())) {
            RouteSupport.answer(exchange, 403, "text/plain", "An administrator starts a migration with POST");
            return;
        }
        MigrationDetailsV1 details = new MigrationDetailsV1(UUID.randomUUID().toString(), parameters.getOrDefault("name", "App migration"), parameters.get("cloudUrl"));
        log.info("Starting app migration {} ({}) to {}", details.getMigrationId(), details.getName(), details.getCloudUrl());
        List<Map<String, Object>> transfers = new ArrayList<>();
        for (HostPlugin plugin : host.getPlugins().values()) {
            for (DiscoverableListener listener : plugin.getContext().getBeansOfType(DiscoverableListener.class).values()) {
                String transferId = UUID.randomUUID().toString();
                // Listeners run one after another within this request, while Confluence's
                // migration assistant runs them in the background.
                listener.onStartAppMigration(gateway, transferId, details);
                transfers.add(transfer(listener.getServerAppKey(), transferId));
            }
            for (CloudMigrationListenerV1 listener : plugin.getContext().getBeansOfType(CloudMigrationListenerV1.class).values()) {
                if (CloudMigrationAccessor.getRegisteredListeners().contains(listener)) {
                    String transferId = UUID.randomUUID().toString();
                    listener.onStartAppMigration(transferId, details);
                    transfers.add(transfer(listener.getServerAppKey(), transferId));
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("migrationId", details.getMigrationId());
        answer.put("transfers", transfers);
        RouteSupport.json(exchange, 200, answer);
    }

    private Map<String, Object> transfer(String app, String transferId) throws IOException {
        // Uploads through this gateway land in a local folder for each transfer, where Confluence
        // sends them to the cloud.
        Path folder = gateway.folder(transferId);
        List<String> files = List.of();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> list = Files.list(folder)) {
                files = list.map(Path::toString).sorted().toList();
            }
        }
        log.info("  {}: transfer {} uploaded {}", app, transferId, files);
        Map<String, Object> transfer = new LinkedHashMap<>();
        transfer.put("app", app);
        transfer.put("transferId", transferId);
        transfer.put("files", files);
        return transfer;
    }
}
