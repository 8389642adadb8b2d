/*
 * Shared base for Azure DevOps link processors, wiring an AzureLinkHelper, the settings manager
 * and a REST client into the generic link-processing base. Its getters read the macro URL from the
 * parameters and pass it to linkHelper to get the host, organization or project. Its overrides
 * treat a null or empty configurations holder as "no token" and build search parameters from the
 * original host, the organization and the current space key. They also render the no-token link
 * with a personal-connection link when global settings allow personal configuration. Subclasses
 * supply doProcess and pick the client and helper.
 */
package com.velnezo.confluence.azure.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.component.AzureRestClient;
import com.velnezo.confluence.azure.link.AzureLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.confluence.azure.model.SearchConfigurationParameters;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.common.processor.AbstractLinkProcessor;
import com.velnezo.confluence.common.processor.DefaultProcessor;
import com.velnezo.confluence.common.processor.Processor;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractAzureLinkProcessor
    extends AbstractLinkProcessor<AzureLinkHelper, AzureConfigurationsHolder, SearchConfigurationParameters>
        implements Processor {

    /**
     * The concrete client is chosen by each subclass: the pipeline processor injects the qualified
     * AzureRestClient, and the query processor injects CacheableAzureRestClient.
     */
    protected final AzureRestClient azureRestClient;

    protected AbstractAzureLinkProcessor(AzureRestClient azureRestClient,
                                      AzureDevOpsSettingManager configurationService,
                                      TemplateRenderer renderer,
                                      I18nResolver i18nResolver,
                                      WebResourceUrlProvider webResourceUrlProvider,
                                      AzureLinkHelper linkHelper) {
        super(configurationService, renderer, i18nResolver, webResourceUrlProvider, linkHelper);
        this.azureRestClient = azureRestClient;
    }

    /**
     * Each getter calls getUrl again and delegates parsing to linkHelper, so results depend on
     * which helper the subclass passed in.
     */
    public String getProject(Map<String, String> parameters) {
        return linkHelper.getProjectName(getUrl(parameters));
    }

    public String getOrganization(Map<String, String> parameters) {
        return linkHelper.getOrganizationID(getUrl(parameters));
    }

    protected String getAdminUrl() {
        return "/admin/azure-devops-for-confluence.action";
    }

    /**
     * The cast holds because the constructor only accepts an AzureDevOpsSettingManager. When
     * personal settings are allowed, the result is the raw link followed by " (<a
     * href=\"<base>/users/azure-devops-personal-for-confluence.action\" ...>label</a>)". Otherwise
     * the base rendering is used.
     */
    @Override
    protected String renderNoToken(String url) {
        AzureGlobalSettings globalSettings = ((AzureDevOpsSettingManager) configurationService).getGlobalSettings();
        String result;
        if (globalSettings.isAllowPersonal()) {
            result = DefaultProcessor.getRawLink(url) +
                    String.format(" <span>(<a href=\"%1$s%2$s\" target=\"_blank\" >%3$s</a>)</span>",
                            getBaseUrl(),
                            "/users/azure-devops-personal-for-confluence.action",
                            i18nResolver.getText(
                                    "com.velnezo.confluence.azure-devops-confluence.connect.azure"));
        } else {
            result = super.renderNoToken(url);
        }
        log.debug("Setup page link: {}", result);
        return result;
    }

    public String getAzureHostUrl(Map<String, String> parameters) {
        return linkHelper.getBaseUrl(getUrl(parameters));
    }

    /**
     * The search parameters use this variant; the pipeline processor uses getAzureHostUrl for its
     * REST call.
     */
    public String getAzureOriginalHostUrl(Map<String, String> parameters) {
        return linkHelper.getOriginalBaseUrl(getUrl(parameters));
    }

    @Override
    protected boolean isTokenNotDefined(AzureConfigurationsHolder configurationsHolder) {
        // An empty holder counts the same as a missing one, so a holder with no configurations
        // takes the no-token path.
        return configurationsHolder == null || configurationsHolder.isEmpty();
    }

    @Override
    protected SearchConfigurationParameters getSearchConfigurationParameters(
                                                                         Map<String, String> parameters,
                                                                         ConversionContext conversionContext) {
        // The space key comes from the page being rendered, not from the macro parameters.
        return new SearchConfigurationParameters(
                getAzureOriginalHostUrl(parameters),
                getOrganization(parameters),
                conversionContext.getSpaceKey());
    }

}
