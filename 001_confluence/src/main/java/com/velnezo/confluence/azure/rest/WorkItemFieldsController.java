/*
 * Serves a POST endpoint that lists the work-item fields a macro or link can show, and falls back
 * to a fixed set of four common fields whenever input is missing or anything fails. getFields
 * finds the Azure host and organization in one of two ways: through SearchWorkItemsProcessor for
 * the search macro key, or through the link helper for the request key applied to its url
 * parameter. It then loads the configurations stored for that host, organization and space, and
 * tries each in turn through doGetFields. doGetFields calls the cacheable REST client with that
 * configuration's personal access token.
 */
package com.velnezo.confluence.azure.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.confluence.azure.component.AzureRestClient;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.AbstractLinkHelper;
import com.velnezo.confluence.azure.link.AzureLinkHelper;
import com.velnezo.confluence.azure.link.DelegateWorkItemLinkHelper;
import com.velnezo.confluence.azure.link.QueryLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.FieldsResponse;
import com.velnezo.confluence.azure.model.FieldsResponse.Field;
import com.velnezo.confluence.azure.model.GeneralRequest;
import com.velnezo.confluence.azure.model.SearchConfigurationParameters;
import com.velnezo.confluence.azure.processor.SearchWorkItemsProcessor;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.common.service.MacroConfigurationService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Path("/work-items")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON})
@Component
public class WorkItemFieldsController {

    // Key of the search macro; unlike the link keys, its host and organization come from request
    // parameters through SearchWorkItemsProcessor rather than from a url.
    public static final String SEARCH_WORK_ITEMS_LINK = "azure-devops-search-work-items";
    public static final String WORK_ITEM_ID = "System.Id";

    // Accepted request keys, each mapped to the helper that parses urls of that kind; a key absent
    // here makes getFields return the defaults at once. The search entry is only asked containsKey
    // here, never to parse a url.
    public static final Map<String, AzureLinkHelper> LINK_HELPERS = new LinkedHashMap<String, AzureLinkHelper>() {{
        put("azure-devops-query-link", new QueryLinkHelper());
        put("azure-devops-work-item-link", new DelegateWorkItemLinkHelper());
        put("azure-devops-link", new DelegateWorkItemLinkHelper());
        put(SEARCH_WORK_ITEMS_LINK, new AbstractLinkHelper() {
            @Override
            public String getKeyPath() {
                return "";
            }
        });
    }};

    // Fallback answer keyed by reference name, in insertion order so the four fields come back as
    // listed; the same map instance is returned every time.
    public static final Map<String, Field> DEFAULT_PARAMETERS = new LinkedHashMap<String, Field>() {{
        put("System.WorkItemType", new Field("System.WorkItemType", "Work Item Type"));
        put("System.Title", new Field("System.Title", "Title"));
        put("System.State", new Field("System.State", "State"));
        put("System.AssignedTo", new Field("System.AssignedTo", "Assigned To"));
    }};

    private final AzureRestClient azureRestClient;
    private final MacroConfigurationService<AzureConfigurationsHolder, SearchConfigurationParameters> configurationService;
    private final SearchWorkItemsProcessor searchWorkItemsProcessor;

    @Inject
    public WorkItemFieldsController(CacheableAzureRestClient azureRestClient,
                                    AzureDevOpsSettingManager configurationService,
                                    SearchWorkItemsProcessor searchWorkItemsProcessor) {
        this.azureRestClient = azureRestClient;
        this.configurationService = configurationService;
        this.searchWorkItemsProcessor = searchWorkItemsProcessor;
    }

