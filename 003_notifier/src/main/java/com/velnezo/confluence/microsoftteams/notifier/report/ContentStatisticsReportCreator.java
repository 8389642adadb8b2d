/*
 * Renders a content statistics report as a Teams message with up to three collapsible sections:
 * newly created, popular and stale content. createPayload takes a filled
 * ContentStatisticsDataHolder and turns each non-empty set into items via getContent. getContent
 * formats every entry with an absolute title link, space, author, last-edited date and counters.
 * The toggleable message is then serialized to JSON with the inherited mapper.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticsDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.util.DateTimeUtil;
import com.velnezo.model.User;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.TeamsPayloadUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ContentStatisticsReportCreator
        extends AbstractReportCreator<ContentStatisticReportConfiguration, ContentStatisticsDataHolder> {

    /**
     * Formats the edit or creation timestamp shown on each item.
     */
    private final DateTimeUtil dateTimeUtil;

    @Autowired
    protected ContentStatisticsReportCreator(
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
            DateTimeUtil dateTimeUtil) {
        super(i18nResolver, webResourceUrlProvider);
        this.dateTimeUtil = dateTimeUtil;
    }

    @Override
    @SneakyThrows
    public String createPayload(ContentStatisticReportConfiguration configuration, ContentStatisticsDataHolder payloadHolder) {
        String subTitle = getPeriodString(configuration.getTimePeriod());
        String showText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.show");
        String hideText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.hide");
        MessageData messageData = new MessageData(configuration.getName(), subTitle, null);

        if (CollectionUtils.isNotEmpty(payloadHolder.getCreatedData())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.new.content");
            // The ids new, stats and stale tag the three item groups, and each group uses the same
            // show and hide texts.
            messageData.getItems().add(
                    new MessageData.Item("new", sectionTitle, showText, hideText, getContent(payloadHolder.getCreatedData()))
            );
        }

        if (CollectionUtils.isNotEmpty(payloadHolder.getStatisticsData())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.popular.content");
            messageData.getItems().add(
                    new MessageData.Item("stats", sectionTitle, showText, hideText, getContent(payloadHolder.getStatisticsData()))
            );
        }
        if (CollectionUtils.isNotEmpty(payloadHolder.getStaleData())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.stale.content");
            messageData.getItems().add(
                    new MessageData.Item("stale", sectionTitle, showText, hideText, getContent(payloadHolder.getStaleData()))
            );
        }

        Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);
        String payload = objectMapper.writeValueAsString(message);
        log.debug("Content statistics report payload: {}", payload);
        return payload;
    }

    /**
     * Builds one string per entry in the set's own iteration order. The base URL is read once and
     * prefixed to each entry's url path, so every title link is absolute.
     */
    private List<String> getContent(Set<StatisticsData> createdData) {
        String baseUrl = getBaseUrl();
        List<String> items = new ArrayList<>();
        createdData.forEach(c -> {
            // A missing author is shown as Unknown, and a missing space name as an empty string.
            String authorName = Optional.ofNullable(c.getAuthor()).map(User::getDisplayName).orElse("Unknown");
            String spaceName = (String) c.getAdditionalInfo().getOrDefault(StatisticsData.SPACE_NAME, "");
            // The edit time is used when positive, else the creation time when positive, else a
            // dash. For example, an edit time of 0 with a positive creation time shows the
            // creation date.
            String lastEdited =
                    c.getEditTimestamp() > 0
                            ? dateTimeUtil.formatDate(new Date(c.getEditTimestamp()))
                            : (c.getCreateTimestamp() > 0
                                      ? dateTimeUtil.formatDate(new Date(c.getCreateTimestamp()))
                                      : "-");
            StringBuilder builder = new StringBuilder(TeamsPayloadUtils.makeMicrosoftTeamsLink(c.getTitle(), baseUrl + c.getUrlPath()));
            builder.append(" \r- ")
                    .append(i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.space", spaceName));
            builder.append(" \r- ")
                    .append(i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.author", authorName));
            builder.append(" \r- ")
                    .append(i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.lastedited", lastEdited));

            // The stats template receives four numbers in the order views, likes, comments, edits,
            // so reordering them here would mislabel the counts.
            builder.append(" \r- ")
                    .append(i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.stats", c.getViewCount(),
                                    c.getLikeCount(), c.getCommentCount(), c.getEditCount()));
            // Every field is preceded by " \r- " and the item ends with " \r", the same layout as
            // the update report items.
            builder.append(" \r");
            items.add(builder.toString());
        });
        return items;
    }

}
