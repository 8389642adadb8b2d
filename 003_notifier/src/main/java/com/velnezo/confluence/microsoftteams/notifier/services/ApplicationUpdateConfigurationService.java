/*
 * Validates and enriches application-update report configurations, which track product or plugin
 * updates rather than space content. validate runs the inherited checks first, then forces
 * scheduled delivery and rejects a configuration that names neither products nor plugins.
 * doEnhancement fills in plugin display names in place: the installed plugin's name wins, and the
 * latest available version is asked only for plugins that aren't installed and have no name yet. A
 * failed lookup is logged at warn level and skipped, so one bad plugin key doesn't stop names
 * being filled for the rest.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.ApplicationUpdateConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.repository.ApplicationUpdateConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.validators.AdminValidationHelper;
import com.velnezo.model.AppVersion;
import com.velnezo.service.OperationListener;
import com.velnezo.service.impl.AppVersionService;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationUpdateConfigurationService extends AbstractReportConfigurationService<ApplicationUpdateConfiguration> {

    /**
     * Only consulted in doEnhancement, as the fallback name source for plugins that the plugin
     * accessor doesn't know.
     */
    protected final AppVersionService appVersionService;
    private final PluginAccessor pluginAccessor;

    @Inject
    public ApplicationUpdateConfigurationService(ApplicationUpdateConfigurationRepository pluginRepository,
                                                 List<OperationListener> operationListeners,
                                                 AdminValidationHelper validationHelper,
                                                 @ComponentImport UserAccessor userAccessor,
                                                 @ComponentImport PluginAccessor pluginAccessor,
                                                 AppVersionService appVersionService) {
        super(pluginRepository, operationListeners, validationHelper, userAccessor);
        this.pluginAccessor = pluginAccessor;
        this.appVersionService = appVersionService;
    }

    @Override
    public void validate(ApplicationUpdateConfiguration configuration) {
        super.validate(configuration);

        // Set unconditionally, whatever the request held; because super.validate has already run,
        // the inherited checks saw the submitted value.
        configuration.getDelivery().setDeliverOnSchedule(true);

        // Either list being non-empty is enough; null and empty lists both count as empty here.
        // For example, no products and one plugin key passes.
        if (CollectionUtils.isEmpty(configuration.getProducts()) && CollectionUtils.isEmpty(configuration.getPlugins())) {
            throw new RuntimeException("Either products or plugins updates should be set up");
        }
    }

    @Override
    protected void doEnhancement(ApplicationUpdateConfiguration configuration) {
        if (CollectionUtils.isNotEmpty(configuration.getPlugins())) {
            configuration.getPlugins().forEach(pluginSource -> {
                try {
                    Plugin plugin = pluginAccessor.getPlugin(pluginSource.getKey());
                    // An installed plugin's name always overwrites the stored one; for a plugin
                    // that isn't installed, a non-blank stored name is kept and no version lookup
                    // happens.
                    if (plugin != null) {
                        pluginSource.setName(plugin.getName());
                    } else if (StringUtils.isBlank(pluginSource.getName())) {
                        // The inner try keeps a failed version lookup local to this plugin; the
                        // outer one catches failures of the plugin accessor itself.
                        try {
                            AppVersion availableVersion = appVersionService.getLastAvailablePluginVersion(pluginSource.getKey());
                            if (availableVersion != null) {
                                pluginSource.setName(availableVersion.getName());
                            }
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            });
        }
    }

    @Override
    protected List<String> getSpaceKeys(ApplicationUpdateConfiguration configuration) {
        // These updates aren't tied to a space, so the configuration is attributed to the
        // ALL_SPACES marker as its only space key.
        return Arrays.asList(Configuration.ALL_SPACES);
    }

    @Override
    public String getType() {
        return ApplicationUpdateConfiguration.TYPE;
    }

    @Override
    public Class<ApplicationUpdateConfiguration> getConfigurationClass() {
        return ApplicationUpdateConfiguration.class;
    }
}
