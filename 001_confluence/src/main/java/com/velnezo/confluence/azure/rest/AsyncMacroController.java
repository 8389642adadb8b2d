/*
 * Serves two POST endpoints that turn a macro request into rendered HTML for one page of Azure
 * DevOps work items. One runs a saved query named by a link; the other runs a text search. Each
 * asks the setting manager for the configurations matching the base URL, organization and space
 * key. It tries them in order with their personal access tokens and keeps the first one whose
 * client call returns a non-null response. The work items, field definitions and global date-time
 * format go into a model map rendered through the template renderer, returned with the page and
 * total; if no configuration succeeds, a RuntimeException naming the URL is thrown.
 */
package com.velnezo.confluence.azure.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.azure.component.AzureRestClient;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.QueryLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureDateTimeFormat;
import com.velnezo.confluence.azure.model.FieldsResponse;
import com.velnezo.confluence.azure.model.PaginationMacroResponse;
import com.velnezo.confluence.azure.model.QueryMacroRequest;
import com.velnezo.confluence.azure.model.QueryRequest;
import com.velnezo.confluence.azure.model.QueryResponse;
import com.velnezo.confluence.azure.model.SearchConfigurationParameters;
import com.velnezo.confluence.azure.model.SearchMacroRequest;
import com.velnezo.confluence.azure.model.SearchRequest;
import com.velnezo.confluence.azure.model.SearchResponse;
import com.velnezo.confluence.azure.model.WorkItemResponse;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.azure.utils.AzureMacroUtils;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Path("/macro")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Slf4j
@Component
public class AsyncMacroController {

    /**
     * Declared as the base client type, although the constructor always receives a
     * CacheableAzureRestClient; the same instance is also handed to AzureMacroUtils.getAllFields.
     */
    public final AzureRestClient azureRestClient;
    protected final TemplateRenderer renderer;
    private final AzureDevOpsSettingManager settingManager;

    @Inject
    public AsyncMacroController(final AzureDevOpsSettingManager settingManager,
                                final CacheableAzureRestClient azureRestClient,
                                 @ComponentImport TemplateRenderer renderer) {
        this.settingManager = settingManager;
        this.azureRestClient = azureRestClient;
        this.renderer = renderer;
    }

    @POST
    @Path("/query")
    public PaginationMacroResponse query(QueryMacroRequest queryMacroRequest) {
        String url = queryMacroRequest.getUrl();
        final QueryLinkHelper linkHelper = new QueryLinkHelper();
        final String azureBaseUrl = linkHelper.getBaseUrl(url);
        final List<String> fieldsToDisplay = queryMacroRequest.getFieldsToDisplay();
        // Blank field names are removed in place from the request's own list, so that list has to
        // be mutable; the cleaned list is what the template receives.
        fieldsToDisplay.removeIf(StringUtils::isBlank);
        final String organizationID = linkHelper.getOrganizationID(url);
        final String projectName = linkHelper.getProjectName(url);
        final String queryId = linkHelper.getId(url);
        final QueryRequest request = new QueryRequest(organizationID, projectName, queryId, queryMacroRequest.getLimit(),
                queryMacroRequest.getPage(), queryMacroRequest.getRecordsPerPage());
        final SearchConfigurationParameters searchConfigurationParameters =
                new SearchConfigurationParameters(linkHelper.getOriginalBaseUrl(url), organizationID, queryMacroRequest.getSpaceKey());
        QueryResponse response = null;
        AzureConfiguration configuration = null;
        // Configurations are tried in the order the setting manager returns them. A null response
        // or an exception, which is only logged, moves on to the next one. The first non-null
        // response ends the loop and fixes which token is used further down.
        for (AzureConfiguration currentConfiguration : settingManager.get(searchConfigurationParameters).getConfigurations()) {
            log.debug("Get query items using: {}", currentConfiguration);
            try {
                response = azureRestClient.getQuery(azureBaseUrl, currentConfiguration.getAuthorization().getPersonalAccessToken(), request);
                if (response == null) {
                    continue;
                }
                configuration = currentConfiguration;
                break;
            } catch (Exception e) {
                log.error("Can not get query using configuration: {}, message: {}", currentConfiguration, e.getMessage(), e);
            }
        }
        log.debug("URL: {}, response: {}", url, response);
        // Both are still null when no configurations were returned or none produced a response, so
        // the request fails with the link in the message instead of rendering an empty table.
        if (response == null || configuration == null) { //if we don't get a response it means request was failed but PAT is set
            log.debug("if we don't get a response it means request was failed but PAT is set");
            throw new RuntimeException("Invalid token: " + url);
        }
        final Map<String, Object> model = new HashMap<>();
        model.put("name", response.getName());
        model.put("url", url);
        final List<WorkItemResponse> workItemResponses = response.getWorkItems();
        final String token = configuration.getAuthorization().getPersonalAccessToken();
        // Field definitions are fetched with the same token that loaded the query. Unlike the loop
        // above, a failure here is not caught and propagates out of the endpoint.
        final Map<String, FieldsResponse.Field> allFields = AzureMacroUtils.getAllFields(azureRestClient, azureBaseUrl,
                token, organizationID, projectName, WorkItemFieldsController.DEFAULT_PARAMETERS);
        List<Map<String, Object>> workItems = workItemResponses.stream()
                .map(AzureMacroUtils::workItemToModel)
                .collect(Collectors.toList());
        // A global setting with no date-time format falls back to NONE, so the template always
        // receives a non-null value.
        final AzureDateTimeFormat dateTimeFormat = Optional.ofNullable(settingManager.getGlobalSettings().getDateTimeFormat()).orElse(AzureDateTimeFormat.NONE);
        model.put("workItems", workItems);
        model.put("fieldsToDisplay", fieldsToDisplay);
        model.put("allFields", allFields);
        model.put("dateTimeFormat", dateTimeFormat);
        // The page is echoed from the request and the total comes from the query response, while
        // the HTML covers only the items this response returned.
        return new PaginationMacroResponse(queryMacroRequest.getPage(), response.getTotal(),
                AzureMacroUtils.render(renderer, model, "templates/mwf-ado-work-items-content.vm"));
    }

