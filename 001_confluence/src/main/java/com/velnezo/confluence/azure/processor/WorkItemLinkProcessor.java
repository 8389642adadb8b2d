/*
 * Renders a single Azure DevOps work item from a link. Each configuration's token is tried until
 * one returns the item. With that token, field definitions are loaded, and the global date-time
 * format is read with NONE as the fallback. The item's model, the display options and a
 * one-element workItems list go to the work-item template. If no token returns the item, the
 * no-token view is rendered.
 */
package com.velnezo.confluence.azure.processor;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.DelegateWorkItemLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.AzureDateTimeFormat;
import com.velnezo.confluence.azure.model.FieldsResponse;
import com.velnezo.confluence.azure.model.GeneralRequest;
import com.velnezo.confluence.azure.model.WorkItemResponse;
import com.velnezo.confluence.azure.rest.WorkItemFieldsController;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.azure.utils.AzureMacroUtils;
import com.velnezo.confluence.common.processor.Processor;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WorkItemLinkProcessor extends AbstractAzureLinkProcessor implements Processor {

    /**
     * This field is injected separately from configurationService, though both have the same type.
     * Only this field is used, to read the global settings.
     */
    private final AzureDevOpsSettingManager settingManager;

    @Inject
    public WorkItemLinkProcessor(final CacheableAzureRestClient azureRestClient,
                                 final AzureDevOpsSettingManager configurationService,
                                 @ComponentImport final TemplateRenderer renderer,
                                 @ComponentImport final I18nResolver i18nResolver,
                                 @ComponentImport final WebResourceUrlProvider webResourceUrlProvider,
                                 final AzureDevOpsSettingManager settingManager) {
        // The DelegateWorkItemLinkHelper becomes the inherited linkHelper, and its getId extracts
        // the work item id from the URL.
        super(azureRestClient, configurationService, renderer, i18nResolver, webResourceUrlProvider, new DelegateWorkItemLinkHelper());
        this.settingManager = settingManager;
    }

    @Override
    protected String doProcess(final Map<String, String> parameters, final AzureConfigurationsHolder configurationsHolder) {
        final String url = getUrl(parameters);
        final boolean hideHeader = Boolean.parseBoolean(parameters.get("hideHeader"));
        final String azureBaseUrl = getAzureHostUrl(parameters);
        final String organizationID = getOrganization(parameters);
        final String projectName = getProject(parameters);
        final String workItemId = linkHelper.getId(url);

        final GeneralRequest request = new GeneralRequest(organizationID, projectName, workItemId);

        AzureConfiguration configuration = null;
        WorkItemResponse response = null;
        // The first configuration that returns a non-null item is remembered. Its token is reused
        // below for the field lookup. An exception is logged and the next configuration is tried.
        for (final AzureConfiguration currentConfiguration : configurationsHolder.getConfigurations()) {
            log.debug("Get work items using: {}", currentConfiguration);
            try {
                response = azureRestClient.getWorkItem(azureBaseUrl, currentConfiguration.getAuthorization().getPersonalAccessToken(), request);
                if (response != null) {
                    configuration = currentConfiguration;
                    break;
                }
            } catch (Exception ex) {
                log.warn("Can not get work items using configuration: {}, message: {}", currentConfiguration, ex.getMessage(), ex);
            }
        }

        log.debug("URL: {}, response: {}", url, response);
        // A non-null response is only kept together with its configuration, so both are set or
        // both are null.
        if (response != null && configuration != null) {
            final Set<String> fieldsToDisplay = AzureMacroUtils.getFieldsToDisplay(parameters);
            final String token = configuration.getAuthorization().getPersonalAccessToken();
            // Unlike the search view, fields are requested with DEFAULT_PARAMETERS and the host
            // derived from the link.
            final Map<String, FieldsResponse.Field> allFields = AzureMacroUtils.getAllFields(azureRestClient, azureBaseUrl, token,
                    organizationID, projectName, WorkItemFieldsController.DEFAULT_PARAMETERS);

            // getGlobalSettings() is dereferenced directly. Only its date-time format may be null,
            // which falls back to NONE.
            final AzureDateTimeFormat dateTimeFormat = Optional.ofNullable(settingManager.getGlobalSettings().getDateTimeFormat())
                    .orElse(AzureDateTimeFormat.NONE);

            // The item's own model is the base map and the extra keys are added to it. workItems
            // holds a separately built model of the same item as a one-element list.
            final Map<String, Object> model = AzureMacroUtils.workItemToModel(response);
            model.put("fieldsToDisplay", fieldsToDisplay);
            model.put("allFields", allFields);
            model.put("hideHeader", hideHeader);
            model.put("workItems", Arrays.asList(AzureMacroUtils.workItemToModel(response)));
            model.put("spaceKey", parameters.get("spaceKey"));
            model.put("dateTimeFormat", dateTimeFormat);

            return render(model, "templates/mwf-ado-work-item.vm");
        } else {
            return renderNoToken(url);
        }
    }
}
