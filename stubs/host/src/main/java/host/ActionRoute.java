// Confluence stand-in: runs the actions of the plug-ins' <xwork> modules at /confluence/<namespace>/<name>.action.
package host;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.sun.net.httpserver.HttpExchange;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.w3c.dom.Element;

/**
 * As Confluence's action framework on a site without anonymous access (anonymous: 401): creates the action autowired from its plug-in's context, sets the request's
 * parameters through its setters (a space action's "key" names its space), calls execute() and renders the
 * result's Velocity view with $action.
 */
final class ActionRoute {
    private static final Logger log = LoggerFactory.getLogger(ActionRoute.class);

    private final HostPlugin plugin;
    private final Element action;

    private ActionRoute(HostPlugin plugin, Element action) {
        this.plugin = plugin;
        this.action = action;
    }

    static void serve(Host host) {
        for (HostPlugin plugin : host.getPlugins().values()) {
            for (Element xwork : plugin.modules("xwork")) {
                for (Element pack : HostPlugin.children(xwork, "package")) {
                    for (Element action : HostPlugin.children(pack, "action")) {
                        String path = pack.getAttribute("namespace").replaceAll("/+$", "") + "/" + action.getAttribute("name") + ".action";
                        host.route(path, RouteSupport.failingAs500(new ActionRoute(plugin, action)::handle));
                        log.info("  action {}{} runs {}", Host.CONTEXT, path, action.getAttribute("class"));
                    }
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws Exception {
        Map<String, String> parameters = RouteSupport.params(exchange);
        if (AuthenticatedUserThreadLocal.get() == null) {
            RouteSupport.answer(exchange, 401, "text/plain", "Log in first (X-Remote-User or os_username)");
            return;
        }
        Object instance = plugin.getContext().getAutowireCapableBeanFactory()
                .createBean(plugin.getContext().getClassLoader().loadClass(action.getAttribute("class")));
        BeanWrapper setters = PropertyAccessorFactory.forBeanPropertyAccess(instance);
        parameters.forEach((name, value) -> {
            if (setters.isWritableProperty(name)) {
                setters.setPropertyValue(name, value);
            }
        });
        if (instance instanceof SpaceAdminAction spaceAction) {
            spaceAction.setSpace(plugin.getContext().getBean(SpaceManager.class).getSpace(parameters.get("key")));
            if (spaceAction.getSpace() == null) {
                RouteSupport.answer(exchange, 404, "text/plain", "No space " + parameters.get("key"));
                return;
            }
        }
        String result = ((ConfluenceActionSupport) instance).execute();
        for (Element view : HostPlugin.children(action, "result")) {
            // Only a velocity result is rendered here. A redirect or other result type, which
            // Confluence's xwork would carry out, ends in the 500 below.
            if (view.getAttribute("name").equals(result) && "velocity".equals(view.getAttribute("type"))) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", instance);
                StringWriter html = new StringWriter();
                plugin.getContext().getBean(TemplateRenderer.class).render(view.getTextContent().trim().replaceAll("^/+", ""), context, html);
                RouteSupport.answer(exchange, 200, "text/html", html.toString());
                return;
            }
        }
        RouteSupport.answer(exchange, 500, "text/plain", action.getAttribute("name") + " answered " + result + ", which has no velocity result");
    }
}
