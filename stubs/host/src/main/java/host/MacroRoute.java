// Confluence stand-in: renders a plug-in's <xhtml-macro> as a page render would, by key, with parameters, in a space.
package host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * GET or POST /confluence/plugins/macro/render?key=MACRO&spaceKey=KEY&name=value...: every parameter but key,
 * spaceKey and os_username is a macro parameter; the answer is the macro's HTML.
 */
final class MacroRoute {
    static final String PATH = "/plugins/macro/render";
    private static final Logger log = LoggerFactory.getLogger(MacroRoute.class);

    private final Host host;

    private MacroRoute(Host host) {
        this.host = host;
    }

    static void serve(Host host) {
        host.route(PATH, RouteSupport.failingAs500(new MacroRoute(host)::handle));
        log.info("Macros rendered at {}{}?key=...&spaceKey=...", Host.CONTEXT, PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = RouteSupport.params(exchange);
        String key = parameters.remove("key");
        String spaceKey = parameters.remove("spaceKey");
        parameters.remove("os_username");
        for (HostPlugin plugin : host.getPlugins().values()) {
            for (Element module : plugin.modules("xhtml-macro")) {
                if (module.getAttribute("key").equals(key)) {
                    // Only the space key reaches the macro through this context; in Confluence the
                    // context also carries the page and output type being rendered.
                    ConversionContext context = () -> spaceKey;
                    RouteSupport.answer(exchange, 200, "text/html", macro(plugin, module.getAttribute("class")).execute(parameters, null, context));
                    return;
                }
            }
        }
        RouteSupport.answer(exchange, 404, "text/plain", "No plug-in declares the macro " + key);
    }

    /** The plug-in's bean of the macro's class, else a new one autowired from the plug-in's context. */
    private static Macro macro(HostPlugin plugin, String className) {
        try {
            Class<?> type = plugin.getContext().getClassLoader().loadClass(className);
            Object bean = plugin.getContext().getBeanProvider(type).getIfUnique();
            return (Macro) (bean != null ? bean : plugin.getContext().getAutowireCapableBeanFactory().createBean(type));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
