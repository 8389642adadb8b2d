// Confluence stand-in: the plug-ins the host loaded; a plug-in is enabled once its context has started. The host
// stands in for Team Calendars and the Questions content types itself, so those are always enabled.
package host.service;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import host.HostPlugin;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginAccessor implements PluginAccessor {
    private static final Set<String> HOST_PLUGINS = Set.of("com.atlassian.confluence.extra.team-calendars");
    private static final Set<String> HOST_MODULES = Set.of("com.atlassian.confluence.plugins.confluence-questions:question",
            "com.atlassian.confluence.plugins.confluence-questions:answer");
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
        return HOST_PLUGINS.contains(key) || getPlugin(key) != null;
    }

    /** An enabled plug-in's module, named by "pluginKey:moduleKey". */
    @Override
    public boolean isPluginModuleEnabled(String completeKey) {
        String[] keys = completeKey.split(":", 2);
        HostPlugin plugin = enabled.get(keys[0]);
        return HOST_MODULES.contains(completeKey) || plugin != null && keys.length == 2 && plugin.modules(null).stream().anyMatch(m -> keys[1].equals(m.getAttribute("key")));
    }
}
