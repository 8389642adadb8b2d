package com.velnezo.confluence.common.context;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.core.env.Environment;

/**
 * Picks resources for dev or production UI, based on environment flags and the resource's useInDev
 * parameter.
 */
public class IsMwfDevCondition implements UrlReadingCondition {
    private boolean isDevMode = false;
    private boolean useLocalUserExperience = false;
    private boolean useInDev = false;

    @Inject
    public IsMwfDevCondition(Environment environment) {
        isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
        useLocalUserExperience = environment.getProperty("velnezo.dev.local.ui", Boolean.class, false);
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        final String param = params.get("useInDev");
        // Only the exact string "true" enables useInDev; missing or other values mean false.
        this.useInDev = param != null && param.equals("true");
    }

    @Override
    public void addToUrl(UrlBuilder builder) {

    }

    @Override
    public boolean shouldDisplay(QueryParams params) {
        // With both dev flags set, only useInDev resources show; otherwise only the others do, so
        // each resource appears in one mode.
        if (isDevMode && useLocalUserExperience) {
            return this.useInDev;
        } else {
            return !this.useInDev;
        }
    }
}
