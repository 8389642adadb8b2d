// Confluence stand-in: the site's application properties (base URL, version).
package host.service;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class HostApplicationProperties implements ApplicationProperties {
    /** The product version, the setting host.version (default 8.5.0): what the application update report reads. */
    public static final String VERSION = System.getProperty("host.version", "8.5.0");

    private final String baseUrl;

    public HostApplicationProperties(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // The URL mode is ignored, so RELATIVE modes also get the full base URL.
        return baseUrl;
    }

    public String getDisplayName() {
        return "Confluence";
    }
}
