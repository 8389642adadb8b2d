// Confluence stand-in: the plug-ins the host loaded; a plug-in is enabled once its context has started.
package host.service;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import host.HostPlugin;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginAccessor implements PluginAccessor {
    private final Map<String, HostPlugin> enabled = new ConcurrentHashMap<>();

    public void enable(HostPlugin plugin) {
        enabled.put(plugin.getKey(), plugin);
    }

    @Override
    public Plugin getPlugin(String key) {
        return key == null ? null : enabled.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return getPlugin(key) != null;
    }

    /** An enabled plug-in's module, named by "pluginKey:moduleKey". */
    @Override
    public boolean isPluginModuleEnabled(String completeKey) {
        String[] keys = completeKey.split(":", 2);
        HostPlugin plugin = enabled.get(keys[0]);
        return plugin != null && keys.length == 2 && plugin.modules(null).stream().anyMatch(m -> keys[1].equals(m.getAttribute("key")));
    }
}
