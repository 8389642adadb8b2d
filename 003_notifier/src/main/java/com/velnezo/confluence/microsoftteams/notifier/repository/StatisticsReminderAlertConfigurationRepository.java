package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractScheduledConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsReminderAlertConfiguration;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Scheduled configuration store for StatisticsReminderAlertConfiguration; it is built without a
 * CacheManager.
 */
@Component
public class StatisticsReminderAlertConfigurationRepository extends AbstractScheduledConfigurationRepository<StatisticsReminderAlertConfiguration> {
    /**
     * Both host services are imported and forwarded to the base in the order it declares them.
     */
    @Inject
    public StatisticsReminderAlertConfigurationRepository(final @ComponentImport ActiveObjects activeObjects, final @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
