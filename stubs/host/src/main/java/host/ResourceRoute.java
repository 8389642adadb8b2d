// Confluence stand-in: serves the plug-ins' downloadable web resources, as Confluence's resource download does.
package host;

import com.atlassian.plugin.web.Condition;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * GET /confluence/download/resources/PLUGIN:MODULE/NAME: the resource type="download" named NAME of the plug-in's
 * web-resource MODULE, from the plug-in's jar, when each condition of the module, made in the plug-in's context and
 * initialised with its params, says to display it; else 404.
 */
final class ResourceRoute {
    static final String PATH = "/download/resources";
    private static final Logger log = LoggerFactory.getLogger(ResourceRoute.class);

    private final Host host;

    private ResourceRoute(Host host) {
        this.host = host;
    }

    static void serve(Host host) {
        host.route(PATH, RouteSupport.failingAs500(new ResourceRoute(host)::handle));
        log.info("Web resources served at {}{}/<plugin key>:<module key>/<name>", Host.CONTEXT, PATH);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String[] path = RouteSupport.subPath(exchange).split("/", 2);
        String[] keys = path[0].split(":", 2);
        HostPlugin plugin = host.getPlugins().get(keys[0]);
        if (plugin != null && keys.length == 2 && path.length == 2) {
            for (Element module : plugin.modules("web-resource")) {
                if (!keys[1].equals(module.getAttribute("key")) || !displayed(plugin, module)) {
                    continue;
                }
                for (Element resource : HostPlugin.children(module, "resource")) {
                    if ("download".equals(resource.getAttribute("type")) && path[1].equals(resource.getAttribute("name"))) {
                        byte[] content;
                        try (InputStream in = plugin.resource(resource.getAttribute("location")).openStream()) {
                            content = in.readAllBytes();
                        } catch (IOException e) {
                            log.warn("{}: no resource {}", plugin.getKey(), resource.getAttribute("location"));
                            break;
                        }
                        RouteSupport.answer(exchange, 200, URLConnection.guessContentTypeFromName(path[1]), content);
                        return;
                    }
                }
            }
        }
        RouteSupport.answer(exchange, 404, "text/plain", "No web resource " + RouteSupport.subPath(exchange));
    }

    private static boolean displayed(HostPlugin plugin, Element module) throws ClassNotFoundException {
        for (Element element : HostPlugin.children(module, "condition")) {
            Map<String, String> params = new HashMap<>();
            HostPlugin.children(element, "param").forEach(param -> params.put(param.getAttribute("name"), param.getTextContent().trim()));
            Object condition = plugin.getContext().getAutowireCapableBeanFactory()
                    .createBean(plugin.getContext().getClassLoader().loadClass(element.getAttribute("class")));
            boolean display;
            if (condition instanceof Condition webCondition) {
                webCondition.init(params);
                display = webCondition.shouldDisplay(Map.of());
            } else {
                UrlReadingCondition urlCondition = (UrlReadingCondition) condition;
                urlCondition.init(params);
                // addToUrl never runs and the request's query is not passed on, so the condition
                // sees no params; Confluence reads them from the resource URL.
                display = urlCondition.shouldDisplay(new QueryParams() {
                });
            }
            if (!display) {
                return false;
            }
        }
        return true;
    }
}
