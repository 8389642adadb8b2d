/*
 * Decides whether a web item is shown by combining two environment flags, read once in the
 * constructor, with the item's "useInDev" parameter set in init; shouldDisplay sees useInDev as
 * false until init runs.
 */
package com.velnezo.confluence.azure.context;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class IsMwfDevCondition implements Condition {
    private boolean isDevMode = false;
    private boolean useLocalUserExperience = false;
    private boolean useInDev = false;

    @Autowired
    public IsMwfDevCondition(Environment environment) {
        // Absent properties default to false, so only items without useInDev are shown.
        this.isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
        this.useLocalUserExperience = environment.getProperty("velnezo.dev.local.ui", Boolean.class, false);
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
        String param = params.get("useInDev");
        // Any value but exactly "true", including "TRUE" or a missing parameter, leaves the flag
        // false.
        this.useInDev = (param != null && param.equals("true"));
    }

    // With the local dev UI enabled only "useInDev" items are shown; otherwise only the others.
    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Both flags are required; dev mode alone still shows only the other items.
        if (isDevMode && useLocalUserExperience) return useInDev;
        return ! useInDev;
    }
}
