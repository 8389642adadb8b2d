/*
 * Builds the JSON text of a Microsoft Teams "top items" report. createPayload turns each non-empty
 * ranking in the data holder into a collapsible section, in a fixed order: authors, contributors,
 * readers, pages, then blog posts. The private helpers render each ranking entry as one localized
 * line. The assembled MessageData is converted by TeamsPayloadUtils into a toggleable message and
 * serialized with objectMapper, which this class inherits along with i18nResolver, getBaseUrl and
 * getPeriodString.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder.TopAuthor;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder.TopContributor;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder.TopViewer;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsReportConfiguration;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.TeamsPayloadUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TopItemsReportCreator extends AbstractReportCreator<TopItemsReportConfiguration, TopItemsDataHolder> {

    /**
     * Both Atlassian services are imported from the host application and passed straight to the
     * superclass, which holds them for the helpers below.
     */
    @Autowired
    protected TopItemsReportCreator(@ComponentImport final I18nResolver i18nResolver,
                                    @ComponentImport final WebResourceUrlProvider webResourceUrlProvider) {
        super(i18nResolver, webResourceUrlProvider);
    }

    /**
     * SneakyThrows lets the checked exception that serialization can raise propagate without
     * appearing in the method signature.
     */
    @Override
    @SneakyThrows
    public String createPayload(TopItemsReportConfiguration configuration, TopItemsDataHolder payloadHolder) {
        // The subtitle describes the configured time period; the report name becomes the card
        // title.
        String subTitle = getPeriodString(configuration.getTimePeriod());
        // One pair of show/hide labels is resolved once and shared by every section's expand
        // toggle.
        String showText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.show");
        String hideText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.hide");
        MessageData messageData = new MessageData(configuration.getName(), subTitle, null);

        // CollectionUtils.isNotEmpty is false for both null and empty collections, so missing
        // rankings add no section; a holder with no data yields a message with no items. The items
        // list returned by MessageData must be mutable for these adds.
        if (CollectionUtils.isNotEmpty(payloadHolder.getTopAuthors())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.author");
            messageData.getItems().add(new MessageData.Item("top_author", sectionTitle, showText, hideText, getTopAuthors(payloadHolder.getTopAuthors())));
        }

        if (CollectionUtils.isNotEmpty(payloadHolder.getTopContributors())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.contributors");
            messageData.getItems().add(new MessageData.Item("top_contributor", sectionTitle, showText, hideText, getTopContributors(payloadHolder.getTopContributors())));
        }

        if (CollectionUtils.isNotEmpty(payloadHolder.getTopViewers())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.readers");
            messageData.getItems().add(new MessageData.Item("top_reader", sectionTitle, showText, hideText, getTopReaders(payloadHolder.getTopViewers())));
        }

        // Pages and blog posts share getTopContent, so both sections render the same stats line
        // and differ only in their key and title.
        if (CollectionUtils.isNotEmpty(payloadHolder.getTopPages())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.pages");
            messageData.getItems().add(new MessageData.Item("top_page", sectionTitle, showText, hideText, getTopContent(payloadHolder.getTopPages())));
        }

        if (CollectionUtils.isNotEmpty(payloadHolder.getTopBlogPosts())) {
            String sectionTitle = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.posts");
            messageData.getItems().add(new MessageData.Item("top_post", sectionTitle, showText, hideText, getTopContent(payloadHolder.getTopBlogPosts())));
        }

        Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);
        String payload = objectMapper.writeValueAsString(message);
        log.debug("Progress statistics report payload: {}", payload);
        return payload;
    }

    /**
     * Each line links the content title to baseUrl plus its URL path, then fills in view, like and
     * comment counts. Output follows the Set's iteration order, so any ranking order depends on
     * the Set implementation the caller passes.
     */
    private List<String> getTopContent(Set<StatisticsData> topContent) {
        // The base URL is read once per call, not once per item. The path is appended with no
        // separator added, so urlPath must supply any leading slash itself.
        String baseUrl = getBaseUrl();
        return topContent
                .stream()
                .map(data -> {
                    String page = TeamsPayloadUtils.makeMicrosoftTeamsLink(data.getTitle(), baseUrl + data.getUrlPath());
                    return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.content.stats",
                            page, data.getViewCount(), data.getLikeCount(), data.getCommentCount());
                })
                .collect(Collectors.toList());
    }

    /**
     * Each reader line shows the user's display name and content count; getUser() must not be
     * null, or the stream throws.
     */
    private List<String> getTopReaders(Set<TopViewer> topViewers) {
        return topViewers
                .stream()
                .map(data ->
                        i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.readers.stats",
                                data.getUser().getDisplayName(),
                                data.getContentCount()))
                .collect(Collectors.toList());
    }

    private List<String> getTopContributors(Set<TopContributor> topContributors) {
        return topContributors.stream().map(data -> {
            // The total shown first is content plus edits, with the two parts listed after it; for
            // example, 3 content items and 5 edits display as 8, 3, 5.
            int total = data.getContentCount() + data.getEditCount();
            return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.contributor.stats",
                    data.getUser().getDisplayName(),
                    total,
                    data.getContentCount(),
                    data.getEditCount());
        }).collect(Collectors.toList());
    }

    private List<String> getTopAuthors(Set<TopAuthor> topAuthors) {
        return topAuthors
                .stream()
                .map(data -> {
                    // The author's total sums content, comments and likes, and each part follows
                    // it; for example, 2 content items, 4 comments and 6 likes display as 12, 2,
                    // 4, 6.
                    int total = data.getContentCount() + data.getCommentCount() + data.getLikeCount();
                    return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.top.author.stats",
                            data.getUser().getDisplayName(),
                            total,
                            data.getContentCount(),
                            data.getCommentCount(),
                            data.getLikeCount());
                })
                .collect(Collectors.toList());
    }
}
