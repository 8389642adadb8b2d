// Confluence stand-in: the global plug-in settings, kept in memory.
package host.service;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override
            public Object get(String name) {
                return values.get(name);
            }

            @Override
            public Object put(String name, Object value) {
                return values.put(name, value);
            }
        };
    }
}
