package com.velnezo.rest;

import com.velnezo.service.impl.AbstractAtlassianPluginService;

import jakarta.ws.rs.GET;

import java.util.Map;

/**
 * Answers what a page needs to offer this vendor's other plug-ins: this plug-in, the plug-ins
 * offered (an i18n value) and the current user.
 */
public abstract class AbstractCrossSellController {
    protected final AbstractAtlassianPluginService atlassianPluginService;

    public AbstractCrossSellController(AbstractAtlassianPluginService atlassianPluginService) {
        this.atlassianPluginService = atlassianPluginService;
    }

    protected abstract String getCrossSellValue();

    protected abstract String getUserKey();

    @GET
    public Map<String, Object> get() {
        // The map from getPluginInfo is written into, so it must be mutable; the two entries
        // replace any of the same names.
        Map<String, Object> result = atlassianPluginService.getPluginInfo();
        result.put("crossSellPlugins", getCrossSellValue());
        result.put("userKey", getUserKey());
        return result;
    }
}
