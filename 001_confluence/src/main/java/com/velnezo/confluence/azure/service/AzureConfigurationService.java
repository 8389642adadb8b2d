/*
 * Validates Azure configuration records before they are saved and serves paged lists of them on
 * top of a generic configuration service. validate fills the audit fields, runs the base checks,
 * then enforces the level, URL, uniqueness and space-list rules and restores a masked token from
 * the stored record. The listing methods first check permission on a user or space key, which is
 * also the storage tag, and then page through the repository under that tag.
 */
package com.velnezo.confluence.azure.service;

import com.velnezo.confluence.azure.ao.AzureRepository;
import com.velnezo.confluence.azure.ao.converters.AzureConfigurationConverter;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.PaginationRequest;
import com.velnezo.confluence.azure.model.PaginationResponse;
import com.velnezo.confluence.common.model.ConfigurationLevel;
import com.velnezo.confluence.common.validation.GeneralRecordValidator;
import com.velnezo.exception.DetailedException;
import com.velnezo.service.OperationListener;
import com.velnezo.v2.service.impl.AbstractConfigurationService;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static com.velnezo.confluence.common.service.AbstractConfigurationService.TOKEN_MASK;

@Component
public class AzureConfigurationService extends AbstractConfigurationService<AzureConfiguration> {

  public AzureConfigurationService(
      AzureRepository pluginRepository,
      GeneralRecordValidator recordValidator,
      List<OperationListener> operationListeners
  ) {
    super(pluginRepository, recordValidator, operationListeners);
  }

  /**
   * Defaults are filled in before super.validate, so the base checks receive them already set; the
   * Azure-specific checks run only once the base checks pass.
   */
  @Override
  protected void validate(AzureConfiguration record) {
    record.setLastModified(new Date());
    if (StringUtils.isBlank(record.getCreatedBy())) {
      record.setCreatedBy(recordValidator.getCurrentUser().getUserKey());
    }
    // Only personal records get the current user as owner by default; other levels keep a blank
    // user key.
    if (StringUtils.isBlank(record.getUserKey()) && ConfigurationLevel.PERSONAL.equals(record.getLevel())) {
      record.setUserKey(recordValidator.getCurrentUser().getUserKey());
    }
    super.validate(record);
    if (ConfigurationLevel.SPACE.equals(record.getLevel()) && CollectionUtils.isNotEmpty(record.getExcludedSpaceKeys())) {
      throw new DetailedException("Excluded space keys must be empty", "excludedSpaceKeys");
    }
    // A blank or unparsable base URL goes to the else branch and is rejected on baseUrl.
    if (!StringUtils.isBlank(record.getBaseUrl()) && isUrlValid(record.getBaseUrl())) {
      // Duplicates are sought only under this record's own tag, by exact base URL and
      // organization; the id check lets an update match itself, while a new record with null id
      // matching stored record 5 is rejected.
      List<AzureConfiguration> azureConfigurations = pluginRepository.getByTag(AzureConfigurationConverter.getTag(record), AzureConfiguration.class);
      for (AzureConfiguration configuration : azureConfigurations) {
        if (!Objects.equals(configuration.getId(), record.getId())
            && Objects.equals(configuration.getBaseUrl(), record.getBaseUrl())
            && Objects.equals(configuration.getOrganization(), record.getOrganization())) {
          throw new DetailedException("Configuration for the same parameters already exists", "baseUrl", "organization");
        }
      }
      // For example, included [A, B] with excluded [B] is rejected.
      if (CollectionUtils.containsAny(record.getIncludedSpaceKeys(), record.getExcludedSpaceKeys())) {
        throw new DetailedException("Can not include/exclude the same spaces", "includedSpaceKeys", "excludedSpaceKeys");
      }

      // A masked token means the stored token is kept unchanged
      if (TOKEN_MASK.equals(record.getAuthorization().getPersonalAccessToken()) && record.getId() != null) {
        // Only updates are covered; with a null id there is no stored token to copy.
        AzureConfiguration entity = pluginRepository.get(record.getId(), AzureConfiguration.class);
        record.getAuthorization().setPersonalAccessToken(entity.getAuthorization().getPersonalAccessToken());
      }

    } else {
      throw new DetailedException("Invalid URL", "baseUrl");
    }
  }

  /**
   * The URL constructor only parses and opens no connection; any exception, such as an unknown
   * protocol, means invalid.
   */
  private boolean isUrlValid(String url) {
    if (StringUtils.isNotBlank(url)) {
      try {
        new URL(url);
      } catch (Exception e) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * A blank user key means the current user; without permission the caller gets an empty response,
   * not an error.
   */
  public PaginationResponse getPersonalConfigurations(String userKey, int offset, int limit) {
    if (StringUtils.isBlank(userKey)) {
      userKey = recordValidator.getCurrentUser().getUserKey();
    }
    if (!recordValidator.hasTagPermission(userKey, ConfigurationLevel.PERSONAL.toString())) {
      return new PaginationResponse();
    }
    return getByTag(userKey, offset, limit);
  }

  public PaginationResponse getConfigurations(String spaceKey, int offset, int limit) {
    PaginationResponse response = new PaginationResponse();
    if (!recordValidator.hasTagPermission(spaceKey, ConfigurationLevel.SPACE.toString())) {
      return response;
    }
    return getByTag(spaceKey, offset, limit);
  }

  private PaginationResponse getByTag(String tag, int offset, int limit) {
    // A zero or negative limit becomes the default page size; the offset is passed on unchanged.
    limit = limit <= 0 ? PaginationRequest.DEFAULT_LIMIT : limit;
    PaginationRequest pageRequest = new PaginationRequest(offset, limit);
    List<AzureConfiguration> list;
    int count;
    // With a blank tag, page and count cover all configurations; otherwise both use that tag, so
    // the more-pages flag compares like with like.
    if (StringUtils.isBlank(tag)) {
      list = pluginRepository.getAll(limit, offset, AzureConfiguration.class);
      count = pluginRepository.count(AzureConfiguration.class);
    } else {
      list = pluginRepository.getByTag(tag, limit, offset, AzureConfiguration.class);
      count = pluginRepository.count(tag, AzureConfiguration.class);
    }
    // offset is a row offset: offset 20, limit 20, 15 returned, count 60 gives 20+15 < 60, so true.
    return new PaginationResponse(pageRequest, list, offset + list.size() < count, count);
  }
}
