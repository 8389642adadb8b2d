package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.plugins.tasklist.Task;
import com.velnezo.report.PayloadDataHolder;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The tasks a task reminder report lists.
 */
@Getter
@ToString
@AllArgsConstructor
public class InlineTaskDataHolder implements PayloadDataHolder {
    private final Set<Task> tasks;

    @Override
    public boolean isEmpty() {
        // A null set counts as empty too, so callers need no null check before asking.
        return tasks == null || tasks.isEmpty();
    }
}
