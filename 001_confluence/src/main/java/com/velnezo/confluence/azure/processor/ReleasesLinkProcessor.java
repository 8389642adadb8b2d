/*
 * Renders the Azure DevOps releases behind a link. Depending on the URL, this is either a list of
 * releases or a single release. Each stored configuration's personal access token is tried in
 * order until one returns data, and a failure with one token moves on to the next. Environment
 * statuses are then rewritten for display and passed with the space key to the releases template.
 * When no configuration yields anything, the no-token view is rendered instead.
 */
package com.velnezo.confluence.azure.processor;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.DelegateReleaseLinkHelper;
import com.velnezo.confluence.azure.link.ReleasesLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.ReleaseRequest;
import com.velnezo.confluence.azure.model.ReleaseResponse;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.azure.utils.AzureMacroUtils;
import com.velnezo.confluence.common.processor.Processor;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ReleasesLinkProcessor extends AbstractAzureLinkProcessor implements Processor {

    @Inject
    public ReleasesLinkProcessor(CacheableAzureRestClient azureRestClient,
                                 AzureDevOpsSettingManager configurationService,
                                 @ComponentImport TemplateRenderer renderer,
                                 @ComponentImport I18nResolver i18nResolver,
                                 @ComponentImport WebResourceUrlProvider webResourceUrlProvider) {
        // The DelegateReleaseLinkHelper given here becomes the inherited linkHelper. doProcess
        // casts linkHelper back to this type, so the constructor must keep supplying it.
        super(azureRestClient, configurationService, renderer, i18nResolver, webResourceUrlProvider, new DelegateReleaseLinkHelper());
    }

    @Override
    protected String doProcess(final Map<String, String> parameters, final AzureConfigurationsHolder configurationsHolder) {
        final String url = getUrl(parameters);
        final String azureBaseUrl = getAzureHostUrl(parameters);
        final String organizationID = getOrganization(parameters);
        final String projectName = getProject(parameters);
        final String id = linkHelper.getId(url);
        // null is passed as the fallback, so the request may carry no limit.
        final Integer limit = AzureMacroUtils.getIntegerValue(parameters, "itemsCount", null);

        final ReleaseRequest request = new ReleaseRequest(organizationID, projectName, id, limit);

        List<ReleaseResponse> releases = new ArrayList<>();
        // The first configuration that returns data wins. An exception from one configuration is
        // logged and the next one is tried.
        for (final AzureConfiguration configuration : configurationsHolder.getConfigurations()) {
            log.debug("Get releases using: {}", configuration);
            try {
                ReleaseResponse release = null;
                // The delegate picks which helper accepts the URL. Only a ReleasesLinkHelper match
                // fetches the list. Any other match fetches a single release.
                if (((DelegateReleaseLinkHelper) linkHelper).getAccepted(url) instanceof ReleasesLinkHelper) {
                    // This assignment replaces the list, so releases may become null here. The
                    // loop goes on to the next token only while the result is null or empty.
                    releases = azureRestClient.getReleases(azureBaseUrl, configuration.getAuthorization().getPersonalAccessToken(), request).getValue();
                    if (CollectionUtils.isNotEmpty(releases)) {
                        break;
                    }
                } else {
                    // A null single release means this token saw nothing, so the next
                    // configuration is tried. A non-null release becomes a one-element list.
                    release = azureRestClient.getRelease(azureBaseUrl, configuration.getAuthorization().getPersonalAccessToken(), request);
                    if (release == null) {
                        continue;
                    }
                    releases.add(release);
                    break;
                }
            } catch (Exception ex) {
                log.warn("Can not get releases using configuration: {}, message: {}", configuration, ex.getMessage(), ex);
            }
        }
        log.debug("URL: {}, response: {}", url, releases);
        // isEmpty also covers a null list left by getValue().
        if (CollectionUtils.isEmpty(releases)) {
            return renderNoToken(url);
        } else {
            // Turn camel-case statuses such as "notStarted" into "Not Started"
            releases.forEach(r -> {
                // Releases with a null or empty environment list keep nothing to format.
                if (CollectionUtils.isEmpty(r.getEnvironments())) {
                    return;
                }
                r.getEnvironments().forEach(environment -> {
                    String status = environment.getStatus();
                    if (StringUtils.isNotBlank(status)) {
                        // Example: "inProgress" splits into "in" and "Progress", each is
                        // capitalized, and they are joined as "In Progress". A single word such as
                        // "succeeded" becomes "Succeeded". This mutates the response objects in
                        // place.
                        status = Arrays
                                .stream(StringUtils.splitByCharacterTypeCamelCase(status))
                                .map(StringUtils::capitalize)
                                .collect(Collectors.joining(" "));
                        environment.setStatus(status);
                    }
                });
            });

            // The template reads only the releases and spaceKey keys.
            final Map<String, Object> model = new HashMap<>();
            model.put("releases", releases);
            model.put("spaceKey", parameters.get("spaceKey"));
            return render(model, "templates/mwf-ado-releases.vm");
        }
    }
}
