/*
 * Binds the scheduled-configuration repository base to TopItemsReportConfiguration and registers
 * it as a Spring component; every behaviour comes from the base.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractScheduledConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsReportConfiguration;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class TopItemsReportConfigurationRepository extends AbstractScheduledConfigurationRepository<TopItemsReportConfiguration> {
    /**
     * Forwards ActiveObjects and the transaction template to the base constructor; the class keeps
     * no state of its own.
     */
    @Inject
    public TopItemsReportConfigurationRepository(final @ComponentImport ActiveObjects activeObjects, final @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
