/*
 * Builds the data for a top-items report. For each configured source space it fetches statistics
 * records and keeps those that pass the configuration's author, commentator and label filters. It
 * then fills only the sections the configuration lists. Every section works from the same filtered
 * set, ranks its entries by a descending score and cuts the list to the configured content amount
 * through FilterUtils.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.velnezo.confluence.microsoftteams.notifier.model.MatchingStrategy;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData.ContentType;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsSourceEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder.TopAuthor;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder.TopContributor;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsDataHolder.TopViewer;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticService;
import com.velnezo.confluence.microsoftteams.notifier.services.TopItemsReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.util.FilterUtils;
import com.velnezo.confluence.microsoftteams.notifier.util.FilterUtils.CheckStrategy;
import com.velnezo.model.User;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TopItemsReportExecutor extends AbstractReportExecutor<TopItemsReportConfiguration, TopItemsDataHolder> {


    /**
     * Supplies the statistics records for each source's space key through getByTag.
     */
    private final StatisticService statisticService;

    @Inject
    public TopItemsReportExecutor(TopItemsReportConfigurationService configurationService,
        UrlConfigurationServiceImpl urlConfigurationService,
        TopItemsReportCreator reportCreator, StatisticService statisticService) {
        super(configurationService, urlConfigurationService, reportCreator);
        this.statisticService = statisticService;
        this.isReschedule = true;
    }

    @Override
    protected TopItemsDataHolder getPayloadDataByConfiguration(TopItemsReportConfiguration configuration, Date date) {
        TopItemsDataHolder dataHolder = new TopItemsDataHolder();

        // A LinkedHashSet keeps records in first-seen order and drops those equal under
        // StatisticsData.equals, so a record returned for two sources is counted once.
        Set<StatisticsData> statisticsData = new LinkedHashSet<>();
        for (StatisticsSourceEntity source : configuration.getSources()) {
            statisticService.getByTag(source.getSpaceKey(), false)
                .forEach(sd -> {
                    // isAccepted also writes the content's labels into the record's
                    // additionalInfo, so every record returned here carries a "labels" entry.
                    if (isAccepted(sd, configuration)) {
                        statisticsData.add(sd);
                    }
                });
        }

        // Section types not listed in the configuration leave their holder field unset. A type
        // listed twice just recomputes the same result. Constants with no case in the switch are
        // skipped.
        configuration.getSectionTypes().forEach(sectionType -> {
            switch (sectionType) {
                case AUTHOR:
                    dataHolder.setTopAuthors(collectTopAuthors(statisticsData, configuration));
                    break;
                case CONTRIBUTOR:
                    dataHolder.setTopContributors(collectTopContributors(statisticsData, configuration));
                    break;
                case READER:
                    dataHolder.setTopViewers(collectTopViewers(statisticsData, configuration));
                    break;
                case PAGE:
                    dataHolder.setTopPages(collectTopContent(statisticsData, ContentType.PAGE, configuration));
                    break;
                case BLOG_POST:
                    dataHolder.setTopBlogPosts(collectTopContent(statisticsData, ContentType.BLOG_POST, configuration));
                    break;
            }
        });

        return dataHolder;
    }

    /**
     * Collectors.toSet gives no order, so the result's order comes only from sortByPopularity, and
     * trim then keeps the leading entries.
     */
    private Set<StatisticsData> collectTopContent(Set<StatisticsData> statisticsData, ContentType contentType,
        TopItemsReportConfiguration configuration) {
        statisticsData = statisticsData.stream()
            .filter(sd -> contentType.equals(sd.getContentType()))
            .collect(Collectors.toSet());

        return FilterUtils.trim(FilterUtils.sortByPopularity(statisticsData), configuration.getContentAmount());
    }

    /**
     * Sums each user's view counts over all records. For example, a user seen 3 times on one page
     * and 2 times on another ends with contentCount 5.
     */
    private Set<TopItemsDataHolder.TopViewer> collectTopViewers(Set<StatisticsData> statisticsData,
        TopItemsReportConfiguration configuration) {
        Map<User, TopViewer> topViewerMap = new HashMap<>();
        statisticsData.forEach(sd -> {
            // Records with a null or empty viewer map add nothing.
            if (MapUtils.isEmpty(sd.getUserStatistics().getViewers())) {
                return;
            }

            sd.getUserStatistics().getViewers().forEach((user, count) -> {
                // Viewers that are null or have an empty user key are left out of the ranking.
                if (user == null || StringUtils.isEmpty(user.getUserKey())) {
                    return;
                }

                // compute either returns the entry already mapped to this user or stores a new
                // one, so counts add up per User as judged by its equals and hashCode.
                TopViewer topViewer = topViewerMap.compute(user, (viewer, data) -> data == null ? new TopViewer(viewer) : data);
                topViewer.setContentCount(topViewer.getContentCount() + count.intValue());
            });
        });

        List<TopViewer> topViewers = new ArrayList<>(topViewerMap.values());
        // Sorts in descending order of the summed view count before trim keeps the top entries.
        topViewers.sort((o1, o2) -> o2.getContentCount() - o1.getContentCount());
        return FilterUtils.trim(topViewers, configuration.getContentAmount());
    }

    /**
     * Scores a user by content authored plus edits made. For example, 2 authored records and edits
     * counted 3 give a score of 5.
     */
    private Set<TopContributor> collectTopContributors(Set<StatisticsData> statisticsData,
        TopItemsReportConfiguration configuration) {
        Map<User, TopContributor> topContributorMap = new HashMap<>();
        statisticsData.forEach(sd -> {
            User author = sd.getAuthor();
            // Records with no usable author are skipped as a whole, including their editors.
            if (author == null || StringUtils.isEmpty(author.getUserKey())) {
                return;
            }

            TopContributor topAuthor = topContributorMap
                .compute(author, (user, data) -> data == null ? new TopContributor(user) : data);
            // Each authored record adds exactly one to the author's content count.
            topAuthor.setContentCount(topAuthor.getContentCount() + 1);

            if (!MapUtils.isEmpty(sd.getUserStatistics().getEditors())) {
                sd.getUserStatistics().getEditors().forEach((user, count) -> {
                    if (user == null || StringUtils.isEmpty(user.getUserKey())) {
                        return;
                    }

                    TopContributor topEditor = topContributorMap
                        .compute(user, (editor, data) -> data == null ? new TopContributor(editor) : data);
                    // Adds the editor's count from this record, so edits accumulate across
                    // records.
                    topEditor.setEditCount(topEditor.getEditCount() + count.intValue());
                });
            }
        });

        List<TopContributor> topContributors = new ArrayList<>(topContributorMap.values());
        // Sorts in descending order of content count plus edit count.
        topContributors.sort((o1, o2) -> (o2.getContentCount() + o2.getEditCount())
            - (o1.getContentCount() + o1.getEditCount()));
        return FilterUtils.trim(topContributors, configuration.getContentAmount());
    }

    /**
     * Scores each author by the number of authored records plus their comments and likes. For
     * example, 2 pages with 4 comments and 1 like in total give a score of 7.
     */
    private Set<TopAuthor> collectTopAuthors(Collection<StatisticsData> statisticsData,
        TopItemsReportConfiguration configuration) {
        Map<User, TopAuthor> topAuthorsMap = new HashMap<>();
        statisticsData.forEach(sd -> {
            User author = sd.getAuthor();
            // Content without an author, or with an empty user key, counts for nobody.
            if (author == null || StringUtils.isEmpty(author.getUserKey())) {
                return;
            }

            TopAuthor topAuthor = topAuthorsMap.compute(author, (user, data) -> data == null ? new TopAuthor(user) : data);
            topAuthor.setContentCount(topAuthor.getContentCount() + 1);
            topAuthor.setCommentCount(topAuthor.getCommentCount() + sd.getCommentCount());
            topAuthor.setLikeCount(topAuthor.getLikeCount() + sd.getLikeCount());
        });

        List<TopAuthor> topAuthors = new ArrayList<>(topAuthorsMap.values());
        topAuthors.sort((o1, o2) -> (o2.getLikeCount() + o2.getContentCount() + o2.getCommentCount())
            - (o1.getLikeCount() + o1.getContentCount() + o1.getCommentCount()));
        return FilterUtils.trim(topAuthors, configuration.getContentAmount());
    }

    /**
     * Decides whether a record enters the report. It checks, in order, the allowed authors,
     * ignored authors, required commentators, ignored commentators and labels. The && chain stops
     * at the first failing check.
     */
    private boolean isAccepted(StatisticsData statisticsData, TopItemsReportConfiguration configuration) {
        List<User> authors = configuration.getAuthors();
        List<User> ignoredAuthors = configuration.getIgnoredAuthors();
        List<User> commentators = configuration.getCommentators();
        List<User> ignoredCommentators = configuration.getIgnoredCommentators();
        List<String> labels = configuration.getLabels();
        // If no label matching strategy is configured, ALL is used.
        MatchingStrategy strategy = configuration.getLabelMatchingStrategy() == null ? MatchingStrategy.ALL
                : configuration.getLabelMatchingStrategy();

        // The inherited configurationService is cast here because only
        // TopItemsReportConfigurationService offers getContentEntity.
        TopItemsReportConfigurationService contentConfigurationService = (TopItemsReportConfigurationService) configurationService;
        // Long.valueOf throws NumberFormatException when the content id is not a decimal number. A
        // null entity becomes an empty Optional.
        Optional<SpaceContentEntityObject> optional = Optional.ofNullable(contentConfigurationService
                .getContentEntity(statisticsData.getContentType(), Long.valueOf(statisticsData.getContentId())));

        Map<String, Object> additionalInfo = statisticsData.getAdditionalInfo();
        // A missing author is replaced by a blank User, so the author filters still receive a
        // non-null value.
        User contentAuthor = Optional.ofNullable(statisticsData.getAuthor()).orElse(new User());
        // Content whose entity cannot be found is treated as having no labels.
        List<String> contentLabels = optional
                .map(e -> e.getLabels().stream().map(Label::getName).collect(Collectors.toList()))
                .orElse(new ArrayList<>());
        // Stores the labels on the record itself, changing the shared StatisticsData object.
        additionalInfo.put("labels", contentLabels);
        Set<User> contentCommentators = statisticsData.getUserStatistics().getCommentators().keySet();

        return FilterUtils.isUserAccepted(authors, contentAuthor, "Author")
            && FilterUtils.isUserAccepted(ignoredAuthors, contentAuthor, "Ignored Author", CheckStrategy.NOT_CONTAINS)
            && FilterUtils.isUsersAccepted(commentators, contentCommentators, "Commentators")
            && FilterUtils.isUsersAccepted(ignoredCommentators, contentCommentators, "Ignored Commentators", CheckStrategy.NOT_CONTAINS)
            && FilterUtils.isLabelAccepted(labels, strategy, contentLabels);
    }
}
