/*
 * Handles general Confluence notification configurations. validate reconciles id and key with the
 * stored records, so a save that names an existing record by one of them updates that record
 * rather than adding a second one. getSpaceKeys turns the comma-separated spaceKey field into a
 * list, and doEnhancement resolves the include and exclude user filters after the base
 * enhancement.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.ao.PluginRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.service.OperationListener;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigurationServiceImpl extends AbstractConfluenceConfigurationService<Configuration> {

    @Inject
    public ConfigurationServiceImpl(PluginRepository<Configuration> pluginRepository,
            List<OperationListener> operationListeners,
            GeneralConfluenceValidationHelper validationHelper,
            @ComponentImport UserAccessor userAccessor) {
        super(pluginRepository, operationListeners, validationHelper, userAccessor);
    }

    @Override
    protected void validate(Configuration configuration) {
        super.validate(configuration);

        // An id with the NOT_SET key takes the stored record's key, so an update keeps it; if no
        // record has that id, the key stays NOT_SET and is cleared below.
        if (configuration.getId() != null && Configuration.NOT_SET.equals(configuration.getKey())) {
            Configuration existingConfiguration = pluginRepository.get(configuration.getId());
            if (existingConfiguration != null) {
                log.debug("Updating configuration with key {}", configuration.getKey());
                configuration.setKey(existingConfiguration.getKey());
            } else {
                log.debug("Saving new configuration with key {}", configuration.getKey());
            }
        } else if (configuration.getId() == null && !Configuration.NOT_SET.equals(configuration.getKey())) {
            Configuration existingConfiguration = pluginRepository.getByKey(configuration.getKey());
            if (existingConfiguration != null) {
                log.debug("Updating configuration with key {}", configuration.getKey());
                configuration.setId(existingConfiguration.getId());
            } else {
                log.debug("Saving new configuration with key {}", configuration.getKey());
            }
        }

        // Whatever path was taken, the NOT_SET marker never leaves validate; it is replaced by
        // null.
        if (Configuration.NOT_SET.equals(configuration.getKey())) {
            configuration.setKey(null);
        }
    }

    @Override
    protected List<String> getSpaceKeys(Configuration configuration) {
        // Tokens are kept untrimmed and only blank ones are dropped: "A,,B" gives [A, B], while
        // "A, B" gives [A, " B"].
        return Arrays.stream(configuration.getSpaceKey().split(","))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    @Override
    protected void doEnhancement(Configuration configuration) {
        super.doEnhancement(configuration);

        // The inherited enrichUsers is applied to both user filter lists, after the parent's own
        // enhancement.
        enrichUsers(configuration.getConfiguration().getFilters().getIncludeUsers());
        enrichUsers(configuration.getConfiguration().getFilters().getExcludeUsers());
    }
}
