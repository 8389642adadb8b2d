/*
 * Runs as the Active Objects upgrade to model version 2 and turns each stored old single Azure
 * DevOps configuration into one or two new AzureConfiguration records. upgrade first migrates the
 * PluginSettingEntity table, logging any failure without rethrowing it. It then builds two
 * repositories over the same ActiveObjects and TransactionTemplate: one reads the old records and
 * the other saves the new ones. Every old record yields a copy with its base URL and organization.
 * When either of those is non-blank, it also yields a second copy with neither set. Each copy
 * keeps the level, user key, space key and personal access token.
 */
package com.velnezo.confluence.azure.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.ao.impl.AbstractPluginSettingRepository;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.old.AzureDevOpsConfiguration;
import com.velnezo.v2.ao.impl.AbstractPluginRepository;

import jakarta.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UpgradeTask2 implements ActiveObjectsUpgradeTask {

    /**
     * Handed to both repositories built in upgrade, so reads and writes use the same transaction
     * handling.
     */
    private final TransactionTemplate transactionTemplate;

    @Inject
    public UpgradeTask2(final TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public ModelVersion getModelVersion() {
        // Active Objects runs this task when the stored model version is below the one returned
        // here.
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects activeObjects) {
        log.info("Migrate single configuration to multiple configurations V2");
        // Migrates the table first so its schema matches PluginSettingEntity before either
        // repository reads or writes it.
        migrate(activeObjects);

        final OldAzureConfigurationRepository oldAzureConfigurationRepository = new OldAzureConfigurationRepository(activeObjects, transactionTemplate);
        final NewAzureConfigurationRepository newAzureConfigurationRepository = new NewAzureConfigurationRepository(activeObjects, transactionTemplate);

        oldAzureConfigurationRepository.getAll()
                .forEach(oldConfiguration -> {
                    // For example, an old record with a base URL and a blank organization is saved
                    // twice: once with the URL, and once with both fields left unset.
                    migrate(oldConfiguration, newAzureConfigurationRepository, true, true);
                    if (StringUtils.isNotBlank(oldConfiguration.getConfiguration().getBaseUrl())
                            || StringUtils.isNotBlank(oldConfiguration.getConfiguration().getOrganization())) {
                        migrate(oldConfiguration, newAzureConfigurationRepository, false, false);
                    }
                });
    }

    private void migrate(final AzureDevOpsConfiguration oldConfiguration,
                         final NewAzureConfigurationRepository newAzureConfigurationRepository,
                         final boolean setBaseUrl,
                         final boolean setOrganization) {
        // Builds one new record from an old one; the two flags decide whether the old base URL and
        // organization are copied, and each call saves exactly one record.
        final AzureConfiguration configuration = new AzureConfiguration();
        configuration.setName("Configuration after migration, change me!");
        configuration.setLevel(oldConfiguration.getLevel());
        if (setBaseUrl) {
            configuration.setBaseUrl(oldConfiguration.getConfiguration().getBaseUrl());
        }
        if (setOrganization) {
            configuration.setOrganization(oldConfiguration.getConfiguration().getOrganization());
        }
        configuration.setUserKey(oldConfiguration.getUserKey());
        configuration.setSpaceKey(oldConfiguration.getSpaceKey());
        // PAT is the only authorization type, so the old token always becomes a personal access
        // token.
        configuration.getAuthorization().setType(AzureConfiguration.AuthorizationType.PAT);
        configuration.getAuthorization().setPersonalAccessToken(oldConfiguration.getConfiguration().getPersonalAccessToken());

        newAzureConfigurationRepository.save(configuration);
        log.info("Configuration migrated, setBaseUrl: {}, setOrganization: {}", setBaseUrl, setOrganization);
    }

    /**
     * Catches Throwable so that a failed table migration is logged and the rest of upgrade still
     * runs.
     */
    public static void migrate(ActiveObjects activeObjects) {
        try {
            activeObjects.migrate(PluginSettingEntity.class);
        } catch (final Throwable t) {
            log.error("Error migrating AO tables:: ", t);
        }
    }

    /**
     * Reads records in the old AzureDevOpsConfiguration shape through the plugin setting
     * repository base.
     */
    public static class OldAzureConfigurationRepository extends AbstractPluginSettingRepository<AzureDevOpsConfiguration> {
        public OldAzureConfigurationRepository(final ActiveObjects activeObjects,
                                               final TransactionTemplate transactionTemplate) {
            super(activeObjects, transactionTemplate);
        }
    }

    /**
     * Stores new configurations as PluginSettingEntity rows through the v2 repository base.
     */
    public static class NewAzureConfigurationRepository extends AbstractPluginRepository<PluginSettingEntity> {
        public NewAzureConfigurationRepository(final ActiveObjects activeObjects,
                                               final TransactionTemplate transactionTemplate) {
            super(activeObjects, transactionTemplate);
        }
    }

}
