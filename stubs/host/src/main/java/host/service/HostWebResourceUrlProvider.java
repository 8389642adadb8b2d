// Confluence stand-in: the base URL for web resources and links, under either of the two packages' types.
package host.service;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;

public class HostWebResourceUrlProvider implements WebResourceUrlProvider {
    private final String baseUrl;

    public HostWebResourceUrlProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    @Override
    public String getBaseUrl(com.atlassian.plugin.webresource.UrlMode urlMode) {
        return baseUrl;
    }
}
