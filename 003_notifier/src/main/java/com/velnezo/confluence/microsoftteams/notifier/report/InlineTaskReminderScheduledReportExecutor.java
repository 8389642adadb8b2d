/*
 * Gathers inline tasks for a task reminder report configuration and hands them, merged into one
 * set, to the base executor's report pipeline. For each configured expiration a search is built
 * from the configuration's spaces, assignees, creators, status and a due or created date window
 * around the run date. That search is paged as the configuration owner until the configured task
 * count is reached or no pages remain. The inline task service comes from a holder at run time and
 * is called reflectively; when the holder has none, the report gets no tasks.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfigurationLevel;
import com.velnezo.confluence.microsoftteams.notifier.model.InlineTaskDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration.Expiration;
import com.velnezo.confluence.microsoftteams.notifier.report.taskremind.InlineTaskServiceHolder;
import com.velnezo.confluence.microsoftteams.notifier.report.taskremind.SearchTaskParameters;
import com.velnezo.confluence.microsoftteams.notifier.report.taskremind.SearchTaskSortParameter;
import com.velnezo.confluence.microsoftteams.notifier.services.TaskReminderReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.model.User;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.beanutils.MethodUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import static java.util.stream.Collectors.toSet;

@Slf4j
@Component
public class InlineTaskReminderScheduledReportExecutor extends AbstractReportExecutor<TaskReminderReportConfiguration, InlineTaskDataHolder> {

    private final InlineTaskServiceHolder inlineTaskServiceHolder;
    private final TaskReminderReportConfigurationService service;
    private final SpaceManager spaceManager;
    private final UserAccessor userAccessor;

    @Inject
    public InlineTaskReminderScheduledReportExecutor(InlineTaskServiceHolder inlineTaskServiceHolder, @ComponentImport SpaceManager spaceManager,
                                                     TaskReminderReportConfigurationService service, @ComponentImport UserAccessor userAccessor,
                                                     UrlConfigurationServiceImpl urlConfigurationService, InlineTaskReminderScheduledReportCreator inlineTaskReminderScheduledReportCreator) {
        super(service, urlConfigurationService, inlineTaskReminderScheduledReportCreator);
        this.inlineTaskServiceHolder = inlineTaskServiceHolder;
        this.service = service;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
    }

    @Override
    protected InlineTaskDataHolder getPayloadDataByConfiguration(TaskReminderReportConfiguration configuration, Date date) {
        // Tasks from all expirations are merged into one set, so a task matched by two expirations
        // collapses to one entry wherever Task equality treats them as equal.
        Map<Expiration, List<Task>> tasks = getTasks(configuration, date);
        return new InlineTaskDataHolder(tasks.values().stream().flatMap(List::stream).collect(toSet()));
    }

    /**
     * Returns the tasks grouped by expiration; an empty map means either the inline task service
     * is unavailable or no expiration found anything.
     */
    public Map<Expiration, List<Task>> getTasks(TaskReminderReportConfiguration configuration, Date date) {
        if (inlineTaskServiceHolder.getInlineTaskService() == null) {
            log.debug("Inline task plugin is not found");
            return Collections.emptyMap();
        }

        Map<Expiration, List<Task>> result = new HashMap<>();
        Map<Expiration, SearchTaskParameters> params = getSearchParameters(configuration, date);

        params.forEach((expiration, value) -> {
            List<Task> tasks = searchTasks(configuration, date, value);
            // Expirations whose search yields nothing are left out of the map rather than mapped
            // to an empty list.
            if (!CollectionUtils.isEmpty(tasks)) {
                result.put(expiration, tasks);
            }
        });
        return result;
    }

    /**
     * Pages through one expiration's search, starting at page 0, until the configuration's task
     * count is reached or the service reports no more pages. The page size equals the task count,
     * so without completer filtering one page normally suffices. With filtering, a page may
     * shrink: for a task count of 10, if page 0 keeps 4 of 10 tasks and page 1 keeps 7, only 6 of
     * those 7 are added and the loop stops at 10.
     */
    private List<Task> searchTasks(TaskReminderReportConfiguration configuration, Date date, SearchTaskParameters searchTaskParameters) {
        List<Task> result = new ArrayList<>();
        int pageIndex = 0;
        PageResponse<Task> pageResponse = null;
        do {
            searchTaskParameters.setPageIndex(pageIndex++);
            pageResponse = searchTasks(configuration.getOwner().getUserKey(), searchTaskParameters);

            List<Task> tasks = pageResponse.getResults();
            if (CollectionUtils.isEmpty(tasks)) {
                log.debug("Found nothing for configuration: {}", configuration);
                // An empty page ends the search early but still returns whatever earlier pages
                // contributed.
                return result;
            }
            log.debug("Found {} tasks for date {}", tasks.size(), date);

            //additional filtering by task completer
            if (!CollectionUtils.isEmpty(configuration.getCompleteUsers())) {
                tasks = tasks.stream()
                        .filter(t -> {
                            // The completer is looked up by the name stored on the task; a task
                            // whose completer resolves to no user is dropped.
                            ConfluenceUser confluenceUser = userAccessor.getUserByName(t.getCompleteUser());
                            // The allowed completer keys are rebuilt for every task; the match is
                            // on the user's key string, not the name.
                            return (confluenceUser != null && extractKeys(configuration.getCompleteUsers()).contains(confluenceUser.getKey().getStringValue()));
                        })
                        .collect(Collectors.toList());
                log.debug("After filtering by completer {} tasks for date {}", tasks.size(), date);
            }
            //add filtered items to result, trying to achieve quantity specified by configuration.getTaskCount()
            for (int i = 0; i < tasks.size() && result.size() < configuration.getTaskCount(); i++) {
                result.add(tasks.get(i));
            }
        } while (result.size() < configuration.getTaskCount() && pageResponse.hasMore());
        return result;
    }

    // the inline task service is looked up at runtime, so it is called reflectively as the configuration owner
    @SneakyThrows
    private PageResponse<Task> searchTasks(String userKey, SearchTaskParameters parameters) {
        // Sets the thread's authenticated user for the search, so results follow the owner's
        // permissions. The thread's previous user is put back afterwards.
        ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(this.userAccessor.getUserByKey(new UserKey(userKey)));
        try {
            // Lombok's SneakyThrows lets checked exceptions from the reflective call escape
            // unchanged; the finally block still restores the previous user.
            return (PageResponse<Task>) MethodUtils.invokeMethod(inlineTaskServiceHolder.getInlineTaskService(), "searchTasks", parameters.getSearchParamsObj());
        } finally {
            AuthenticatedUserThreadLocal.set(previousUser);
        }
    }

    private Map<Expiration, SearchTaskParameters> getSearchParameters(TaskReminderReportConfiguration configuration, Date date) {
        List<Long> spaceIds = new ArrayList<>();
        // Only a global configuration whose sources name the all-spaces key searches every space;
        // otherwise the search is restricted to the spaces of its sources.
        boolean isGlobal = ConfigurationLevel.GLOBAL.equals(configuration.getLevel()) && configuration.getSources().stream()
                .anyMatch(s -> Configuration.ALL_SPACES.equalsIgnoreCase(s.getSpaceKey()));
        if (!isGlobal) {
            // Explicit space keys are resolved to ids; the all-spaces key is skipped here, and a
            // key with no space or a failing lookup is logged or ignored without stopping the
            // others.
            List<String> spaceKeys = service.getSpaceKeys(configuration);
            spaceKeys.forEach(s -> {
                if (!Configuration.ALL_SPACES.equalsIgnoreCase(s)) {
                    try {
                        Optional.ofNullable(this.spaceManager.getSpace(s)).ifPresent(space -> spaceIds.add(Long.valueOf(space.getId())));
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });
        }

        Map<Expiration, SearchTaskParameters> result = new HashMap<>();
        // An expiration whose parameters cannot be built, such as one reaching the default branch
        // below, is logged and omitted, so the remaining expirations still run.
        configuration.getExpirations().forEach(expiration -> {
            try {
                result.put(expiration, getSearchTaskParameters(expiration, configuration, spaceIds, date));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        });
        return result;
    }

    /**
     * Builds one search from the configuration, with the page size tied to the task count. For
     * days = 3 and run date D, the date window is as follows: EXPIRING_AFTER has a due date from
     * D+3 with no end; EXPIRED has a due date from D-3 to D; EXPIRING_WITHIN has a due date from D
     * to D+3; WITHOUT_DUE_DATE has a creation date from D-3.
     */
    private SearchTaskParameters getSearchTaskParameters(Expiration expiration, TaskReminderReportConfiguration configuration, List<Long> spaceIds, Date date) {
        SearchTaskParameters parameters = new SearchTaskParameters(inlineTaskServiceHolder.getInlineTaskService());
        parameters.setPageSize(configuration.getTaskCount());
        parameters.setAssigneeUserKeys(extractKeys(configuration.getAssigneesUsers()));
        parameters.setCreatorUserKeys(extractKeys(configuration.getCreatorsUsers()));
        parameters.setStatus(configuration.getTaskStatus());
        parameters.setSpaceIds(spaceIds);
        parameters.setDisplayedPages(1);
        // The search and sort parameter objects take the service instance because they build
        // objects for that service at run time.
        parameters.setSortParameters(new SearchTaskSortParameter(inlineTaskServiceHolder.getInlineTaskService()));

        int days = configuration.getDays();
        DateTime dateTime = new DateTime(date);
        switch (expiration) {
            case EXPIRING_AFTER:
                parameters.setStartDueDate(dateTime.plusDays(days).toDate());
                break;
            case EXPIRED:
                parameters.setStartDueDate(dateTime.minusDays(days).toDate());
                parameters.setEndDueDate(dateTime.toDate());
                break;
            case EXPIRING_WITHIN:
                parameters.setStartDueDate(dateTime.toDate());
                parameters.setEndDueDate(dateTime.plusDays(days).toDate());
                break;
            case WITHOUT_DUE_DATE:
                parameters.setStartCreatedDate(dateTime.minusDays(days).toDate());
                break;
            default:
                throw new RuntimeException("Unknown expiration: " + expiration);
        }

        return parameters;
    }

    /**
     * A null or empty user list yields a new empty list, so callers never receive null; the order
     * of keys follows the input.
     */
    private List<String> extractKeys(List<User> users) {
        if (CollectionUtils.isEmpty(users)) {
            return new ArrayList<>();
        }
        return users.stream()
                .map(User::getUserKey)
                .collect(Collectors.toList());
    }

}
