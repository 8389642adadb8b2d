/*
 * Supplies the product key and logo resource path that the inherited Atlassian plugin service
 * combines with the injected application properties.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.velnezo.service.impl.AbstractAtlassianPluginService;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AtlassianPluginService extends AbstractAtlassianPluginService {

    @Inject
    public AtlassianPluginService(@ComponentImport ApplicationProperties applicationProperties) {
        super(applicationProperties);
    }

    @Override
    protected String getReferenceProduct() {
        return "confluence-microsoft-teams-connector";
    }

    @Override
    protected String getContextPath() {
        // Path of the plugin's logos web resource under the download/resources endpoint, given
        // relative to the context.
        return "/download/resources/confluence-microsoft-teams-connector:logos-resources";
    }
}
