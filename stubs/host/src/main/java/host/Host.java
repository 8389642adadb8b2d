// Confluence stand-in: the host program: one HTTP server under /confluence, the site, the host services and the plug-ins.
package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import host.ao.Database;
import host.service.EventBus;
import host.service.HostApplicationProperties;
import host.service.BandanaSeed;
import host.service.FileMigrationGateway;
import host.service.HostBandanaManager;
import host.service.HostCacheManager;
import host.service.HostContentPermissionManager;
import host.service.HostLocales;
import host.service.HostPageManager;
import host.service.HostPermissionManager;
import host.service.HostPluginAccessor;
import host.service.HostPluginSettingsFactory;
import host.service.HostSpaceManager;
import host.service.HostTemplateRenderer;
import host.service.HostTransactionTemplate;
import host.service.HostUserAccessor;
import host.service.HostUserManager;
import host.service.HostWebResourceUrlProvider;
import host.service.NoLicenseManager;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

public class Host {
    public static final String CONTEXT = "/confluence";
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    /** Jersey warns that each resource bean registered as an instance is no provider; it is served as a resource. */
    private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    static {
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
    }

    private final Site site;
    private final Database db;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final GenericApplicationContext services = new GenericApplicationContext();
    private final EventBus.Publisher eventPublisher = new EventBus.Publisher();
    private final EventBus.PluginEvents pluginEvents = new EventBus.PluginEvents();
    private final HostPluginAccessor pluginAccessor = new HostPluginAccessor();
    private final Map<String, HostPlugin> plugins = new LinkedHashMap<>();
    private final List<JdkHttpHandlerContainer> containers = new ArrayList<>();
    private volatile boolean started;

    /** A request's acting user: the header X-Remote-User, else the parameter os_username, else anonymous. */
    private final Filter actingUser = new Filter() {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            String name = exchange.getRequestHeaders().getFirst("X-Remote-User");
            // Confluence signs a user in only after a password or session check. Here the name
            // alone, from the header or parameter, makes the acting user.
            AuthenticatedUserThreadLocal.set(site.user(name != null ? name : RouteSupport.query(exchange).get("os_username")));
            try {
                chain.doFilter(exchange);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }

        @Override
        public String description() {
            return "acting user";
        }
    };

