/*
 * Acts as a web-fragment condition that switches between two sets of UI resources. Fragments
 * configured with useInDev="true" show only when both the dev-mode and local-UI properties are
 * true. All other fragments show only when that combination is off.
 */
package com.velnezo.confluence.microsoftteams.notifier.context;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

public class IsMwfDevCondition implements Condition {

    @Value("#{new Boolean('${velnezo.dev.mode:false}')}")
    private boolean isDevMode = false;

    @Value("#{new Boolean('${velnezo.dev.local.ui:false}')}")
    private boolean useLocalUserExperience = false;

    private boolean useInDev = false;

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // A missing parameter, or any value other than "true", counts as false.
        String param = params.get("useInDev");
        useInDev = param != null && param.equals("true");
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // the logic is to show local resources in dev mode when useLocalUserExperience is true
        //  OR hide them otherwise
        if (isDevMode && useLocalUserExperience) {
            return useInDev;
        } else {
            return !useInDev;
        }
    }
}
