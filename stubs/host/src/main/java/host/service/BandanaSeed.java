// Confluence stand-in: fills Bandana from a seed file, so a start can begin with settings an older plug-in version left.
package host.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/** The file: {"_GLOBAL" or a space key: {key: value}}; a JSON string is stored as it is, any other value as its JSON text. */
public final class BandanaSeed {
    private BandanaSeed() {
    }

    /** @param file the seed file, or null for none */
    public static <T extends BandanaManager> T seed(T bandana, String file) {
        if (file == null) {
            return bandana;
        }
        try {
            JsonNode seed = new ObjectMapper().readTree(Path.of(file).toFile());
            seed.properties().forEach(context -> context.getValue().properties().forEach(entry -> bandana.setValue(
                    new ConfluenceBandanaContext("_GLOBAL".equals(context.getKey()) ? null : context.getKey()), entry.getKey(),
                    entry.getValue().isTextual() ? entry.getValue().asText() : entry.getValue().toString())));
            return bandana;
        } catch (IOException e) {
            throw new UncheckedIOException("Bandana seed " + file, e);
        }
    }
}
