/*
 * Binds the scheduled-configuration repository base to ContentStatisticReportConfiguration and
 * registers it as a Spring component; the class only wires its dependencies.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractScheduledConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticReportConfiguration;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ContentStatisticReportConfigurationRepository extends AbstractScheduledConfigurationRepository<ContentStatisticReportConfiguration> {
    /**
     * Passes ActiveObjects and the transaction template straight to the base, which takes no cache
     * manager, matching the other scheduled-configuration repositories here.
     */
    @Inject
    public ContentStatisticReportConfigurationRepository(final @ComponentImport ActiveObjects activeObjects, final @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
