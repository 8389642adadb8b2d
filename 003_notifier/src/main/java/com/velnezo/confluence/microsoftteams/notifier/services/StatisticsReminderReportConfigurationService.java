/*
 * Holds and checks the statistics reminder alert configurations, and decides whether a statistics
 * event concerns any of them. Validation runs the base checks first. It then requires that every
 * source names both a content type and a content id, and that the threshold is positive.
 * shouldProcess matches the event's container content against stored sources by that same type and
 * id pair. The matching depends on validation having required both fields.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsReminderAlertConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.repository.StatisticsReminderAlertConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.service.OperationListener;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class StatisticsReminderReportConfigurationService extends
    AbstractStatisticsReportConfigurationService<StatisticsReminderAlertConfiguration> {

  @Autowired
  public StatisticsReminderReportConfigurationService(
      StatisticsReminderAlertConfigurationRepository pluginRepository,
      List<OperationListener> operationListeners,
      GeneralConfluenceValidationHelper validationHelper,
      @ComponentImport UserAccessor userAccessor,
      @ComponentImport PageManager pageManager,
      @ComponentImport SpaceManager spaceManager) {
    super(pluginRepository, operationListeners, validationHelper, userAccessor, pageManager,
        spaceManager);
  }

  @Override
  public void validate(StatisticsReminderAlertConfiguration configuration) {
    // Base-class checks run first, so their failures are reported before the checks added here.
    super.validate(configuration);

    // Both fields are required because shouldProcess matches on the pair; a single incomplete
    // source rejects the whole configuration.
    configuration.getSources().forEach(s -> {
      if (s.getContentType() == null || s.getContentId() == null) {
        throw new IllegalArgumentException("Content type and content ID must be specified");
      }
    });

    // Zero and negative values are rejected; for example, a threshold of 0 fails and 1 passes.
    if (configuration.getThreshold() <= 0) {
      throw new IllegalArgumentException("Threshold must be greater than 0");
    }

  }

  @Override
  public boolean shouldProcess(StatisticsEvent statisticsEvent) {
    // Matching uses the container entity that StatisticService resolves from the event's content,
    // not the raw event content, so its type and id are what must appear in a source.
    ContentEntityObject content = StatisticService
        .getContainerContentEntity(statisticsEvent.getContentEvent().getContent());
    StatisticsData.ContentType contentType = StatisticService.getContentType(content);
    long contentId = content.getId();
    // Every stored configuration is read on each event, so the cost grows with the number of
    // configurations.
    List<StatisticsReminderAlertConfiguration> configurations = this.pluginRepository.getAll();
    // The result is true once any configuration with a non-empty source list has a source whose
    // type equals the content type and whose id equals the content id. For example, a source of
    // type T with id 42 matches only when the container has type T and id 42.
    boolean result = configurations.stream().anyMatch(
        c -> !CollectionUtils.isEmpty(c.getSources()) && c.getSources().stream().anyMatch(
            s -> contentType.equals(s.getContentType()) && contentId == s.getContentId()));
    log.debug("Content type: {}, content ID: {}, should process: {}", contentType, contentId,
        result);
    return result;
  }

  @Override
  public String getType() {
    return StatisticsReminderAlertConfiguration.TYPE;
  }

  @Override
  public Class<StatisticsReminderAlertConfiguration> getConfigurationClass() {
    return StatisticsReminderAlertConfiguration.class;
  }

}
