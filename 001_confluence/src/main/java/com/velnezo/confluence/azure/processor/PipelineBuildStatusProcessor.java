/*
 * Renders a link to an Azure DevOps pipeline as a build-status card. doProcess parses the host,
 * organization, project and definition ID from the macro URL, then tries each configuration's
 * personal access token in turn until the REST client returns a response. If there is no response
 * or its value list is empty, it falls back to renderNoToken. Otherwise the first build is
 * flattened into a template model, including a formatted duration, and rendered with
 * mwf-ado-build-status.vm.
 */
package com.velnezo.confluence.azure.processor;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.component.AzureRestClient;
import com.velnezo.confluence.azure.link.PipelineLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.BuildStatusResponse;
import com.velnezo.confluence.azure.model.GeneralRequest;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PipelineBuildStatusProcessor extends AbstractAzureLinkProcessor {

    /**
     * The qualifier selects the bean named AzureRestClient, and PipelineLinkHelper supplies the
     * URL parsing for this processor.
     */
    @Inject
    public PipelineBuildStatusProcessor(@Qualifier("AzureRestClient") AzureRestClient azureRestClient,
                                     AzureDevOpsSettingManager configurationService,
                                     TemplateRenderer renderer,
                                     I18nResolver i18nResolver,
                                     WebResourceUrlProvider webResourceUrlProvider) {
        super(azureRestClient,
              configurationService,
              renderer,
              i18nResolver,
              webResourceUrlProvider,
              new PipelineLinkHelper());
    }

    @Override
    protected String doProcess(Map<String, String> parameters, AzureConfigurationsHolder configurationsHolder) {
        String url = getUrl(parameters);
        String azureBaseUrl = getAzureHostUrl(parameters);
        String organizationID = getOrganization(parameters);
        String projectName = getProject(parameters);
        String definitionId = linkHelper.getId(url);
        GeneralRequest request = new GeneralRequest(organizationID, projectName, definitionId);

        BuildStatusResponse response = null;
        // Configurations are tried in the holder's order. A null response or an exception moves on
        // to the next one, and the first non-null response ends the loop.
        for (AzureConfiguration configuration : configurationsHolder.getConfigurations()) {
            log.debug("Get build status using: {}", configuration);
            try {
                response = azureRestClient.getBuildStatus(azureBaseUrl,
                        configuration.getAuthorization().getPersonalAccessToken(),
                        request);
                if (response != null) {
                    break;
                }
            } catch (Exception e) {
                log.warn("Can not get build status using configurations: {}, message: {}",
                        configuration, e.getMessage(), e);
            }
        }
        log.debug("URL: {}, response: {}", url, response);

        // A missing response and an empty build list render the same no-token link, so a pipeline
        // with no builds looks like a failed request.
        if (response == null || CollectionUtils.isEmpty(response.getValue())) {
            return renderNoToken(url);
        } else {
            Map<String, Object> model = buildStatusToModel(response);
            // spaceKey is copied from the macro parameters, not from the conversion context.
            model.put("spaceKey", parameters.get("spaceKey"));
            return render(model, "templates/mwf-ado-build-status.vm");
        }
    }

    private Map<String, Object> buildStatusToModel(BuildStatusResponse response) {
        Map<String, Object> model = new HashMap<>();
        // Only the first build in the value list is shown; its order comes from the API response.
        BuildStatusResponse.BuildStatus buildStatus = response.getValue().get(0);
        model.put("buildNumber", buildStatus.getBuildNumber());
        model.put("pipeline", buildStatus.getDefinition().getName());
        model.put("pipelineUrl", buildStatus.getDefinition().getLinks().getWeb().getHref());
        model.put("project", buildStatus.getProject().getName());
        model.put("projectUrl", buildStatus.getProject().getLinks().getWeb().getHref());
        model.put("status", buildStatus.getStatus());
        model.put("result", buildStatus.getResult());
        model.put("buildUrl", buildStatus.getLinks().getWeb().getHref());
        // The badge request gets a fixed "status" label through its query string.
        model.put("statusBadge", buildStatus.getLinks().getBadge().getHref() + "?label=status");
        // Any failure while computing the duration, such as a null or unparsable time, shows
        // "unknown" instead of aborting the whole render.
        try {
            model.put("duration", formatDuration(buildStatus.getStartTime(), buildStatus.getFinishTime()));
        } catch (Exception e) {
            model.put("duration", "unknown");
        }
        return model;
    }

    /**
     * The "Z" suffix is stripped so LocalDateTime.parse accepts the text, which means both times
     * are compared without a zone. With padding off, 3725 seconds gives "1h 2m 5s" and 45 seconds
     * gives "45s".
     */
    private String formatDuration(String startTime, String finishTime) {
        LocalDateTime start = LocalDateTime.parse(startTime.replace("Z", ""));
        LocalDateTime finish = LocalDateTime.parse(finishTime.replace("Z", ""));
        Duration duration = Duration.between(start, finish);
        String pattern = duration.toHours() > 0 ?
                "HH'h' mm'm' ss's'" : "mm'm' ss's'";
        // When hours are above zero, minutes are too, so this step only swaps the pattern for
        // durations under one minute.
        pattern = duration.toMinutes() > 0 ?
                pattern : "ss's'";
        return DurationFormatUtils.formatDuration(duration.toMillis(), pattern, false);
    }

}
