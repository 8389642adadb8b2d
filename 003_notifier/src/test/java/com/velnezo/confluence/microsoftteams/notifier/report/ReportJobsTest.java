package com.velnezo.confluence.microsoftteams.notifier.report;

import static com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData.ContentType.BLOG_POST;
import static com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData.ContentType.PAGE;
import static com.velnezo.confluence.microsoftteams.notifier.report.ReportScheduleTest.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters;
import com.atlassian.confluence.plugins.tasklist.search.SortColumn;
import com.atlassian.confluence.plugins.tasklist.search.SortOrder;
import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.ApplicationUpdateConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.HistoricalStatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.ProgressStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsAlertDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsReminderAlertConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.TimePeriod;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.report.taskremind.InlineTaskServiceHolder;
import com.velnezo.confluence.microsoftteams.notifier.services.ApplicationUpdateConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.ContentStatisticReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.ProgressStatisticReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticService;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticsReminderReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.TaskReminderReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.TopItemsReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.util.DateTimeUtil;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.model.AbstractApplicationUpdateConfiguration.Application;
import com.velnezo.model.AppVersion;
import com.velnezo.model.Delivery;
import com.velnezo.model.User;
import com.velnezo.model.VersionPayloadHolder;
import com.velnezo.service.impl.AppVersionService;
import com.velnezo.util.ConnectorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Each report job through its executor and creator, with the host services mocked. */
@SuppressWarnings("unchecked")
class ReportJobsTest {
    /**
     * Returns the key, plus any arguments in brackets, so asserts match without message bundles.
     * For example, getText("top.readers.stats", "Bob B", 3) gives "top.readers.stats[Bob B, 3]".
     */
    private final I18nResolver i18n = new I18nResolver() {
        public String getText(String key) {
            return key;
        }

        public String getText(String key, Serializable... arguments) {
            return key + Arrays.toString(arguments);
        }
    };
    private final WebResourceUrlProvider urls = mock(WebResourceUrlProvider.class);
    private final StatisticService statisticService = mock(StatisticService.class);
    private final PageManager pageManager = mock(PageManager.class);
    private final SpaceManager spaceManager = mock(SpaceManager.class);
    private final UserAccessor userAccessor = mock(UserAccessor.class);
    private final GeneralConfluenceValidationHelper helper = mock(GeneralConfluenceValidationHelper.class);
    private final Space space = new Space("DEV");

    ReportJobsTest() {
        // One base URL for every mode, so each link reads as base plus URL path.
        when(urls.getBaseUrl(any(com.atlassian.plugin.webresource.UrlMode.class))).thenReturn("http://host");
        // The task search must be limited to this id, 5.
        space.setId(5);
        when(spaceManager.getSpace("DEV")).thenReturn(space);
    }

    @Test
    void contentReportListsNewPopularAndStaleContent() {
        // The old content is reachable both as lists of the space and by id, for whichever lookup
        // the report makes.
        Page oldPage = content(new Page(), 1, "Old page");
        BlogPost oldPost = content(new BlogPost(), 2, "Old post");
        when(pageManager.getPages(space, true)).thenReturn(List.of(oldPage));
        when(pageManager.getBlogPosts(space, true)).thenReturn(List.of(oldPost));
        when(pageManager.getPage(1)).thenReturn(oldPage);
        when(pageManager.getBlogPost(2)).thenReturn(oldPost);
        when(pageManager.getAbstractPage(1)).thenReturn(oldPage);
        when(pageManager.getAbstractPage(2)).thenReturn(oldPost);
        StatisticsData fresh = stats(PAGE, 3, "New page", 5);
        // Created just now, so it falls inside the one-month window as new content.
        fresh.setCreateTimestamp(System.currentTimeMillis());
        when(statisticService.getByTag("DEV", false)).thenReturn(List.of(fresh));
        ContentStatisticReportConfiguration configuration = new ContentStatisticReportConfiguration();
        configuration.setName("Content");
        // A source with only a space key covers the whole space.
        configuration.getSources().add(source("DEV", null, null));
        // All section types, so the new, popular and stale sections all appear.
        configuration.setSectionTypes(List.of(ContentStatisticReportConfiguration.SectionType.values()));
        configuration.setTimePeriod(new TimePeriod(1, TimePeriod.TimeUnit.MONTH));
        ContentStatisticReportConfigurationService service = new ContentStatisticReportConfigurationService(
                null, List.of(), helper, userAccessor, pageManager, spaceManager);

        String card = card(new ContentStatisticsReportExecutor(service, null,
                new ContentStatisticsReportCreator(i18n, urls, mock(DateTimeUtil.class)), statisticService), configuration);

        // The fresh page with views shows as new and popular. The old content, which has no
        // statistics, shows as stale.
        assertTrue(card.contains("new.content") && card.contains("popular.content") && card.contains("[New page](http://host/x/3)"), card);
        assertTrue(card.contains("stale.content") && card.contains("[Old page]") && card.contains("[Old post]"), card);
    }