    @POST
    @Path("/search")
    public PaginationMacroResponse search(SearchMacroRequest searchMacroRequest) {
        final String azureBaseurl = searchMacroRequest.getUrl();
        final String organization = searchMacroRequest.getOrganization();
        final String project = searchMacroRequest.getProject();
        final String searchText = searchMacroRequest.getSearchText();
        final Integer limit = searchMacroRequest.getLimit();
        SearchConfigurationParameters configurationParameters =
                new SearchConfigurationParameters(azureBaseurl, organization, searchMacroRequest.getSpaceKey());
        for(AzureConfiguration configuration : settingManager.get(configurationParameters).getConfigurations()) {
            log.debug("Search work items using: {}", configuration);
            final List<String> fieldsToDisplay = searchMacroRequest.getFieldsToDisplay();
            fieldsToDisplay.removeIf(StringUtils::isBlank);
            // single quotes are doubled so the values stay inside the WIQL string literals
            final String projectCondition = StringUtils.isBlank(project)
                    ? ""
                    : String.format("and [System.TeamProject] = '%1$s'", StringUtils.replace(project, "'", "''"));
            // With search text it's ready and project Ops, the text becomes it''s ready and the
            // condition becomes and [System.TeamProject] = 'Ops', giving contains words 'it''s
            // ready' for both fields followed by that condition and the ordering; a blank project
            // leaves only an extra space before order by.
            final String query =
                    String.format("select [System.Id] from WorkItems where ([System.Title] contains words '%1$s' or [System.Description] contains words '%1$s') %2$s order by [System.ChangedDate] desc",
                            StringUtils.replace(searchText, "'", "''"),
                            projectCondition);
            // The project is passed separately as well as inside the query text, together with the
            // limit and the paging values from the request.
            final SearchRequest request = new SearchRequest(organization, project, query, limit, searchMacroRequest.getPage(), searchMacroRequest.getRecordsPerPage());
            try {
                SearchResponse response = azureRestClient.searchItems(azureBaseurl,
                        configuration.getAuthorization().getPersonalAccessToken(), request);
                log.debug("URL: {}, response: {}", azureBaseurl, response);
                // A null response counts as a failed attempt, and the next configuration is tried.
                if (response == null) {
                    continue;
                }
                final Map<String, Object> model = new HashMap<>();
                model.put("url", azureBaseurl);

                final List<WorkItemResponse> workItemResponses = response.getWorkItems();
                final String token = configuration.getAuthorization().getPersonalAccessToken();
                final Map<String, FieldsResponse.Field> allFields = AzureMacroUtils.getAllFields(azureRestClient, azureBaseurl,
                        token, organization, project, WorkItemFieldsController.DEFAULT_PARAMETERS);
                List<Map<String, Object>> workItems = workItemResponses.stream()
                        .map(AzureMacroUtils::workItemToModel)
                        .collect(Collectors.toList());
                final AzureDateTimeFormat dateTimeFormat = Optional.ofNullable(settingManager.getGlobalSettings().getDateTimeFormat()).orElse(AzureDateTimeFormat.NONE);
                model.put("workItems", workItems);
                model.put("fieldsToDisplay", fieldsToDisplay);
                model.put("allFields", allFields);
                model.put("organization", organization);
                model.put("project", project);
                model.put("searchText", searchText);
                model.put("dateTimeFormat", dateTimeFormat);
                String html = null;
                // A total of zero or less selects the empty-search template, which receives the
                // same model, including organization, project and search text.
                if (response.getTotal() > 0) {
                    html = AzureMacroUtils.render(renderer, model, "templates/mwf-ado-work-items-content.vm");
                } else {
                    html = AzureMacroUtils.render(renderer, model, "templates/mwf-ado-empty-search.vm");
                }
                return new PaginationMacroResponse(searchMacroRequest.getPage(), response.getTotal(), html);
            } catch (Exception e) {
                // Only a warning; the loop continues, so one bad token or a rendering error does
                // not stop the remaining configurations from being tried.
                log.warn("Can not search work items using configuration: {}, message: {}", configuration, e.getMessage(), e);
            }
        }
        // Reached only when no configuration produced a rendered response, including when the
        // setting manager supplied no configurations at all.
        log.debug("if we don't get a response it means request was failed but PAT is set");
        throw new RuntimeException("Invalid token: " + searchMacroRequest.getUrl());
    }
}
