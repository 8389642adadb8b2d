/*
 * Binds the scheduled-configuration repository base to TaskReminderReportConfiguration and
 * publishes it under the bean name "TaskReminderReportConfigurationRepository" through
 * jakarta.inject @Named.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractScheduledConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("TaskReminderReportConfigurationRepository")
public class TaskReminderReportConfigurationRepository extends AbstractScheduledConfigurationRepository<TaskReminderReportConfiguration> {

    /**
     * Only ActiveObjects and the transaction template are needed by this base, and both are passed
     * on unchanged; no cache manager is involved.
     */
    @Inject
    public TaskReminderReportConfigurationRepository(
            final @ComponentImport ActiveObjects activeObjects,
            final @ComponentImport TransactionTemplate transactionTemplate
    ) {
        super(activeObjects, transactionTemplate);
    }
}
