/*
 * Turns progress statistics data into a Teams message with a toggleable list, serialised as a JSON
 * string. Each content item becomes one localized line that links to the content and shows its
 * current view, like, comment and edit counts. Each count comes with its change since the stored
 * snapshot paired with it.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.microsoftteams.notifier.model.HistoricalStatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.ProgressStatisticDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.ProgressStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.TeamsPayloadUtils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProgressStatisticReportCreator extends AbstractReportCreator<ProgressStatisticReportConfiguration, ProgressStatisticDataHolder> {

    @Inject
    protected ProgressStatisticReportCreator(@ComponentImport I18nResolver i18nResolver, @ComponentImport WebResourceUrlProvider webResourceUrlProvider) {
        super(i18nResolver, webResourceUrlProvider);
    }

    @Override
    @SneakyThrows
    public String createPayload(ProgressStatisticReportConfiguration configuration, ProgressStatisticDataHolder payloadHolder) {
        // The subtitle names the configured time period; the card title is the configuration name.
        String subTitle = getPeriodString(configuration.getTimePeriod());
        String showText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.show");
        String hideText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.hide");

        MessageData messageData = new MessageData(configuration.getName(), subTitle, null);
        // The show and hide texts label the toggle that expands or collapses the item lines.
        messageData.getItems().add(
                new MessageData.Item("items", "", showText, hideText, getItems(payloadHolder.getData()))
        );

        Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);
        // SneakyThrows lets Jackson's checked serialisation exception propagate without a throws
        // clause.
        String payload = objectMapper.writeValueAsString(message);
        log.debug("Progress statistics report payload: {}", payload);
        return payload;
    }

    private List<String> getItems(List<Pair<StatisticsData, HistoricalStatisticsData>> data) {
        // The base URL is read once and prefixed to each content's relative path to form its link.
        String baseUrl = this.getBaseUrl();

        List<String> items = new ArrayList<>();
        data.forEach(d -> {
            StatisticsData currentStatistics = d.getKey();
            // With no stored snapshot, a new StatisticsData serves as the baseline, so each change
            // is measured against its default counts.
            StatisticsData previousStatistics = Optional.ofNullable(d.getValue())
                    .map(HistoricalStatisticsData::getStatisticsData)
                    .orElse(new StatisticsData());

            // The argument order must match the placeholders of the progress message key: the link
            // first, then the view, like, comment and edit pairs, each a count followed by its
            // change.
            String item = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.progress",
                    TeamsPayloadUtils.makeMicrosoftTeamsLink(currentStatistics.getTitle(), baseUrl + currentStatistics.getUrlPath()),
                    currentStatistics.getViewCount(),
                    getProgress(currentStatistics.getViewCount(), previousStatistics.getViewCount()),
                    currentStatistics.getLikeCount(),
                    getProgress(currentStatistics.getLikeCount(), previousStatistics.getLikeCount()),
                    currentStatistics.getCommentCount(),
                    getProgress(currentStatistics.getCommentCount(), previousStatistics.getCommentCount()),
                    currentStatistics.getEditCount(),
                    getProgress(currentStatistics.getEditCount(), previousStatistics.getEditCount())
            );
            items.add(item);
        });

        return items;
    }

    /**
     * Formats the signed change: 12 against 9 gives "+3", 9 against 12 gives "-3" from the
     * integer's own sign, and equal counts give "0" with no sign.
     */
    private String getProgress(int currentCount, int previousCount) {
        int delta = currentCount - previousCount;
        return (delta > 0 ? "+" : "") + delta;
    }

}