    @POST
    @Path("/fields")
    public Map<String, Field> getFields(FieldsRequest fieldsRequest) {
        try {
            // Blank or unknown keys skip every lookup and reach the defaults at the end.
            if (!StringUtils.isBlank(fieldsRequest.getKey()) && LINK_HELPERS.containsKey(fieldsRequest.getKey())) {
                String azureHostUrl = null;
                String organization = null;
                if (SEARCH_WORK_ITEMS_LINK.equals(fieldsRequest.getKey())) {
                    azureHostUrl = searchWorkItemsProcessor.getAzureHostUrl(fieldsRequest.getParameters());
                    organization = searchWorkItemsProcessor.getOrganization(fieldsRequest.getParameters());
                } else {
                    AzureLinkHelper linkHelper = LINK_HELPERS.get(fieldsRequest.getKey());
                    String url = fieldsRequest.getParameters().get("url");
                    // A url the helper rejects ends early with the defaults; if the helper throws
                    // instead, the outer catch gives the same result.
                    if (!linkHelper.isAccepted(url)) {
                        return DEFAULT_PARAMETERS;
                    }
                    azureHostUrl = linkHelper.getBaseUrl(url);
                    organization = linkHelper.getOrganizationID(url);
                }

                // The space key narrows which stored configurations apply, alongside host and
                // organization.
                SearchConfigurationParameters configurationParameters = new SearchConfigurationParameters(azureHostUrl, organization, fieldsRequest.getSpaceKey());
                AzureConfigurationsHolder configurationsHolder = configurationService.get(configurationParameters);

                // With no matching configuration there is no token to call Azure with.
                if (configurationsHolder.isEmpty()) {
                    return DEFAULT_PARAMETERS;
                }

                // the first configuration that answers wins
                for (AzureConfiguration configuration : configurationsHolder.getConfigurations()) {
                    log.debug("Get fields using {}", configuration);
                    // A failing configuration is only logged and the next one is tried;
                    // doGetFields returning the defaults without throwing also ends the loop.
                    try {
                        return doGetFields(fieldsRequest, configuration);
                    } catch (Exception e) {
                        log.warn("Can not get fields using configuration: {}, message: {}", configuration, e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            // Anything thrown outside the per-configuration loop, for example from a null
            // parameters map, is logged and answered with the defaults rather than an error
            // response.
            log.warn(e.getMessage(), e);
        }
        return DEFAULT_PARAMETERS;
    }

    // Resolves host and organization again for one configuration and fetches that project's
    // fields, returning the defaults instead of throwing when the inputs are unusable.
    private Map<String, Field> doGetFields(FieldsRequest fieldsRequest, AzureConfiguration configuration) {
        if (SEARCH_WORK_ITEMS_LINK.equals(fieldsRequest.getKey())) {
            Map<String, String> parameters = fieldsRequest.getParameters();
            String baseUrl = searchWorkItemsProcessor.getAzureHostUrl(parameters);
            // Needs a host starting with http and a non-blank organization; the project parameter
            // may be null and is passed on as it is.
            if (baseUrl != null && baseUrl.startsWith("http") && StringUtils.isNotBlank(searchWorkItemsProcessor.getOrganization(parameters))) {
                String projectName = parameters.get("project");
                GeneralRequest request = new GeneralRequest(searchWorkItemsProcessor.getOrganization(parameters), projectName, null);
                FieldsResponse fieldsResponse = azureRestClient.getFields(baseUrl, configuration.getAuthorization().getPersonalAccessToken(), request);
                // System.Id is dropped. Collectors.toMap gives no ordering and throws
                // IllegalStateException on a repeated reference name, which getFields counts as a
                // failed configuration.
                return fieldsResponse.getValue()
                        .stream()
                        .filter(f -> !WORK_ITEM_ID.equals(f.getReferenceName()))
                        .collect(Collectors.toMap(Field::getReferenceName, f -> f));
            }
        } else if (StringUtils.isNotBlank(fieldsRequest.getParameters().get("url"))) {
            AzureLinkHelper linkHelper = LINK_HELPERS.get(fieldsRequest.getKey());
            String url = fieldsRequest.getParameters().get("url");

            // Base url, organization and project all come from the one url, read by the same
            // helper that getFields picked for this key.
            if (linkHelper.isAccepted(url)) {
                String baseUrl = linkHelper.getBaseUrl(url);
                String organizationID = linkHelper.getOrganizationID(url);
                String projectName = linkHelper.getProjectName(url);

                GeneralRequest request = new GeneralRequest(organizationID, projectName, null);
                FieldsResponse fieldsResponse = azureRestClient.getFields(baseUrl, configuration.getAuthorization().getPersonalAccessToken(), request);
                return fieldsResponse.getValue()
                        .stream()
                        .filter(f -> !WORK_ITEM_ID.equals(f.getReferenceName()))
                        .collect(Collectors.toMap(Field::getReferenceName, f -> f));
            }
        }

        return DEFAULT_PARAMETERS;
    }

    // Request body for the fields endpoint; parameters starts as an empty map, so a body that
    // omits it still yields null lookups rather than a NullPointerException.
    @JsonAutoDetect
    @JsonIgnoreProperties
    @Getter
    @Setter
    public static class FieldsRequest {

        /**
         * it can be key related main macro or confluence link
         */
        private String key;
        /**
         * space key needed to get Azure configurations in right context
         */
        private String spaceKey;
        /**
         * url and other request parameters
         */
        private Map<String, String> parameters = new LinkedHashMap<>();

    }
}
