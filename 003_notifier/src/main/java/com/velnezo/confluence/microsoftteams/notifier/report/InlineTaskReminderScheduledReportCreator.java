/*
 * Builds the Microsoft Teams message for a scheduled task reminder report and returns it as a JSON
 * string. createPayload takes the report configuration and the collected inline tasks, splits them
 * into a checked group and an unchecked group, and adds each non-empty group as a toggleable item
 * with show/hide labels. Each item holds one entry per task, produced by the task body formatter.
 * The localized texts and the JSON mapper come from the inherited base class, while the formatter
 * is created once in the constructor and reused on every call.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.velnezo.confluence.microsoftteams.notifier.components.ConfluenceTaskBodyFormatter;
import com.velnezo.confluence.microsoftteams.notifier.model.InlineTaskDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.util.TeamsPayloadUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class InlineTaskReminderScheduledReportCreator extends AbstractReportCreator<TaskReminderReportConfiguration, InlineTaskDataHolder> {

    /**
     * Built in the constructor rather than injected; the user, page, locale and time zone services
     * are passed only to it.
     */
    private final ConfluenceTaskBodyFormatter confluenceTaskBodyFormatter;

    @Autowired
    public InlineTaskReminderScheduledReportCreator(
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport PageManager pageManager,
            @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport TimeZoneManager timeZoneManager,
            @ComponentImport I18nResolver i18nResolver) {
        super(i18nResolver, webResourceUrlProvider);
        this.confluenceTaskBodyFormatter =
                new ConfluenceTaskBodyFormatter(userAccessor, pageManager, webResourceUrlProvider, localeManager, timeZoneManager);
    }

    @Override
    public String createPayload(TaskReminderReportConfiguration configuration, InlineTaskDataHolder payloadHolder) {
        // Stays null if anything in the try block throws, so null means either no tasks or a
        // failed build; callers must treat null as nothing to send.
        String payload = null;
        Set<Task> tasks = payloadHolder.getTasks();
        String configurationName = configuration.getName();
        if (CollectionUtils.isEmpty(tasks)) {
            log.debug("createTasksReminderCardFromTasks() no tasks");
            return null;
        }
        try {
            String title = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.reports.task.reminder.title");
            // The configuration name is appended after " - ", so the cards of different reports
            // can be told apart.
            title = title + " - " + configurationName;
            String showText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.show");
            String hideText = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.hide");
            // The subtitle is empty and the items start empty; the complete group is added before
            // the incomplete one, so the card shows them in that order.
            MessageData messageData = new MessageData(title, "", null);
            Optional.ofNullable(getCompleteTasks(tasks, showText, hideText))
                    .ifPresent(item -> messageData.getItems().add(item));
            Optional.ofNullable(getIncompleteTasks(tasks, showText, hideText))
                    .ifPresent(item -> messageData.getItems().add(item));
            Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);
            payload = objectMapper.writeValueAsString(message);
            log.debug("Progress statistics report payload: {}", payload);
        } catch (Exception e) {
            // The error is only logged, and the method still returns null.
            log.error("Can't create card from task", e);
        }
        return payload;
    }

    /**
     * Keeps only UNCHECKED tasks; for three of them the header is the localized text followed by "
     * (3)". Returning null for an empty group lets Optional.ofNullable in createPayload skip it.
     */
    private MessageData.Item getIncompleteTasks(Set<Task> allTasks, String showText, String hideText) {
        List<Task> tasks = allTasks.stream().filter(t -> t.getStatus() == TaskStatus.UNCHECKED)
                .collect(Collectors.toList());
        if (tasks.isEmpty()) {
            return null;
        }
        String header = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.tasks.incomplete");
        header = header + " (" + tasks.size() + ")";
        // The fixed first argument is the id that tells this group apart from the "completeTasks"
        // group.
        return new MessageData.Item(
                "incompleteTasks",
                header,
                showText,
                hideText,
                getFacts(tasks));
    }

    /**
     * Same as the incomplete group but for CHECKED tasks; tasks with any other status go into
     * neither group.
     */
    private MessageData.Item getCompleteTasks(Set<Task> allTasks, String showText, String hideText) {
        List<Task> tasks = allTasks.stream().filter(t -> t.getStatus() == TaskStatus.CHECKED)
                .collect(Collectors.toList());
        if (tasks.isEmpty()) {
            return null;
        }
        String header = i18nResolver.getText("com.velnezo.confluence.microsoft.teams.tasks.complete");
        header = header + " (" + tasks.size() + ")";
        return new MessageData.Item("completeTasks",
                header,
                showText,
                hideText,
                getFacts(tasks));
    }

    /**
     * Gives one entry per task, in the order of the filtered list, which follows the iteration
     * order of the incoming Set.
     */
    private List getFacts(List<Task> tasks) {
        return tasks.stream().map(confluenceTaskBodyFormatter::parseTaskBody)
                .collect(Collectors.toList());
    }
}
