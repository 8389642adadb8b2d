/*
 * Collects the content a progress statistics configuration covers and pairs each item's current
 * statistics with the last snapshot stored for that configuration. After the base post-processing,
 * it saves the current figures as the new snapshot. Content is found by a CQL query built from the
 * configured authors and page or blog post sources, run as the configuration owner. The creator
 * turns each pair into a count and its change, and saving snapshots here makes the next run
 * measure against this one.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.HistoricalStatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.ProgressStatisticDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.ProgressStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.services.ProgressStatisticReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.util.CqlUtils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProgressStatisticReportExecutor extends AbstractReportExecutor<ProgressStatisticReportConfiguration, ProgressStatisticDataHolder> {

    private final CQLSearchService searchService;
    private final StatisticService statisticService;

    @Inject
    public ProgressStatisticReportExecutor(ProgressStatisticReportConfigurationService configurationService,
                                           UrlConfigurationServiceImpl urlConfigurationService,
                                           ProgressStatisticReportCreator reportCreator,
                                           @ComponentImport CQLSearchService searchService,
                                           StatisticService statisticService) {
        super(configurationService, urlConfigurationService, reportCreator);
        this.searchService = searchService;
        this.statisticService = statisticService;
        this.isReschedule = true;
    }

    @Override
    protected ProgressStatisticDataHolder getPayloadDataByConfiguration(ProgressStatisticReportConfiguration configuration, Date date) {
        ProgressStatisticDataHolder dataHolder = new ProgressStatisticDataHolder();
        List<Content> contents = getContentByCql(configuration);
        contents.forEach(content -> {
            // Content without recorded statistics is skipped, so it never appears in the report or
            // in saved history.
            StatisticsData statisticsData = statisticService.get(StatisticsData.ContentType.fromConfluenceType(content.getType()), content.getId().asLong());
            if (statisticsData != null) {
                // The history key combines the configuration id with the statistics, so each
                // configuration keeps its own baseline per content.
                HistoricalStatisticsData historicalStatisticsData = statisticService.getHistoryByKey(HistoricalStatisticsData.getKey(configuration.getId().intValue(), statisticsData));
                // The value is null when no snapshot exists yet; both the creator and postExecute
                // handle that case.
                ImmutablePair pair = ImmutablePair.of(statisticsData, historicalStatisticsData);
                dataHolder.getData().add(pair);
            }
        });
        return dataHolder;
    }

    /**
     * Runs the base post-processing first, then stores a snapshot for every pair of each
     * configuration with data.
     */
    @Override
    protected void postExecute(Map<ProgressStatisticReportConfiguration, ProgressStatisticDataHolder> dataPerConfiguration, List<ProgressStatisticReportConfiguration> configurations, List<ProgressStatisticReportConfiguration> errorConfigurations) {
        super.postExecute(dataPerConfiguration, configurations, errorConfigurations);
        dataPerConfiguration.forEach((configuration, progressStatisticDataHolder) -> {
            if (progressStatisticDataHolder == null || progressStatisticDataHolder.isEmpty()) {
                return;
            }
            //save historical data
            progressStatisticDataHolder.getData().forEach(d -> {
                HistoricalStatisticsData historicalStatisticsData = d.getValue();
                // A first run creates a new record tied to the configuration id; later runs reuse
                // the loaded record with fresh figures.
                if (historicalStatisticsData == null) {
                    historicalStatisticsData = new HistoricalStatisticsData();
                    historicalStatisticsData.setConfigurationId(configuration.getId());
                }
                historicalStatisticsData.setStatisticsData(d.getKey());
                // The snapshot is stamped with the time of saving, not the run date given to
                // getPayloadDataByConfiguration.
                historicalStatisticsData.setDate(new Date());
                statisticService.saveHistory(historicalStatisticsData);
            });
        });
    }

    /**
     * Builds and runs the CQL. It starts with the creator criterion and then, when sources name
     * pages or blog posts, adds a clause of the form ((type = page ids) or (type = blogpost ids)).
     * Results are newest first and limited to the configured content amount.
     */
    @SneakyThrows
    private List<Content> getContentByCql(ProgressStatisticReportConfiguration configuration) {
        StringBuilder cqlBuilder = new StringBuilder();
        // Each author must carry a ConfluenceUser, or the cast fails; the query matches on the
        // user name.
        List<String> authors = configuration.getAuthors().stream()
                .map(user -> ((ConfluenceUser) user.getUser()).getName())
                .collect(Collectors.toList());
        CqlUtils.addInCriteria(cqlBuilder, "creator", authors, false);

        if (CollectionUtils.isNotEmpty(configuration.getSources())) {
            List<String> ids;
            ids = configuration.getSources().stream()
                    .filter(s -> StatisticsData.ContentType.PAGE.equals(s.getContentType()))
                    .map(s -> String.valueOf(s.getContentId()))
                    .collect(Collectors.toList());
            // The page group and the blog post group are alternatives: (pages) or (blog posts).
            StringBuilder typeBuilder = new StringBuilder();
            if (CollectionUtils.isNotEmpty(ids)) {
                typeBuilder.append("(");
                typeBuilder.append("type = page");
                CqlUtils.addInCriteria(typeBuilder, "id", ids, false);
                typeBuilder.append(")");
            }

            ids = configuration.getSources().stream()
                    .filter(s -> StatisticsData.ContentType.BLOG_POST.equals(s.getContentType()))
                    .map(s -> String.valueOf(s.getContentId()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ids)) {
                // The "or" joiner is only written when a page group already precedes the blog post
                // group.
                typeBuilder.append(typeBuilder.length() > 0 ? " or (" : "(");
                typeBuilder.append("type = blogpost");
                CqlUtils.addInCriteria(typeBuilder, "id", ids, false);
                typeBuilder.append(")");
            }
            // If sources exist but none is a page or blog post, no type clause is added and only
            // the creator criterion applies.
            if (typeBuilder.length() > 0) {
                CqlUtils.appendCriteria(cqlBuilder);
                cqlBuilder.append("(").append(typeBuilder).append(")");
            }
        }
        // Newest-first ordering combined with the single page request below yields the most recent
        // items.
        cqlBuilder.append(" order by created desc");

        log.debug("CQL: {}", cqlBuilder.toString());
        List<Content> result = new ArrayList<>();
        // The search runs as the configuration owner, so results follow the owner's view
        // permissions; closing the context ends the impersonation.
        try (AutoCloseable context = AuthenticatedUserThreadLocal.asUser((ConfluenceUser) configuration.getOwner().getUser())) {
            // Only the first page is read, holding at most the configured content amount.
            PageResponse<Content> pageResponse = searchService.searchContent(cqlBuilder.toString(), new SimplePageRequest(0, configuration.getContentAmount()));
            result = pageResponse.getResults();
        }
        log.debug("Found content items: {}", result.size());
        return result;
    }

}
