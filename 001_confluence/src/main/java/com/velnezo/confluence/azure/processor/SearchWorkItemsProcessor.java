/*
 * Prepares the paginated work-item search view. canProcess requires an http(s) URL, an
 * organization and search text. Organization, project and host are then read straight from macro
 * parameters, not parsed from the link. For each configuration the token is used to load field
 * definitions. The first configuration that succeeds has its model rendered; the template pages
 * through results via the macro/search REST path. If every configuration fails or throws, the
 * no-token view is shown with the raw url parameter.
 */
package com.velnezo.confluence.azure.processor;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.AbstractLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.FieldsResponse;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.azure.utils.AzureMacroUtils;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SearchWorkItemsProcessor extends AbstractAzureLinkProcessor {

    @Inject
    protected SearchWorkItemsProcessor(final CacheableAzureRestClient azureRestClient,
                                       final AzureDevOpsSettingManager configurationService,
                                       final TemplateRenderer renderer,
                                       final I18nResolver i18nResolver,
                                       final WebResourceUrlProvider webResourceUrlProvider) {
        // An anonymous helper with an empty key path serves as linkHelper. This processor never
        // asks it for an id.
        super(azureRestClient, configurationService, renderer, i18nResolver, webResourceUrlProvider, new AbstractLinkHelper() {
            @Override
            public String getKeyPath() {
                return "";
            }
        });
    }

    public boolean canProcess(final Map<String, String> parameters) {
        final String url = getUrl(parameters);
        return url != null && url.startsWith("http") && StringUtils.isNotBlank(getOrganization(parameters))
                && StringUtils.isNotBlank(parameters.get("searchText"));
    }

    @Override
    protected String doProcess(final Map<String, String> parameters, final AzureConfigurationsHolder configurationsHolder) {
        // All parameters are reread on each pass. The loop exits at the first configuration whose
        // field lookup returns non-null, by returning the rendered view.
        for (final AzureConfiguration configuration : configurationsHolder.getConfigurations()) {
            log.debug("Search work items using: {}", configuration);
            try {
                final String url = getUrl(parameters);
                final boolean hideHeader = Boolean.parseBoolean(parameters.get("hideHeader"));
                // -1 and 10 are the fallbacks passed for itemsCount and recordsPerPage.
                final int limit = AzureMacroUtils.getIntegerValue(parameters, "itemsCount", -1);
                final int recordsPerPage = AzureMacroUtils.getIntegerValue(parameters, "recordsPerPage", 10);
                final String organizationID = getOrganization(parameters);
                final String projectName = getProject(parameters);
                final String searchText = parameters.get("searchText");
                final Map<String, Object> model = new HashMap<>();
                final Set<String> fieldsToDisplay = AzureMacroUtils.getFieldsToDisplay(parameters);
                final String token = configuration.getAuthorization().getPersonalAccessToken();
                // A null field map marks this token as unusable, so the next configuration is
                // tried.
                final Map<String, FieldsResponse.Field> allFields = AzureMacroUtils.getAllFields(azureRestClient, url, token,
                        organizationID, projectName, null);
                if (allFields == null) {
                    continue;
                }
                model.put("url", url);
                model.put("searchText", searchText);
                model.put("limit", limit);
                model.put("organization", organizationID);
                model.put("project", projectName);
                model.put("fieldsToDisplay", fieldsToDisplay);
                model.put("allFields", allFields);
                model.put("hideHeader", hideHeader);
                model.put("recordsPerPage", recordsPerPage);
                model.put("baseUrl", getBaseUrl());
                model.put("macro", "search");
                model.put("spaceKey", parameters.get("spaceKey"));
                model.put("macroName", i18nResolver.getText("azure-devops-confluence-integration.azure-devops-search-work-items.label"));
                // A new random UUID is generated on every render, so two rendered instances never
                // share an id.
                model.put("uuid", UUID.randomUUID().toString());
                // The browser requests further pages from this plugin endpoint under the
                // Confluence base URL.
                model.put("paginationUrl", getBaseUrl() + "/rest/azure-devops/1.0/macro/search");
                return render(model, "templates/mwf-ado-paginated-work-items.vm");
            } catch (Exception ex) {
                log.warn("Can not process search work items using configuration: {}, message: {}", configuration, ex.getMessage(), ex);
            }
        }
        // This is reached when there are no configurations, or every one returned null fields or
        // threw. getOrDefault shows "Unknown" only when the url key is absent.
        return renderNoToken(parameters.getOrDefault("url", "Unknown"));
    }

    /**
     * Both host getters return the whole url parameter as given, rather than a value derived from
     * a link.
     */
    @Override
    public String getAzureHostUrl(final Map<String, String> parameters) {
        return getUrl(parameters);
    }

    @Override
    public String getAzureOriginalHostUrl(final Map<String, String> parameters) {
        return getUrl(parameters);
    }

    @Override
    public String getOrganization(final Map<String, String> parameters) {
        return parameters.get("organization");
    }

    @Override
    public String getProject(final Map<String, String> parameters) {
        return parameters.get("project");
    }
}