    @Test
    void topItemsReportRanksAuthorsReadersAndPages() throws Exception {
        StatisticsData guide = stats(PAGE, 1, "Guide", 3);
        guide.setAuthor(new User("alice", "Alice A"));
        // Bob viewed Guide 3 times, which makes him the top reader.
        guide.getUserStatistics().getViewers().put(new User("bob", "Bob B"), 3);
        StatisticsData news = stats(BLOG_POST, 2, "News", 1);
        news.setAuthor(new User("carol", "Carol C"));
        // Round-tripped through JSON, so the report reads the data as if loaded from storage,
        // user-keyed maps included.
        when(statisticService.getByTag("DEV", false)).thenReturn(List.of(stored(guide), stored(news)));
        TopItemsReportConfiguration configuration = new TopItemsReportConfiguration();
        configuration.setName("Top");
        configuration.getSources().add(source("DEV", null, null));
        configuration.setSectionTypes(List.of(TopItemsReportConfiguration.SectionType.AUTHOR,
                TopItemsReportConfiguration.SectionType.READER, TopItemsReportConfiguration.SectionType.PAGE));
        // Carol is ignored, so neither her post nor her name may appear.
        configuration.setIgnoredAuthors(List.of(new User("carol")));
        configuration.setTimePeriod(new TimePeriod(1, TimePeriod.TimeUnit.WEEK));
        TopItemsReportConfigurationService service = new TopItemsReportConfigurationService(null, List.of(), helper, userAccessor, pageManager, spaceManager);

        String card = card(new TopItemsReportExecutor(service, null, new TopItemsReportCreator(i18n, urls), statisticService), configuration);

        assertTrue(card.contains("top.author.stats[Alice A, 1, 1, 0, 0]") && card.contains("top.readers.stats[Bob B, 3]"), card);
        assertTrue(card.contains("[Guide](http://host/x/1)") && !card.contains("News") && !card.contains("Carol"), card);
    }

