/*
 * Builds the JSON for a Microsoft Teams statistics reminder message from an alert configuration
 * and the sources that matched it. createPayload titles the message with the configuration name
 * and uses getSubTitle for a localised sentence built from the activity, the condition and the
 * threshold. It then turns each matched source into a link labelled with its title and count. The
 * links go into one toggleable section, and the message is serialised with the inherited object
 * mapper; all labels come from the inherited i18n resolver.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsAlertDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsReminderAlertConfiguration;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.TeamsPayloadUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class StatisticsReminderAlertCreator extends AbstractReportCreator<StatisticsReminderAlertConfiguration, StatisticsAlertDataHolder> {

    @Autowired
    public StatisticsReminderAlertCreator(@ComponentImport I18nResolver i18nResolver,
                                          @ComponentImport WebResourceUrlProvider webResourceUrlProvider) {
        super(i18nResolver, webResourceUrlProvider);
    }

    @Override
    @SneakyThrows
    public String createPayload(StatisticsReminderAlertConfiguration conf, StatisticsAlertDataHolder payloadHolder) {
        StatisticsReminderAlertConfiguration.Condition condition = conf.getCondition();
        int threshold = conf.getThreshold();
        String baseUrl = getBaseUrl();
        StatisticsReminderAlertConfiguration.Activity activity = conf.getActivity();
        List<StatisticsAlertDataHolder.AlertData> alertData = payloadHolder.getData();

        String subTitle = getSubTitle(activity, condition, threshold);
        String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.alerts.page.blogpost");
        String showText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.show");
        String hideText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.hide");

        MessageData messageData = new MessageData(conf.getName(), subTitle, null);
        List<String> items = new ArrayList<>();
        alertData.forEach(a -> {
            // Each entity becomes one link whose text is its title and count, pointing at the base
            // URL followed by the entity's URL path; for example, a title Roadmap with count 3
            // gives Roadmap - 3. An empty list still yields the section, just with no links.
            items.add(TeamsPayloadUtils.makeMicrosoftTeamsLink(
                    a.getSourceEntity().getTitle() + " - " + a.getCount(),
                    baseUrl + a.getSourceEntity().getUrlPath()));
        });
        // All links go into a single item keyed items, with localised show and hide labels for
        // toggling it.
        messageData.getItems().add(new MessageData.Item(
                "items",
                sectionTitle,
                showText,
                hideText,
                items));
        Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);

        String payload = objectMapper.writeValueAsString(message);
        log.debug("Statistics Reminder Alert payload: {}", payload);
        return payload;
    }

    private String getSubTitle(StatisticsReminderAlertConfiguration.Activity activity, StatisticsReminderAlertConfiguration.Condition condition,
                               int threshold) {
        // For NOT_DONE the localised negation is prefixed with a space so it can sit inside the
        // sentence; any other condition passes an empty string. The negation and the threshold are
        // the two arguments of the activity's message.
        String not = StatisticsReminderAlertConfiguration.Condition.NOT_DONE.equals(condition) ?
                " " + i18nResolver.getText("com.velnezo.confluence.microsoft.teams.alerts.not") : "";
        switch (activity) {
            case LIKE:
                return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.alerts.liked", not, threshold);
            case EDIT:
                return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.alerts.edited", not, threshold);
            case COMMENT:
                return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.alerts.commented", not, threshold);
            case VIEW:
                return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.alerts.viewed", not, threshold);
            // An activity outside the four handled cases gives an empty subtitle.
            default:
                return "";
        }
    }


}
