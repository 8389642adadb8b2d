// Confluence stand-in: one plug-in: its descriptor (atlassian-plugin.xml), its Spring context and its ActiveObjects.
package host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import host.ao.Database;
import host.ao.H2ActiveObjects;
import host.service.HostI18nResolver;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HostPlugin implements Plugin {
    private static final Logger log = LoggerFactory.getLogger(HostPlugin.class);

    private final String root;
    private final Element descriptor;
    private final PluginInformation information = new PluginInformation();
    private GenericXmlApplicationContext context;
    private H2ActiveObjects activeObjects;

    /** @param descriptorUrl an atlassian-plugin.xml; the jar or folder holding it is the plug-in's root */
    public HostPlugin(URL descriptorUrl) throws Exception {
        String url = descriptorUrl.toString();
        root = url.substring(0, url.length() - "atlassian-plugin.xml".length());
        try (InputStream in = descriptorUrl.openStream()) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        modules("plugin-info").forEach(info -> children(info, "version").forEach(v -> information.setVersion(v.getTextContent().trim())));
    }

    @Override
    public String getKey() {
        return descriptor.getAttribute("key");
    }

    public String getName() {
        return descriptor.getAttribute("name");
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    public ApplicationContext getContext() {
        return context;
    }

    /** The descriptor's modules of one kind, such as "rest", "ao" or "xhtml-macro". */
    public List<Element> modules(String type) {
        return children(descriptor, type);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (name == null || e.getTagName().equals(name))) {
                found.add(e);
            }
        }
        return found;
    }

    public static List<String> texts(Element parent, String name) {
        return children(parent, name).stream().map(e -> e.getTextContent().trim()).toList();
    }

    /** A resource of this plug-in, by its path inside the plug-in's jar or folder. */
    URL resource(String path) throws IOException {
        return new URL(root + path);
    }

    /**
     * Creates the plug-in's Spring context from its META-INF/spring/*.xml, under the host's services, with its own
     * ActiveObjects and I18nResolver; then runs its ActiveObjects upgrade tasks and migrates its entities.
     */
    public void start(ApplicationContext host, Database db) throws Exception {
        activeObjects = new H2ActiveObjects(db, String.format("AO_%06X_", getKey().hashCode() & 0xFFFFFF));
        context = new GenericXmlApplicationContext();
        context.setParent(host);
        context.setDisplayName(getKey());
        // Beans come only from these Spring files. The descriptor's <component> modules, which
        // Confluence's plug-in system turns into beans, are not read here.
        context.load(new PathMatchingResourcePatternResolver().getResources(root + "META-INF/spring/*.xml"));
        context.getBeanFactory().registerSingleton("activeObjects", activeObjects);
        context.getBeanFactory().registerSingleton("i18nResolver", new HostI18nResolver(i18n()));
        context.refresh();
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        List<Class<?>> entities = new ArrayList<>();
        ClassLoader loader = context.getClassLoader();
        for (Element ao : modules("ao")) {
            for (String name : texts(ao, "upgradeTask")) {
                Class<?> type = loader.loadClass(name);
                Object task = context.getBeanProvider(type).getIfAvailable();
                tasks.add((ActiveObjectsUpgradeTask) (task != null ? task : context.getAutowireCapableBeanFactory().createBean(type)));
            }
            for (String name : texts(ao, "entity")) {
                entities.add(loader.loadClass(name));
            }
        }
        activeObjects.upgrade(getKey(), tasks, entities);
    }

    public void stop() {
        if (context != null) {
            context.close();
        }
    }

    /** The texts of the descriptor's i18n resources (resource type="i18n", location a bundle name). */
    private Properties i18n() throws IOException {
        Properties texts = new Properties();
        for (Element resource : modules("resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                String path = resource.getAttribute("location").replace('.', '/') + ".properties";
                try (InputStream in = resource(path).openStream()) {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log.warn("{}: no i18n resource {}", getKey(), path);
                }
            }
        }
        return texts;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