    @Test
    void progressReportSearchesTheSourcesAndShowsTheChangeSinceTheLastRun() {
        CQLSearchService search = mock(CQLSearchService.class);
        PageResponse<Content> found = mock(PageResponse.class);
        // The search finds only content 1, although content 2 is also a source.
        when(found.getResults()).thenReturn(List.of(new Content(ContentId.of(1), ContentType.PAGE)));
        when(search.searchContent(any(), any())).thenReturn(found);
        when(statisticService.get(PAGE, 1L)).thenReturn(stats(PAGE, 1, "Plan", 12));
        HistoricalStatisticsData last = new HistoricalStatisticsData();
        last.setStatisticsData(stats(PAGE, 1, "Plan", 9));
        // The history key is report id, content type and content id: 7_PAGE_1. The last run had 9
        // views against 12 now, so the card shows +3.
        when(statisticService.getHistoryByKey("7_PAGE_1")).thenReturn(last);
        ConfluenceUser alice = mock(ConfluenceUser.class);
        when(alice.getName()).thenReturn("alice");
        ProgressStatisticReportConfiguration configuration = new ProgressStatisticReportConfiguration();
        configuration.setId(7);
        configuration.setName("Progress");
        configuration.setTimePeriod(new TimePeriod(1, TimePeriod.TimeUnit.WEEK));
        // The author's key must resolve to a user, whose name goes into the CQL creator clause.
        when(userAccessor.getUserByKey(new UserKey("alice"))).thenReturn(alice);
        configuration.setOwner(new User("alice"));
        configuration.setAuthors(List.of(new User("alice")));
        configuration.getSources().addAll(List.of(source(null, PAGE, 1L), source(null, BLOG_POST, 2L)));
        ProgressStatisticReportConfigurationService service = new ProgressStatisticReportConfigurationService(
                null, List.of(), helper, userAccessor, pageManager, spaceManager);
        service.validate(configuration);

        String card = card(new ProgressStatisticReportExecutor(service, null,
                new ProgressStatisticReportCreator(i18n, urls), search, statisticService), configuration);

        assertTrue(card.contains("report.progress[[Plan](http://host/x/1), 12, +3, 0, 0, 0, 0, 0, 0]"), card);
        // Page and blog post ids go into separate type clauses joined by "or", newest first.
        verify(search).searchContent(eq("creator in (alice) and ((type = page and id in (1)) or (type = blogpost and id in (2)))"
                + " order by created desc"), any());
    }

    @Test
    void alertFiresBelowOrFromTheThresholdAndWaitsWhileDoneIsNotReached() {
        when(statisticService.get(PAGE, 1L)).thenReturn(stats(PAGE, 1, "A", 4));
        // A has 4 views and B has 5, against a threshold of 5.
        when(statisticService.get(PAGE, 2L)).thenReturn(stats(PAGE, 2, "B", 5));
        StatisticsReminderAlertConfiguration configuration = new StatisticsReminderAlertConfiguration();
        configuration.setName("Alert");
        configuration.setThreshold(5);
        configuration.setDelivery(new Delivery());
        configuration.getDelivery().setDate("2025-03-10");
        configuration.getSources().addAll(List.of(source(null, PAGE, 1L), source(null, PAGE, 2L)));
        configuration.getSources().get(0).setTitle("A");
        StatisticsReminderReportConfigurationService service = mock(StatisticsReminderReportConfigurationService.class);
        StatisticsReminderAlertExecutor executor = new StatisticsReminderAlertExecutor(service, null, new StatisticsReminderAlertCreator(i18n, urls), statisticService);

        // With the default condition, only A, which is below 5, alerts.
        assertEquals(List.of(1L), alerted(executor, configuration));
        // The alert link shows the source title and its count.
        assertTrue(card(executor, configuration).contains("[A - 4](http://host"));
        configuration.setCondition(StatisticsReminderAlertConfiguration.Condition.DONE);
        // With DONE, only B, which reached 5, alerts.
        assertEquals(List.of(2L), alerted(executor, configuration));

        // B drops to 4, so nothing is done yet.
        when(statisticService.get(PAGE, 2L)).thenReturn(stats(PAGE, 2, "B", 4));
        StatisticsAlertDataHolder none = executor.getPayloadDataByConfiguration(configuration, new Date());
        // An empty result keeps the alert enabled, clears its delivery date and saves it.
        executor.postExecute(Map.of(configuration, none), List.of(configuration), new ArrayList<>());
        assertTrue(none.isEmpty() && configuration.isEnabled());
        assertNull(configuration.getDelivery().getDate());
        verify(service).save(configuration, false);
    }

