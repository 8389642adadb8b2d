/*
 * Hands the plugin's application properties to the shared base service and supplies its two
 * plugin-specific values: a fixed product reference key and the download path of the common web
 * resources.
 */
package com.velnezo.confluence.azure.service;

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
    return "azure-devops-confluence-integration";
  }

  @Override
  protected String getContextPath() {
    // The path follows the pluginKey:moduleKey form and reuses the reference key.
    return "/download/resources/azure-devops-confluence-integration:azure-common-resources";
  }

}
