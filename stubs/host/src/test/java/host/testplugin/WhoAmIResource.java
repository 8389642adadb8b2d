package host.testplugin;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.I18nResolver;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import java.util.Map;
import javax.inject.Inject;
import org.springframework.stereotype.Component;

/** A plug-in's REST resource, as the host test plug-in serves it: who acts, and whether the plug-in was started. */
@Component
@Path("/whoami")
public class WhoAmIResource implements LifecycleAware {
    private final PermissionManager permissionManager;
    private final I18nResolver i18n;
    private String started = "";

    @Inject
    public WhoAmIResource(PermissionManager permissionManager, I18nResolver i18n, PluginEventManager pluginEvents) {
        this.permissionManager = permissionManager;
        this.i18n = i18n;
        pluginEvents.register(this);
    }

    @Override
    public void onStart() {
        started += "start";
    }

    @Override
    public void onStop() {
    }

    @PluginEventListener
    public void onEnabled(PluginEnabledEvent event) {
        if (event.getPlugin().getKey().equals("host-test-plugin")) {
            started += ",enabled";
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> get() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return Map.of("user", user == null ? "" : user.getName(), "admin", permissionManager.isConfluenceAdministrator(user),
                "started", started, "text", i18n.getText("host.test.greeting"));
    }
}
