// Confluence stand-in: Bandana, the key-value store by context (global or a space), kept in memory.
package host.service;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostBandanaManager implements BandanaManager {
    private static final String GLOBAL = ConfluenceBandanaContext.GLOBAL_CONTEXT.getContextKey();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public Object getValue(BandanaContext context, String key, boolean lookUp) {
        // lookUp is ignored, so a space key never falls back to the global value as in Confluence.
        return values.get(name(context) + "/" + key);
    }

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        values.put(name(context) + "/" + key, value);
    }

    private static String name(BandanaContext context) {
        return context instanceof ConfluenceBandanaContext c ? c.getContextKey() : GLOBAL;
    }
}
