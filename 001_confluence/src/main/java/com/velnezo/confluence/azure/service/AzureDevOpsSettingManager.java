/*
 * Chooses the Azure configurations a macro may use. get loads the global settings, which are the
 * first stored record or defaults, passes their cache limits to the REST client, then searches
 * three tags in turn: the current user's key when personal tokens are allowed, the macro's space
 * key, and the global tag. Each tier is filtered by enabled flag, authorization, base URL,
 * organization and space, then sorted. The fallback flag decides how tiers combine: when set,
 * every tier adds every match; when clear, each tier adds at most one and later tiers are
 * consulted only while nothing has been found.
 */
package com.velnezo.confluence.azure.service;

import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.AbstractLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.confluence.azure.model.SearchConfigurationParameters;
import com.velnezo.confluence.common.service.MacroConfigurationService;
import com.velnezo.confluence.common.validation.GeneralRecordValidator;
import com.velnezo.v2.ao.impl.AbstractPluginRepository;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AzureDevOpsSettingManager implements MacroConfigurationService<AzureConfigurationsHolder, SearchConfigurationParameters> {

  /**
   * One repository holds both the global settings and the configurations, which are read by tag.
   */
  private final AbstractPluginRepository<PluginSettingEntity> repository;
  private final GeneralRecordValidator validationHelper;
  private final CacheableAzureRestClient azureRestClient;

  @Inject
  public AzureDevOpsSettingManager(
      AbstractPluginRepository<PluginSettingEntity> repository,
      GeneralRecordValidator validationHelper,
      CacheableAzureRestClient azureRestClient
  ) {
    this.repository = repository;
    this.validationHelper = validationHelper;
    this.azureRestClient = azureRestClient;
  }

  /**
   * Returns the first stored settings record, or unsaved defaults when none exist; nothing is
   * written back.
   */
  public AzureGlobalSettings getGlobalSettings() {
    return repository.getAll(AzureGlobalSettings.class)
        .stream()
        .findFirst()
        .orElse(new AzureGlobalSettings());
  }

  @Override
  public AzureConfigurationsHolder get(SearchConfigurationParameters searchConfigurationParameters) {
    AzureGlobalSettings globalSettings = getGlobalSettings();
    AzureConfigurationsHolder holder = new AzureConfigurationsHolder();
    // The cache limits are pushed on every lookup, so changed global settings reach the REST
    // client on the next macro lookup.
    azureRestClient.updateCacheConfiguration(globalSettings.getCacheMaxEntries(), globalSettings.getCacheExpirationInSeconds());
    log.debug("Personal tokens allowed: '{}', fallback: '{}'", globalSettings.isAllowPersonal(), globalSettings.isFallback());
    if (globalSettings.isAllowPersonal()) {
      String currentUserKey = validationHelper.getCurrentUser().getUserKey();
      List<AzureConfiguration> azureConfigurations = repository.getByTag(currentUserKey, AzureConfiguration.class);
      azureConfigurations = filterConfigurations(azureConfigurations, searchConfigurationParameters);
      addConfigurations(holder.getConfigurations(), azureConfigurations, globalSettings.isFallback());

      log.debug("Personal configurations are defined {}", !azureConfigurations.isEmpty());
    }
    // Example with personal tokens allowed and fallback off: one personal match fills the holder,
    // so the space and global tiers are skipped. With no personal match and two space matches,
    // only the first space match is added and the global tier is skipped. With fallback on, all
    // matches from every tier are appended in personal, space, global order.
    if (holder.getConfigurations().isEmpty() || globalSettings.isFallback()) {
      log.debug("Personal configurations are not found or fallback is allowed. Adding space level configurations");
      List<AzureConfiguration> azureConfigurations = repository.getByTag(searchConfigurationParameters.getSpaceKey(), AzureConfiguration.class);
      azureConfigurations = filterConfigurations(azureConfigurations, searchConfigurationParameters);
      addConfigurations(holder.getConfigurations(), azureConfigurations, globalSettings.isFallback());
      log.debug("Space configurations are defined {}", !azureConfigurations.isEmpty());
    } else {
      log.debug("Space configurations have not been added");
    }
    if (holder.getConfigurations().isEmpty() || globalSettings.isFallback()) {
      log.debug("Global configurations are being added");
      // Tag under which global-level configurations are stored
      List<AzureConfiguration> azureConfigurations = repository.getByTag(AzureConfiguration.ALL_SPACES, AzureConfiguration.class);
      azureConfigurations = filterConfigurations(azureConfigurations, searchConfigurationParameters);
      addConfigurations(holder.getConfigurations(), azureConfigurations, globalSettings.isFallback());
    } else {
      log.debug("Global configurations have not been added");
    }
    return holder;
  }

  /**
   * Fallback on appends every match; off appends only the first, and an empty list adds nothing.
   */
  private void addConfigurations(List<AzureConfiguration> allConfigurations, List<AzureConfiguration> configurationsToAdd, boolean fallback) {
    if (fallback) {
      allConfigurations.addAll(configurationsToAdd);
    } else {
      if (!configurationsToAdd.isEmpty()) {
        allConfigurations.add(configurationsToAdd.get(0));
      }
    }
  }

  private List<AzureConfiguration> filterConfigurations(List<AzureConfiguration> configurations, SearchConfigurationParameters searchConfigurationParameters) {
    return configurations.stream()
        .filter(this::filterByEnabled)
        .filter(this::filterByAuthorization)
        .filter(configuration -> filterByBaseUrl(configuration, searchConfigurationParameters.getBaseUrl()))
        .filter(configuration -> filterByOrganization(configuration, searchConfigurationParameters.getOrganization()))
        .filter(configuration -> filterBySpace(configuration, searchConfigurationParameters.getSpaceKey()))
        .sorted(Comparator.comparing(AzureConfiguration::getBaseUrl, Comparator.nullsLast(Comparator.comparing(s -> s))).thenComparing(AzureConfiguration::getOrganization, Comparator.nullsLast(Comparator.comparing(s -> s))))
        .collect(Collectors.toList());
  }

  /**
   * The decision is left to the configuration itself; the second log entry, written only on
   * rejection, records the space fields behind it.
   */
  private boolean filterBySpace(AzureConfiguration configuration, String targetSpaceKey) {
    boolean flag = configuration.isSpaceAllowed(targetSpaceKey);
    log.debug("Configuration '{}' can process space key({}): {}", configuration.getName(), targetSpaceKey, flag);
    if (!flag) {
      log.debug("Configuration for space '{}' is skipped due to -  level: {}, spaceKey: {}, includedSpaceKeys: {}, excludedSpaceKeys: {}",
          targetSpaceKey, configuration.getLevel(), configuration.getSpaceKey(),
          configuration.getIncludedSpaceKeys(), configuration.getExcludedSpaceKeys());
    }
    return flag;
  }

  private boolean filterByEnabled(AzureConfiguration configuration) {
    boolean flag = configuration.isEnabled();
    log.debug("Configuration '{}' is enabled: {}", configuration.getName(), flag);
    return flag;
  }

  private boolean filterByOrganization(AzureConfiguration configuration, String targetOrganization) {
    // A blank configured organization matches any target; otherwise the match ignores case, so
    // org1 matches ORG1, and a null target never matches a non-blank organization.
    boolean flag = StringUtils.isBlank(configuration.getOrganization()) || configuration.getOrganization().equalsIgnoreCase(targetOrganization);
    log.debug("Configuration '{}' has matched organization({}): {}", configuration.getName(), targetOrganization, flag);
    if (!flag) {
      log.debug("Configuration for organization '{}' is skipped due to - organization: {}", targetOrganization, configuration.getOrganization());
    }
    return flag;
  }

  private boolean filterByBaseUrl(AzureConfiguration configuration, String targetBaseUrl) {
    boolean flag = StringUtils.isBlank(configuration.getBaseUrl());
    if (!flag) {
      String configurationBaseUrl = AbstractLinkHelper.withoutTrailingSlash(configuration.getBaseUrl());
      String macrosBaseUrl = AbstractLinkHelper.withoutTrailingSlash(targetBaseUrl);
      configurationBaseUrl = AbstractLinkHelper.isOldApi(configurationBaseUrl) ? "https://dev.azure.com" : configurationBaseUrl;
      macrosBaseUrl = AbstractLinkHelper.isOldApi(macrosBaseUrl) ? "https://dev.azure.com" : macrosBaseUrl;
      flag = configurationBaseUrl.equalsIgnoreCase(macrosBaseUrl);
    }
    log.debug("Configuration '{}' has matched base url({}): {}", configuration.getName(), targetBaseUrl, flag);
    if (!flag) {
      log.debug("Configuration for url '{}' is skipped due to - baseUrl: {}", targetBaseUrl, configuration.getBaseUrl());
    }
    return flag;
  }

  private boolean filterByAuthorization(AzureConfiguration configuration) {
    // The null check comes first, so a missing authorization is rejected rather than dereferenced.
    boolean flag = configuration.getAuthorization() != null
        && configuration.getAuthorization().isConfigured();
    log.debug("Configuration '{}' has configured authorization: {}", configuration.getName(), flag);
    return flag;
  }
}
