// Confluence stand-in: the app cloud-migration gateway; each app-data upload goes to its own file <folder>/<transferId>/<label>
// (<label>-2, -3... when a transfer uploads the same label again).
package host.service;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;

public class FileMigrationGateway implements AppCloudMigrationGateway {
    private final Path folder;

    public FileMigrationGateway(Path folder) {
        this.folder = folder;
    }

    public Path folder(String transferId) {
        return folder.resolve(transferId);
    }

    /** No cloud answers here, so there is never feedback. */
    @Override
    public Optional<Map<String, Object>> getCloudFeedbackIfPresent(String transferId) {
        return Optional.empty();
    }

    @Override
    public OutputStream createAppData(String transferId, String label) {
        try {
            Files.createDirectories(folder(transferId));
            Path file = folder(transferId).resolve(label);
            for (int n = 2; Files.exists(file); n++) {
                file = folder(transferId).resolve(label + "-" + n);
            }
            return Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
