/*
 * Binds the scheduled-configuration repository base to ApplicationUpdateConfiguration and
 * registers the result as a Spring component, with no members of its own beyond the constructor.
 */
package com.velnezo.confluence.microsoftteams.notifier.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.impl.AbstractScheduledConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.ApplicationUpdateConfiguration;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ApplicationUpdateConfigurationRepository extends AbstractScheduledConfigurationRepository<ApplicationUpdateConfiguration> {

    /**
     * The cached repositories in this package also take a CacheManager; this base takes only
     * ActiveObjects and the transaction template, both passed on unchanged.
     */
    @Inject
    public ApplicationUpdateConfigurationRepository(final @ComponentImport ActiveObjects activeObjects, final @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }
}