    /** @param port 0 for any free port */
    public Host(int port, String dbUrl, Site site) throws IOException {
        this.site = site;
        this.db = new Database(dbUrl);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        baseUrl = "http://localhost:" + server.getAddress().getPort() + CONTEXT;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Site getSite() {
        return site;
    }

    public Map<String, HostPlugin> getPlugins() {
        return plugins;
    }

    public EventBus.Publisher getEventPublisher() {
        return eventPublisher;
    }

    /** Serves a route under /confluence, with the acting user set for each request. */
    public HttpContext route(String path, HttpHandler handler) {
        HttpContext context = server.createContext(CONTEXT + path, handler);
        context.getFilters().add(actingUser);
        return context;
    }

    /** Starts the host services, each plug-in on the class path, the HTTP server; then tells the plug-ins they started. */
    public void start() throws Exception {
        registerServices();
        services.refresh();
        // Plug-ins come only from atlassian-plugin.xml files on the host's class path, not from
        // jars installed into Confluence's plug-in store.
        for (URL descriptor : Collections.list(Host.class.getClassLoader().getResources("atlassian-plugin.xml"))) {
            HostPlugin plugin = new HostPlugin(descriptor);
            try {
                plugin.start(services, db);
                plugins.put(plugin.getKey(), plugin);
                pluginAccessor.enable(plugin);
                log.info("Loaded plug-in {} ({} {}) from {}", plugin.getKey(), plugin.getName(), plugin.getPluginInformation().getVersion(), descriptor);
                for (Element module : plugin.modules(null)) {
                    if (!module.getTagName().equals("plugin-info")) {
                        log.info("  module <{}> {}", module.getTagName(), module.hasAttribute("key") ? module.getAttribute("key") : module.getAttribute("name"));
                    }
                }
                plugin.modules("rest").forEach(rest -> serveRest(plugin, rest));
            } catch (Exception e) {
                log.error("Plug-in {} from {} failed to start and stays disabled", plugin.getKey(), descriptor, e);
                plugin.stop();
            }
        }
        MacroRoute.serve(this);
        ActionRoute.serve(this);
        ResourceRoute.serve(this);
        MigrationRoute.serve(this, services.getBean(FileMigrationGateway.class));
        server.start();
        started = true;
        for (HostPlugin plugin : plugins.values()) {
            plugin.getContext().getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
            pluginEvents.broadcast(new PluginEnabledEvent(plugin));
        }
        log.info("Confluence stand-in ready at {} with {} plug-in(s): {}", baseUrl, plugins.size(), plugins.keySet());
    }

    public void stop() {
        log.info("Stopping the Confluence stand-in");
        for (HostPlugin plugin : plugins.values()) {
            plugin.getContext().getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
        }
        if (started) {
            server.stop(0);
        }
        executor.shutdownNow();
        containers.forEach(c -> c.getApplicationHandler().onShutdown(c));
        plugins.values().forEach(HostPlugin::stop);
        services.close();
        db.close();
    }

    private void registerServices() {
        var beans = services.getBeanFactory();
        beans.registerSingleton("site", site);
        beans.registerSingleton("permissionManager", new HostPermissionManager(site));
        beans.registerSingleton("spaceManager", new HostSpaceManager(site));
        beans.registerSingleton("userAccessor", new HostUserAccessor(site));
        beans.registerSingleton("salUserManager", new HostUserManager(site, baseUrl));
        beans.registerSingleton("pluginLicenseManager", new NoLicenseManager());
        beans.registerSingleton("pluginSettingsFactory", new HostPluginSettingsFactory());
        beans.registerSingleton("applicationProperties", new HostApplicationProperties(baseUrl));
        beans.registerSingleton("webResourceUrlProvider", new HostWebResourceUrlProvider(baseUrl));
        beans.registerSingleton("cacheManager", new HostCacheManager());
        beans.registerSingleton("transactionTemplate", new HostTransactionTemplate(db));
        beans.registerSingleton("templateRenderer", new HostTemplateRenderer());
        beans.registerSingleton("eventPublisher", eventPublisher);
        beans.registerSingleton("pluginEventManager", pluginEvents);
        beans.registerSingleton("pluginAccessor", pluginAccessor);
        beans.registerSingleton("localeManager", new HostLocales.Locales());
        beans.registerSingleton("timeZoneManager", new HostLocales.TimeZones());
        HostContentPermissionManager restrictions = new HostContentPermissionManager();
        beans.registerSingleton("contentPermissionManager", restrictions);
        beans.registerSingleton("bandanaManager", BandanaSeed.seed(new HostBandanaManager(), System.getProperty("host.bandana")));
        HostPageManager pages = new HostPageManager();
        beans.registerSingleton("pageManager", pages);
        host.content.ContentRoutes.register(this, beans, pages, restrictions);
        host.scheduler.HostScheduler.register(this, beans);
        beans.registerSingleton("appCloudMigrationGateway", new FileMigrationGateway(java.nio.file.Path.of(System.getProperty("host.migration", "data/migration"))));
    }

    /**
     * A rest module (attributes path and version; package elements) serves the plug-in's @Path beans of those packages
     * at /confluence/rest/path/version, to signed-in users.
     */
    private void serveRest(HostPlugin plugin, Element rest) {
        List<String> packages = HostPlugin.texts(rest, "package");
        ApplicationContext context = plugin.getContext();
        ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(new Failures())
                .property(ServerProperties.WADL_FEATURE_DISABLE, true);
        List<String> resources = new ArrayList<>();
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> found = context.getType(name);
            Class<?> type = found == null ? null : ClassUtils.getUserClass(found);
            if (type != null && AnnotatedElementUtils.hasAnnotation(type, Path.class)
                    && packages.stream().anyMatch(p -> type.getName().startsWith(p + "."))) {
                config.registerInstances(context.getBean(name));
                resources.add(type.getSimpleName());
            }
        }
        String path = "/rest/" + strip(rest.getAttribute("path")) + "/" + strip(rest.getAttribute("version"));
        JdkHttpHandlerContainer container = ContainerFactory.createContainer(JdkHttpHandlerContainer.class, config);
        container.getApplicationHandler().onStartup(container);
        containers.add(container);
        // As Confluence's REST layer: only a resource marked anonymous-allowed (none here is) answers an anonymous caller.
        route(path, exchange -> {
            if (AuthenticatedUserThreadLocal.get() == null) {
                RouteSupport.answer(exchange, 401, "text/plain", "Log in first (X-Remote-User or os_username)");
            } else {
                container.handle(exchange);
            }
        });
        log.info("  REST {}{} serves {}", CONTEXT, path, resources);
    }

    /** As Confluence's REST layer: an exception a resource lets out answers 500 with its message. */
    private static final class Failures implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception e) {
            if (e instanceof WebApplicationException w) {
                return w.getResponse();
            }
            log.warn("REST call failed: {}", e.toString());
            log.debug("REST call failed", e);
            return Response.serverError().type(MediaType.APPLICATION_JSON).entity(Map.of("status-code", 500, "message", String.valueOf(e.getMessage()))).build();
        }
    }

    private static String strip(String segment) {
        return segment.replaceAll("^/+|/+$", "");
    }
}
