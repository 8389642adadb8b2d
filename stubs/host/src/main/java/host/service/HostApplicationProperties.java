// Confluence stand-in: the site's application properties (base URL, version).
package host.service;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class HostApplicationProperties implements ApplicationProperties {
    public static final String VERSION = "8.5.0";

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
        return baseUrl;
    }

    public String getDisplayName() {
        return "Confluence";
    }
}
