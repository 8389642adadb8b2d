package com.velnezo.service.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the plug-in (its key) and where its web resources are served, for pages that link to it.
 */
public abstract class AbstractAtlassianPluginService {
    private final ApplicationProperties applicationProperties;

    public AbstractAtlassianPluginService(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    protected abstract String getReferenceProduct();

    protected abstract String getContextPath();

    /**
     * Insertion order is kept, so referenceProduct always comes before resourcesUrl.
     */
    public Map<String, Object> getPluginInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("referenceProduct", getReferenceProduct());
        // Plain concatenation with nothing inserted between the parts, so getContextPath must
        // bring its own leading slash.
        info.put("resourcesUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + getContextPath());
        return info;
    }
}