    @Test
    void applicationUpdateReportTellsTheNewVersionsAndStoresThem() {
        AppVersionService versions = mock(AppVersionService.class);
        when(versions.getLastAvailableProductVersion("confluence")).thenReturn(new AppVersion("confluence", "Confluence", "8.5.0"));
        AppVersion stored = new AppVersion("confluence", "Confluence", "8.4.0");
        stored.setId(4);
        when(versions.get("confluence")).thenReturn(stored);
        when(versions.getLastAvailablePluginVersion("app")).thenReturn(new AppVersion("app", "App", "1.0"));
        // The product's stored version is older than the one available. The plugin's are equal, so
        // it has nothing new.
        when(versions.get("app")).thenReturn(new AppVersion("app", "App", "1.0"));
        ApplicationUpdateConfiguration configuration = new ApplicationUpdateConfiguration();
        configuration.setName("Updates");
        configuration.getProducts().add(application("confluence"));
        configuration.getPlugins().add(application("app"));
        ApplicationUpdateReportExecutor executor = new ApplicationUpdateReportExecutor(mock(ApplicationUpdateConfigurationService.class),
                null, new ApplicationUpdateReportCreator(i18n, urls), versions);

        VersionPayloadHolder holder = executor.getPayloadDataByConfiguration(configuration, new Date());
        // The unchanged plugin gets no entry.
        assertTrue(holder.getPluginVersions().isEmpty());
        assertTrue(card(executor, configuration).contains("new.version: 8.5.0"));
        executor.postExecute(Map.of(configuration, holder), List.of(configuration), List.of());
        // Saved under the stored record's id 4 with the new version, so the record is updated
        // rather than added.
        verify(versions).save(argThat(v -> v.getId() == 4 && "8.5.0".equals(v.getVersion())));
    }

    @Test
    void taskReminderListsTheTasksOfTheChosenSpacesAsTheOwner() {
        List<SearchTaskParameters> searches = new ArrayList<>();
        List<ConfluenceUser> searchers = new ArrayList<>();
        PageResponse<Task> tasks = mock(PageResponse.class);
        Task moved = task("Moved", TaskStatus.UNCHECKED);
        // Content 11 has no page in the mock, so its link falls back to the bare base URL.
        moved.setContentId(11);
        // The bodies carry storage markup, a user link and a time element, which the card must
        // render as text.
        when(tasks.getResults()).thenReturn(List.of(task("<span>Call <ac:link><ri:user ri:userkey=\"u1\" /></ac:link></span>", TaskStatus.CHECKED),
                task("Write docs", TaskStatus.UNCHECKED), task("Ship by <time datetime=\"2025-03-05\" />", TaskStatus.UNCHECKED), moved));
        // Records each search and the user it runs as.
        InlineTaskService taskService = parameters -> {
            searches.add(parameters);
            searchers.add(AuthenticatedUserThreadLocal.get());
            return tasks;
        };
        InlineTaskServiceHolder holder = mock(InlineTaskServiceHolder.class);
        when(holder.getInlineTaskService()).thenReturn(taskService);
        TaskReminderReportConfigurationService service = new TaskReminderReportConfigurationService(null, List.of(), helper, userAccessor);
        ConfluenceUser bob = mock(ConfluenceUser.class);
        when(bob.getName()).thenReturn("bob");
        when(userAccessor.getUserByKey(new UserKey("u1"))).thenReturn(bob);
        ConfluenceUser owner = mock(ConfluenceUser.class);
        when(userAccessor.getUserByKey(new UserKey("owner"))).thenReturn(owner);
        BlogPost post = content(new BlogPost(), 10, "Tasks");
        when(pageManager.getAbstractPage(10)).thenReturn(post);
        LocaleManager localeManager = mock(LocaleManager.class);
        when(localeManager.getSiteDefaultLocale()).thenReturn(Locale.US);
        TimeZoneManager timeZoneManager = mock(TimeZoneManager.class);
        // a site zone behind the server's: the server's midnight of a due day is still the day before there
        when(timeZoneManager.getDefaultTimeZone()).thenReturn(TimeZone.getTimeZone("Etc/GMT+12"));
        TaskReminderReportConfiguration configuration = new TaskReminderReportConfiguration();
        configuration.setName("Tasks");
        // DEV resolves to space id 5. The window is 7 days, and at most 5 tasks are asked for.
        configuration.setSourceKeys(List.of("DEV"));
        configuration.setExpirations(List.of(TaskReminderReportConfiguration.Expiration.EXPIRING_WITHIN));
        configuration.setDays(7);
        configuration.setTaskCount(5);
        configuration.setOwner(new User("owner"));

        String card = card(new InlineTaskReminderScheduledReportExecutor(holder, spaceManager, service, userAccessor, null,
                new InlineTaskReminderScheduledReportCreator(userAccessor, pageManager, urls, localeManager,
                        timeZoneManager, i18n)), configuration);

        // The user link renders as the user's name.
        assertTrue(card.contains("* [Call bob](http://host/x/10)") && card.contains("* [Write docs](http://host/x/10)"), card);
        // The time element renders as a short US date of the same due day, despite the site zone
        // being behind.
        assertTrue(card.contains("* [Ship by 3/5/25](http://host/x/10)") && card.contains("* [Moved](http://host)"), card);
        // The search ran as the owner, and the thread's user is cleared afterwards.
        assertEquals(List.of(owner), searchers);
        assertNull(AuthenticatedUserThreadLocal.get());
        SearchTaskParameters search = searches.get(0);
        assertEquals(List.of(5L), search.getSpaceIds());
        assertEquals(5, search.getPageSize());
        // The due window spans exactly 7 days: 7 × 86,400,000 ms = 604,800,000 ms.
        assertEquals(7L * 24 * 3600 * 1000, search.getEndDueDate().getTime() - search.getStartDueDate().getTime());
        // Sorted by due date, latest first.
        assertEquals(SortColumn.DUE_DATE, search.getSortParameters().getSortColumn());
        assertEquals(SortOrder.DESCENDING, search.getSortParameters().getSortOrder());
    }

