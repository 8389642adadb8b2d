/*
 * Renders an Azure DevOps query link either as a paginated work-item table or, when showOnlyCount
 * is set, as just the item count. doProcess reads display options from the macro parameters,
 * parses the host, organization, project and query ID from the URL, and fills a model shared by
 * both modes. Count mode asks the client for the count with each configuration's token in turn and
 * falls back to renderNoToken if none answers. Table mode fetches only field definitions, with a
 * default set as fallback, and passes a pagination REST URL and a uuid to the template without
 * fetching work items here. Both modes render mwf-ado-paginated-work-items.vm.
 */
package com.velnezo.confluence.azure.processor;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.QueryLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.FieldsResponse;
import com.velnezo.confluence.azure.model.QueryCountResponse;
import com.velnezo.confluence.azure.model.QueryRequest;
import com.velnezo.confluence.azure.rest.WorkItemFieldsController;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.azure.utils.AzureMacroUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class QueryLinkProcessor extends AbstractAzureLinkProcessor {

    /**
     * This processor injects the cacheable client variant, unlike the pipeline processor.
     */
    @Inject
	public QueryLinkProcessor(CacheableAzureRestClient azureRestClient,
                              AzureDevOpsSettingManager configurationService,
                              TemplateRenderer renderer,
                              I18nResolver i18nResolver,
                              WebResourceUrlProvider webResourceUrlProvider) {
		super(azureRestClient,
              configurationService,
              renderer,
              i18nResolver,
              webResourceUrlProvider,
              new QueryLinkHelper());
	}

    @Override
    protected String doProcess(Map<String, String> parameters, AzureConfigurationsHolder configurationsHolder) {
        final String url = getUrl(parameters);
        // parseBoolean returns false for a missing parameter or any text other than "true"
        // (case-insensitive).
        final boolean showOnlyCount = Boolean.parseBoolean(parameters.get("showOnlyCount"));
        final boolean hideHeader = Boolean.parseBoolean(parameters.get("hideHeader"));
        // itemsCount defaults to -1, and any value of zero or below later becomes a null limit in
        // the request. recordsPerPage defaults to 10.
        final int limit = AzureMacroUtils.getIntegerValue(parameters, "itemsCount", -1);
        final int recordsPerPage = AzureMacroUtils.getIntegerValue(parameters, "recordsPerPage", 10);
        // These calls go straight to linkHelper; the base-class getters would give the same
        // values, since they wrap these calls.
        final String azureBaseUrl = linkHelper.getBaseUrl(url);
        final String organizationID = linkHelper.getOrganizationID(url);
        final String projectName = linkHelper.getProjectName(url);
        final String queryId = linkHelper.getId(url);

        final Map<String, Object> model = new HashMap<>();
        model.put("showOnlyCount", showOnlyCount);
        model.put("hideHeader", hideHeader);
        model.put("url", url);
        model.put("limit", limit);
        model.put("recordsPerPage", recordsPerPage);
        model.put("baseUrl", getBaseUrl());
        model.put("macro", "query");
        model.put("spaceKey", parameters.get("spaceKey"));
        model.put("macroName", i18nResolver.getText("azure-devops-confluence-integration.azure-devops-query-link.label"));
        // A fresh random value is generated on each render, so two query macros on one page get
        // different identifiers.
        model.put("uuid", UUID.randomUUID().toString());
        model.put("paginationUrl", getBaseUrl() + "/rest/azure-devops/1.0/macro/query");
        if (showOnlyCount) {
            // Only a positive limit is sent: itemsCount=25 sends 25, while the default -1 sends
            // null.
            QueryRequest request = new QueryRequest(organizationID, projectName, queryId,
                    limit > 0 ? limit : null);
            QueryCountResponse response = null;
            AzureConfiguration configuration = null;
            // The loop records which configuration answered; exceptions are logged, and the next
            // token is tried.
            for (AzureConfiguration currentConfiguration : configurationsHolder.getConfigurations()) {
                log.debug("Get query items using: {}", currentConfiguration);
                try {
                    response = azureRestClient.getQueryWorkItemsCount(azureBaseUrl,
                            currentConfiguration.getAuthorization().getPersonalAccessToken(),
                            request);
                    if (response != null) {
                        configuration = currentConfiguration;
                        break;
                    }
                } catch (Exception e) {
                    log.error("Can not get query work items using configurations: {}, message: {}",
                            currentConfiguration, e.getMessage(), e);
                }
            }
            log.debug("URL: {}, response: {}", url, response);

            // if we don't get a response it means request was failed but PAT is set
            if (response == null || configuration == null) {
                log.debug("if we don't get a response it means request was failed but PAT is set");
                return renderNoToken(url);
            }

            // Empty lists are supplied so the template finds the same keys in both modes.
            model.put("itemsCount", response.getCount());
            model.put("workItems", Collections.emptyList());
            model.put("fieldsToDisplay", Collections.emptyList());
            model.put("allFields", Collections.emptyList());
            model.put("name", response.getName());
        } else {
            final Set<String> fieldsToDisplay = AzureMacroUtils.getFieldsToDisplay(parameters);
            Map<String, FieldsResponse.Field> allFields = null;
            // The loop stops at the first non-null field map, and a failing token is logged and
            // skipped.
            for (AzureConfiguration currentConfiguration : configurationsHolder.getConfigurations()) {
                log.debug("Get query items using {} configuration", currentConfiguration.getLevel());
                try {
                    String token = currentConfiguration.getAuthorization().getPersonalAccessToken();
                    allFields = AzureMacroUtils.getAllFields(azureRestClient, azureBaseUrl, token, organizationID, projectName, null);
                    if (allFields != null) {
                        break;
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            log.debug("URL: {}, response: {}", url, allFields);
            model.put("fieldsToDisplay", fieldsToDisplay);
            // If no token yields fields, the default parameters are used and the table still
            // renders. Unlike count mode, this path never falls back to renderNoToken.
            model.put("allFields", allFields == null ? WorkItemFieldsController.DEFAULT_PARAMETERS : allFields);
        }

        return render(model, "templates/mwf-ado-paginated-work-items.vm");
    }

}
