/*
 * Collects the data for content statistics reports and hands it to ContentStatisticsReportCreator
 * through the shared executor workflow. For each configured section type, it walks the
 * configuration's sources, each being either a whole space or a single content item. It gathers
 * new, stale or popular content from StatisticService and from the Confluence entities reached
 * through the configuration service. Every candidate must pass isAccepted, which checks author,
 * author groups and labels. Stale and popular sets are then sorted by popularity, and all three
 * sets are cut to the configured content amount.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticsDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.MatchingStrategy;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.services.AbstractStatisticsReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.ContentStatisticReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.util.FilterUtils;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ContentStatisticsReportExecutor
        extends AbstractReportExecutor<ContentStatisticReportConfiguration, ContentStatisticsDataHolder> {
    /**
     * Source of recorded per-content statistics, queried either by space key or by content type
     * and id.
     */
    private final StatisticService statisticService;

    @Autowired
    public ContentStatisticsReportExecutor(
            ContentStatisticReportConfigurationService configurationService,
            UrlConfigurationServiceImpl urlConfigurationService,
            ContentStatisticsReportCreator reportCreator,
            StatisticService statisticService) {
        super(configurationService, urlConfigurationService, reportCreator);
        this.statisticService = statisticService;
        isReschedule = true;
    }

    @Override
    protected ContentStatisticsDataHolder getPayloadDataByConfiguration(ContentStatisticReportConfiguration configuration, Date date) {
        List<ContentStatisticReportConfiguration.SectionType> sectionTypes = configuration.getSectionTypes();
        ContentStatisticsDataHolder dataHolder = new ContentStatisticsDataHolder();

        sectionTypes.forEach(sectionType -> {
            switch (sectionType) {
                case NEW:
                    dataHolder.setCreatedData(getCreatedContent(configuration, date));
                    break;
                case STALE:
                    dataHolder.setStaleData(getStaleContent(configuration, date));
                    break;
                case POPULAR:
                    dataHolder.setStatisticsData(getStatisticsContent(configuration));
                    break;
            }
        });
        log.debug("Statistics found {} for configuration {}", dataHolder, configuration);
        return dataHolder;
    }

    /**
     * A source with a non-blank space key and an incomplete type/id pair stands for the whole
     * space, so all its statistics are fetched and filtered. Otherwise, a source with a type or an
     * id is looked up as one item. A source with none of these adds nothing. The HashSet drops
     * duplicates when space and single-item sources overlap.
     */
    private Set<StatisticsData> getStatisticsContent(ContentStatisticReportConfiguration configuration) {
        Set<StatisticsData> data = new HashSet<>();
        configuration.getSources().forEach(source -> {
            if (StringUtils.isNotBlank(source.getSpaceKey())
                    && (source.getContentType() == null || source.getContentId() == null)) {
                // Copied into a new list so removeIf filters a private copy rather than the list
                // the service returned.
                List<StatisticsData> statisticsData = new ArrayList<>(statisticService.getByTag(source.getSpaceKey(), false));
                if (CollectionUtils.isNotEmpty(statisticsData)) {
                    statisticsData.removeIf(sd -> !isAccepted(sd, configuration));
                    data.addAll(statisticsData);
                }
            } else if (source.getContentType() != null || source.getContentId() != null) {
                StatisticsData sd = statisticService.get(source.getContentType(), source.getContentId());
                if (sd != null && isAccepted(sd, configuration)) {
                    data.add(sd);
                }
            }
        });
        // The HashSet has no order, so sorting must happen before trimming; otherwise the entries
        // kept would be arbitrary.
        return FilterUtils.trim(
                FilterUtils.sortByPopularity(data),
                configuration.getContentAmount());
    }

    /**
     * Uses the same source rules as the popular section, but walks every page and blog post of a
     * space through the configuration service. This way, content that never got any statistics can
     * still be reported as stale.
     */
    private Set<StatisticsData> getStaleContent(ContentStatisticReportConfiguration configuration, Date date) {
        Set<StatisticsData> data = new HashSet<>();
        configuration.getSources().forEach(source -> {
            if (StringUtils.isNotBlank(source.getSpaceKey())
                    && (source.getContentType() == null || source.getContentId() == null)) {
                List<Page> pages = ((AbstractStatisticsReportConfigurationService)configurationService).getPages(source.getSpaceKey());
                List<BlogPost> blogPosts = ((AbstractStatisticsReportConfigurationService)configurationService).getBlogPosts(source.getSpaceKey());
                pages.forEach(page ->
                        collectStaleData(source.getSpaceKey(), StatisticsData.ContentType.PAGE, page.getId(), configuration, data, date));
                blogPosts.forEach(blogPost ->
                        collectStaleData(source.getSpaceKey(), StatisticsData.ContentType.BLOG_POST, blogPost.getId(), configuration, data, date));
            } else if (source.getContentType() != null || source.getContentId() != null) {
                collectStaleData(source.getSpaceKey(), source.getContentType(), source.getContentId(), configuration, data, date);
            }
        });
        return FilterUtils.trim(
                FilterUtils.sortByPopularity(data),
                configuration.getContentAmount());
    }

    /**
     * Adds one content item to data when it is stale and accepted. Stale means the latest of its
     * comment, view, edit and like times falls before the period start. With a 7 day period, an
     * item last viewed 10 days before the run date qualifies, while one edited 3 days before does
     * not.
     */
    private void collectStaleData(String spaceKey,
                                  StatisticsData.ContentType contentType,
                                  long id,
                                  ContentStatisticReportConfiguration configuration,
                                  Collection<StatisticsData> data,
                                  Date date) {
        // The period start is recomputed for each item from the run date minus the configuration's
        // period.
        long startMillis = new DateTime(date)
                .minus(configuration.getTimePeriod().getPeriod()).getMillis();
        // Content without recorded statistics is built from the Confluence entity itself
        StatisticsData sd = Optional.ofNullable(statisticService.get(contentType, id)).orElseGet(() -> {
            // The fallback record is filled from the entity only when the entity is found;
            // otherwise only the space key, type and id are given to it here.
            StatisticsData statisticsData = new StatisticsData(spaceKey, contentType, id);
            SpaceContentEntityObject contentObject = ((AbstractStatisticsReportConfigurationService)configurationService).getContentEntity(id);
            if (contentObject != null) {
                statisticsData.getAdditionalInfo().put(StatisticsData.SPACE_NAME, contentObject.getSpace().getName());
                statisticsData.setUrlPath(contentObject.getUrlPath());
                statisticsData.setTitle(contentObject.getTitle());
                Optional.ofNullable(contentObject.getCreator()).ifPresent(
                        user -> statisticsData.setAuthor(new User(user, user.getKey().getStringValue(), user.getFullName())));
                Optional.ofNullable(contentObject.getLabels()).ifPresent(
                        labels -> {
                            List<String> contentLabels = labels.stream().map(Label::getName).collect(Collectors.toList());
                            // Labels stored here are replaced later, when isAccepted writes the
                            // entity's current labels into the same entry.
                            statisticsData.getAdditionalInfo().put(ContentStatisticReportConfigurationService.LABELS, contentLabels);
                        }
                );
            }
            return statisticsData;
        });
        // max is never empty because four values are passed, so getAsLong cannot fail. The age
        // check comes first, so isAccepted, which loads the content entity, runs only for old
        // content.
        long lastActionTime = LongStream.of(sd.getCommentTimestamp(), sd.getViewTimestamp(), sd.getEditTimestamp(), sd.getLikeTimestamp()).max().getAsLong();
        if (lastActionTime < startMillis && isAccepted(sd, configuration)) {
            data.add(sd);
        }
    }

    /**
     * Only space sources count here; single-content sources are skipped. An item is new when its
     * creation time is at or after the period start, so the boundary is inclusive. The
     * LinkedHashSet keeps the order of the getByTag results, and unlike the other sections nothing
     * is sorted before trimming.
     */
    private Set<StatisticsData> getCreatedContent(ContentStatisticReportConfiguration configuration, Date date) {
        long startMillis = new DateTime(date)
                .minus(configuration.getTimePeriod().getPeriod()).getMillis();
        Set<StatisticsData> data = new LinkedHashSet<>();
        configuration.getSources().forEach(source -> {
            if (StringUtils.isNotBlank(source.getSpaceKey())
                    && (source.getContentType() == null || source.getContentId() == null)) {
                List<StatisticsData> statisticsData = statisticService.getByTag(source.getSpaceKey(), false);
                statisticsData.forEach(
                        sd -> {
                            if (startMillis <= sd.getCreateTimestamp() && isAccepted(sd, configuration)) {
                                data.add(sd);
                            }
                        });
            }
        });
        return FilterUtils.trim(data, configuration.getContentAmount());
    }

    /**
     * Returns true only when all three filters pass, checked in the order author, groups, labels
     * and stopping at the first failure. As a side effect, it overwrites the LABELS entry of the
     * record's additional info with the labels currently on the Confluence entity.
     */
    private boolean isAccepted(StatisticsData statisticsData, ContentStatisticReportConfiguration configuration) {
        List<User> authors = configuration.getAuthors();
        List<String> groups = configuration.getGroups();
        List<String> labels = configuration.getLabels();
        // A missing label matching strategy falls back to ALL.
        MatchingStrategy strategy = configuration.getLabelMatchingStrategy() == null
                ? MatchingStrategy.ALL
                : configuration.getLabelMatchingStrategy();
        ContentStatisticReportConfigurationService contentConfigurationService = (ContentStatisticReportConfigurationService) configurationService;
        Optional<SpaceContentEntityObject> optional = Optional.ofNullable(
                contentConfigurationService.getContentEntity(statisticsData.getContentType(), statisticsData.getContentId()));
        Map<String, Object> additionalInfo = statisticsData.getAdditionalInfo();
        // A record without an author is checked as an empty User, so the author filter always
        // receives an object.
        User contentAuthor = Optional.ofNullable(statisticsData.getAuthor()).orElse(new User());
        // Unchecked cast. The value is null when the record has no author groups entry, and that
        // null is passed to the group filter as is.
        List<String> authorGroups = (List<String>) additionalInfo.get(ContentStatisticReportConfigurationService.AUTHOR_GROUPS);
        // Labels come from the live entity, not from the stored statistics; if the entity cannot
        // be found, the content is checked against an empty label list.
        List<String> contentLabels = optional.map(
                e -> e.getLabels().stream().map(Label::getName).collect(Collectors.toList())
        ).orElse(new ArrayList<>());
        additionalInfo.put(ContentStatisticReportConfigurationService.LABELS, contentLabels);
        return FilterUtils.isUserAccepted(authors, contentAuthor, "Author")
                && FilterUtils.isGroupAccepted(groups, authorGroups)
                && FilterUtils.isLabelAccepted(labels, strategy, contentLabels);
    }
}