    /**
     * Runs the job through the configuration tester and fails with the reported error unless the
     * status is ok.
     */
    private String card(AbstractReportExecutor<?, ?> executor, ScheduledEntity configuration) {
        Map<String, Object> result = new ReportConfigurationTester().testConfiguration(null, false, configuration, executor);
        assertEquals("ok", result.get("status"), String.valueOf(result.get("error")));
        return (String) result.get("content");
    }

    /**
     * The content ids the alert would fire for, in order.
     */
    private List<Long> alerted(StatisticsReminderAlertExecutor executor, StatisticsReminderAlertConfiguration configuration) {
        return executor.getPayloadDataByConfiguration(configuration, new Date()).getData().stream()
                .map(alert -> alert.getSourceEntity().getContentId()).collect(Collectors.toList());
    }

    /**
     * All content sits in space DEV with URL path /x/ plus its id, which the link asserts rely on.
     */
    private <T extends SpaceContentEntityObject> T content(T content, long id, String title) {
        content.setId(id);
        content.setTitle(title);
        content.setSpace(space);
        content.setUrlPath("/x/" + id);
        return content;
    }

    private static StatisticsData stats(StatisticsData.ContentType type, long id, String title, int views) {
        StatisticsData data = new StatisticsData("DEV", type, id);
        data.setTitle(title);
        data.setUrlPath("/x/" + id);
        data.setViewCount(views);
        // Viewed just now, so the views fall inside every report window.
        data.setViewTimestamp(System.currentTimeMillis());
        return data;
    }

    private static StatisticsData stored(StatisticsData data) throws Exception {
        return ConnectorUtil.createObjectMapper().readValue(ConnectorUtil.createObjectMapper().writeValueAsString(data), StatisticsData.class);
    }

    private static Application application(String key) {
        Application application = new Application();
        application.setKey(key);
        return application;
    }

    private static Task task(String body, TaskStatus status) {
        Task task = new Task();
        task.setContentId(10);
        task.setBody(body);
        task.setStatus(status);
        return task;
    }
}
