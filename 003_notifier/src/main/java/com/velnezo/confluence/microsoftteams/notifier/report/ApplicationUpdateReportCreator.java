/*
 * Builds the Teams message for an application update report: a fixed subtitle, then a collapsible
 * products section and a collapsible plugins section, each listing one text item per reported
 * version. createPayload reads the version lists from the holder and turns each list into items
 * through getItems. It then wraps them with the shared toggleable-message helper and serializes
 * the result with the inherited mapper.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.microsoftteams.notifier.model.ApplicationUpdateConfiguration;
import com.velnezo.model.AppVersion;
import com.velnezo.model.VersionPayloadHolder;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.TeamsPayloadUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationUpdateReportCreator extends AbstractReportCreator<ApplicationUpdateConfiguration, VersionPayloadHolder> {

    @Autowired
    public ApplicationUpdateReportCreator(I18nResolver i18nResolver,
                                          WebResourceUrlProvider webResourceUrlProvider) {
        super(i18nResolver, webResourceUrlProvider);
    }

    @Override
    @SneakyThrows
    public String createPayload(ApplicationUpdateConfiguration configuration, VersionPayloadHolder payloadHolder) {
        String subTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.app.update");

        String showText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.show");
        String hideText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.hide");
        MessageData messageData = new MessageData(configuration.getName(), subTitle, null);
        if (CollectionUtils.isNotEmpty(payloadHolder.getProductVersions())) {
            String productTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.products");
            // Products are added before plugins, so they appear first in the message; both
            // sections get the same show and hide texts.
            messageData.getItems().add(
                    new MessageData.Item("products", productTitle, showText, hideText,
                            getItems(payloadHolder.getProductVersions()))
            );
        }

        if (CollectionUtils.isNotEmpty(payloadHolder.getPluginVersions())) {
            String pluginTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.plugins");
            messageData.getItems().add(
                    new MessageData.Item("plugins", pluginTitle, showText, hideText,
                            getItems(payloadHolder.getPluginVersions()))
            );
        }
        Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);
        String payload = objectMapper.writeValueAsString(message);
        log.debug("Update product/plugin report payload: {}", payload);
        return payload;
    }

    /**
     * Each version becomes one string. It holds the name, then the localized new-version label
     * with the version, then the notes only when they are non-blank. Fields are separated by " \r-
     * " and the item ends with " \r". For name Alpha, version 1.2, no URL and no notes this gives
     * "Alpha \r- <label>: 1.2 \r".
     */
    private List<String> getItems(List<AppVersion> versions) {
        List<String> items = new ArrayList<>();
        versions.forEach(version -> {
            StringBuilder builder = new StringBuilder();
            builder.append(version.getName());
            // A non-blank URL turns the version number into a Teams link to that URL; a blank or
            // null URL leaves the plain version text.
            String versionValue = StringUtils.isBlank(version.getUrl()) ? version.getVersion() :
                    TeamsPayloadUtils.makeMicrosoftTeamsLink(version.getVersion(), version.getUrl());
            builder.append(" \r- ")
                    .append(i18nResolver.getText("com.velnezo.confluence.microsoft.teams.new.version"))
                    .append(": ")
                    .append(versionValue);
            if (StringUtils.isNotBlank(version.getNotes())) {
                builder.append(" \r- ")
                        .append(i18nResolver.getText("com.velnezo.confluence.microsoft.teams.notes"))
                        .append(": ")
                        .append(version.getNotes());
            }
            builder.append(" \r");
            items.add(builder.toString());
        });
        return items;
    }

}
