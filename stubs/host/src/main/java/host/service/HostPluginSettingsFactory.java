// Confluence stand-in: plug-in settings kept in memory, one map per settings key (global settings under "").
package host.service;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return createSettingsForKey("");
    }

    public PluginSettings createSettingsForKey(String key) {
        Map<String, Object> values = settings.computeIfAbsent(key == null ? "" : key, k -> new ConcurrentHashMap<>());
        return new PluginSettings() {
            @Override
            public Object get(String name) {
                return values.get(name);
            }

            @Override
            public Object put(String name, Object value) {
                return value == null ? values.remove(name) : values.put(name, value);
            }

            public Object remove(String name) {
                return values.remove(name);
            }
        };
    }
}
